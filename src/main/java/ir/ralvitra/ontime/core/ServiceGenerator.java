package ir.ralvitra.ontime.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services. The stored user_id and api_key are read when a service is built
 * and sent as the userid and apikey query parameters of every call that does not already name
 * them; after logging in or out the callers build the service again.
 */
public class ServiceGenerator {
    private static ServiceGenerator instance;

    public static ServiceGenerator getInstance() {
        if (instance == null)
            instance = new ServiceGenerator();
        return instance;
    }

    public <S> S createService(Class<S> serviceClass, Context context) {
        final String userId = SharedPreferenceHelper.getSharedPreferenceString("user_id", null);
        final String apiKey = SharedPreferenceHelper.getSharedPreferenceString("api_key", null);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        HttpUrl.Builder url = request.url().newBuilder();
                        if (userId != null && request.url().queryParameter("userid") == null)
                            url.addQueryParameter("userid", userId);
                        if (apiKey != null && request.url().queryParameter("apikey") == null)
                            url.addQueryParameter("apikey", apiKey);
                        return chain.proceed(request.newBuilder().url(url.build()).build());
                    }
                })
                .build();

        // Same date format as ApplicationLoader: a numeric offset such as +0330 after the seconds.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("ontime.api", "https://tracker-server.example/api/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                // Answers are handled on the main thread, as Retrofit does on a device.
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit.create(serviceClass);
    }
}
