/*
 * Runs the second login step: the user enters the five-digit code sent to the static phone, and
 * the code is exchanged for the list of instances tied to that phone. If several instances come
 * back, the flow moves to an instance picker along with the phone and code. If one comes back,
 * this fragment logs in with it, stores the reply in shared preferences and Cache, swaps the
 * enabled launcher activity when the instance name changed, rebuilds the API client, opens the
 * socket and moves on to device selection or the dashboard. The fragment is itself the callback
 * for the instance request, and a shared five-minute Timer runs until going back, destroy or a
 * successful login.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.API;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.ServiceGenerator;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.SocketController;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Device;
import ir.ralvitra.ontime.core.model.Instance;
import ir.ralvitra.ontime.core.model.Verify;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.component.Timer;
import ir.ralvitra.ontime.ui.dialog.ErrorDialog;

import java.util.List;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VerificationFragment extends Fragment implements Callback<List<Instance>> {

    private EditText verifyCodeEditText, nextEditText;
    private Timer timer;
    /**
     * Phone number the code was sent to; being static, it has to be set before submit is tapped,
     * and it is used both for the instance lookup and, normalized with the instance id, as the
     * login user id.
     */
    public static String phone;
    /**
     * Held statically and restored to the login label and enabled on every reply but 200 and on
     * failure.
     */
    public static Button submitBtn;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_verification, null);
        rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        ImageView icon = rootView.findViewById(R.id.appIcon);

        // Looks up a drawable named after the lowercased Cache.ENNAME; getIdentifier returns 0
        // when no such resource exists, which falls back to the default icon.
        int resource = getContext().getResources().getIdentifier(Cache.ENNAME.toLowerCase(), "drawable", getContext().getPackageName());
        if (resource == 0) {
            resource = R.drawable.icon;
        }
        icon.setImageDrawable(getContext().getResources().getDrawable(resource));
        rootView.findViewById(R.id.back_to_phone_fragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back to the phone step also cancels the shared timer so it stops counting
                // for a code that is no longer in use.
                FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());
                if (Timer.getInstance() != null) {
                    Timer.getInstance().cancel();
                }
            }
        });
        verifyCodeEditText = rootView.findViewById(R.id.verifyCode0);
        // 5*60*1000 = 300000 ms total with a tick every 1000 ms, so the verification countdown
        // lasts five minutes.
        timer = Timer.getInstance(5*60*1000, 1000, getContext(), Timer.TYPE_VERIFICATION);
        timer.start();
        // Anchored to exactly five digits: "12345" passes, while "1234", "123456" or "12a45" get
        // the invalid-code toast and no request is sent.
        final Pattern codePattern = Pattern.compile("^\\d{5}$");
        submitBtn = rootView.findViewById(R.id.send_code_btn);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard from whichever view holds focus; when nothing is focused
                // there is no window token to use, so the step is skipped.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                String code = verifyCodeEditText.getText().toString();
                if (codePattern.matcher(code).matches()) {
                    // Connectivity is checked before calling; when offline an error dialog is
                    // shown and the button stays enabled, since no request is in flight.
                    if (Cache.isInternetAccess) {
                        Call<List<Instance>> callLoginCode = Cache.api.getInstances(phone, code);
                        callLoginCode.enqueue(VerificationFragment.this);
                        // Disabled while the request is in flight so a second tap cannot send it
                        // again; any reply but 200, or onFailure, turns it back on.
                        submitBtn.setEnabled(false);
                        submitBtn.setText(Utility.getTrans(R.string.please_wait));
                    }
                    else {
                        ErrorDialog dlg = new ErrorDialog();
                        dlg.showDialog(getActivity(),  R.string.check_internet);
                    }
                }
                else {
                    MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_vercode), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Timer.getInstance() != null) {
            Timer.getInstance().cancel();
        }
    }

    @Override
    public void onResponse(Call<List<Instance>> call, Response<List<Instance>> response) {
        // A 400 reply is handled as a wrong code: the field is cleared and refocused so a new code
        // can be typed, and the button comes back.
        if (response.code() == 400) {
            verifyCodeEditText.setText("");
            verifyCodeEditText.requestFocus();
            submitBtn.setText(Utility.getTrans(R.string.login));
            submitBtn.setEnabled(true);
        }
        else if (response.code() == 200) {
            // Re-read from the field, which still holds the code that was sent because only the
            // 400 branch clears it.
            String code = verifyCodeEditText.getText().toString();
            Cache.instances = response.body();
            // With more than one instance the picker receives phone and code so it can finish the
            // login itself; otherwise the single returned entry is used directly.
            if (Cache.instances.size() > 1) {
                SelectInstanceFragment fragment = new SelectInstanceFragment();
                Bundle data = new Bundle();
                data.putString("phone", phone);
                data.putString("code", code);
                fragment.setArguments(data);
                FragmentHelper.getInstance(getContext()).add(fragment);
            }
            else {
                Instance instance = Cache.instances.get(0);
                String lang = SharedPreferenceHelper.getSharedPreferenceString("language", Cache.defaultLanguage);
                // A stored language of "prd" is sent to the server as "da".
                if (lang.equals("prd")) {
                    lang = "da";
                }
                // Logs in as the user id built from the instance id and phone, passing the FCM
                // token, the platform string, the SDK level and the language.
                Cache.api.loginByCode(Utility.normalizeUserid(instance.getInstanceid(), phone), code, Cache.fcmToken, "android", Build.VERSION.SDK_INT, lang).enqueue(new Callback<Verify>() {
                    @Override
                    public void onResponse(Call<Verify> call, Response<Verify> response) {
                        if (response.code() == 200) {
                            Cache.setInstance(instance);
                            SharedPreferenceHelper.setSharedPreferenceString("instance", instance.getInstanceid());
                            // Read before "enname" is overwritten two lines down, because the
                            // launcher swap below compares the old name with the new one; "ontime"
                            // is assumed when nothing is stored.
                            String cachedName = SharedPreferenceHelper.getSharedPreferenceString("enname", "ontime");
                            SharedPreferenceHelper.setSharedPreferenceString("faname", instance.getFaname());
                            SharedPreferenceHelper.setSharedPreferenceString("enname", instance.getEnname());
                            SharedPreferenceHelper.setSharedPreferenceString ("sms_number", instance.getSms_number());
                            SharedPreferenceHelper.setSharedPreferenceString("help_address", instance.getHelp_address());
                            SharedPreferenceHelper.setSharedPreferenceString("socket_address", instance.getSocket_address());
                            SharedPreferenceHelper.setSharedPreferenceString("contactus", instance.getContactus());
                            SharedPreferenceHelper.setSharedPreferenceString("user_id", Utility.normalizeUserid(instance.getInstanceid(), phone));
                            SharedPreferenceHelper.setSharedPreferenceString("api_key", response.body().getApikey());
                            SharedPreferenceHelper.setSharedPreferenceString("username", response.body().getName());
                            SharedPreferenceHelper.setSharedPreferenceBoolean("needagreement", response.body().getNeedagreement());
                            // Switch the launcher activity to the one branded for the selected instance
                            if (!cachedName.toLowerCase().equals(instance.getEnname().toLowerCase())) {
                                try {
                                    // The component class is "ir.ralvitra.ontime." plus the
                                    // lowercased name plus "Activity", so a name "Foo" enables
                                    // "ir.ralvitra.ontime.fooActivity"; the new one is enabled
                                    // before the old one is disabled, and DONT_KILL_APP keeps the
                                    // running process alive.
                                    getContext().getPackageManager().setComponentEnabledSetting(
                                            new ComponentName("ir.ralvitra.ontime", "ir.ralvitra.ontime." + instance.getEnname().toLowerCase() + "Activity"),
                                            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
                                    );
                                    getContext().getPackageManager().setComponentEnabledSetting(
                                            new ComponentName("ir.ralvitra.ontime", "ir.ralvitra.ontime." + cachedName.toLowerCase() + "Activity"),
                                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
                                    );
                                } catch (Exception ex) {
                                    // If a component cannot be switched, the user is told to
                                    // update the app and, 2000 ms later, sent to the home screen.
                                    Log.e("Exception", ex.getMessage());
                                    MyToast.makeText(getContext(), Utility.getTrans(R.string.update_app), Toast.LENGTH_LONG).show();
                                    // Captured now because the fragment may no longer be attached
                                    // when the delayed runnable runs.
                                    final Context ctx = getContext();
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                                            startMain.addCategory(Intent.CATEGORY_HOME);
                                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            ctx.startActivity(startMain);
                                        }
                                    }, 2000);
                                }
                            }
                            // The API client is recreated only after the new api_key, user_id and
                            // instance values have been written above.
                            Cache.api = ServiceGenerator.getInstance().createService(API.class, getContext());
                            // The socket connect runs on its own thread so it does not block the
                            // main thread inside this callback.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SocketController.getInstance().connectWebSocket(getContext());
                                }
                            }).start();
                            if (Timer.getInstance() != null) {
                                Timer.getInstance().cancel();
                            }
                            // Devices go into Cache and each one is also saved locally through its
                            // own save call.
                            Cache.devices = response.body().getDevices();
                            for (Device device : response.body().getDevices()) {
                                device.save();
                            }
                            // With no default device IMEI stored, the user picks one first, and
                            // skipRefresh tells that screen the device list is already fresh;
                            // otherwise the dashboard is pushed onto the stack.
                            if (SharedPreferenceHelper.getSharedPreferenceString("default_device_imei", null) == null) {
                                Fragment fragment = new SelectDeviceFragment();
                                Bundle data = new Bundle();
                                data.putBoolean("skipRefresh", true);
                                fragment.setArguments(data);
                                FragmentHelper.getInstance(getContext()).add(fragment);
                            }
                            else {
                                FragmentHelper.getInstance(getContext()).addToStack(Cache.getDashboardFragment());
                            }
                        } else {
                            // A rejected login hides the progress layout and restarts from the
                            // phone step instead of asking for the code again.
                            Utility.hideProgressLayout(getContext());
                            FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());
                        }
                    }

                    @Override
                    public void onFailure(Call<Verify> call, Throwable t) {
                        Utility.hideProgressLayout(getContext());
                        MyToast.makeText(getContext(), R.string.check_internet, Toast.LENGTH_LONG).show();
                        FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());
                    }
                });
            }
        }
        else {
            // Any other error keeps the code and lets the user send it again.
            submitBtn.setText(Utility.getTrans(R.string.login));
            submitBtn.setEnabled(true);
        }
    }

    @Override
    public void onFailure(Call<List<Instance>> call, Throwable t) {
        // Network failure for the instance request: progress is hidden, an error dialog is shown
        // and the button is restored so the same code can be resent.
        Utility.hideProgressLayout(getContext());
        ErrorDialog dlg = new ErrorDialog();
        dlg.showDialog(getActivity(),  R.string.check_internet);
        submitBtn.setText(Utility.getTrans(R.string.login));
        submitBtn.setEnabled(true);
    }
}
