/*
 * Shows the users linked to the default device and lets the current user hand the master role to
 * another of them. onCreateView returns the screen at once and starts an asynchronous user-list
 * request, and the callback adds one row per user to the scroll layout. Each non-master row gets a
 * control that asks for confirmation and then calls setMaster. When setMaster returns 204, this
 * client ends its own session: it closes the socket, sets Cache.exit, deletes the Firebase
 * instance id, clears the stored keys, rebuilds the API client and opens PhoneVerifyFragment.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.API;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.ServiceGenerator;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.SocketController;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Empty;
import ir.ralvitra.ontime.core.model.User;
import ir.ralvitra.ontime.core.model.Users;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.dialog.MyAlertDialog;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AssignmentFragment extends Fragment {
    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without a parent, so the root's layout parameters are not applied
        // here; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_assignment, null);
        ImageButton back = (ImageButton) view.findViewById(R.id.back_btn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button only acts when the fragment is hosted by LaunchActivity; under
                // any other host the click does nothing.
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity) getContext()).onBackPressed();
                }
            }
        });

        final LinearLayout layout = (LinearLayout) view.findViewById(R.id.scroll_layout);
        // The request is asynchronous, so the empty screen is returned first and rows appear
        // later; the callback appends them to the captured final layout.
        Cache.api.getUsers(Cache.getDefaultImei()).enqueue(new Callback<Users>() {
            @Override
            public void onResponse(Call<Users> call, Response<Users> response) {
                // Any status other than 200 leaves the list empty and, unlike onFailure, does not
                // hide the progress layout.
                if (response.code() != 200)
                    return;
                // Rows are added in the order the server returns the users.
                for (final User user : response.body().getUsers()) {
                    View item = inflater.inflate(R.layout.item_user_assgnment, null);
                    // Master users get the translated master label appended to their name;
                    // everyone else gets an empty suffix, so the name shows as is.
                    String masterSuffix = user.ismaster() ? Utility.getTrans(R.string.master) : "";

                    ((TextView) item.findViewById(R.id.name_txt)).setText(user.getName() + masterSuffix);
                    ((TextView) item.findViewById(R.id.phone_txt)).setText(Utility.removeInstance(user.getUserid()));
                    // The master's row gets the master icon and loses both the master control and
                    // its separator, so the role can't be handed to the user who already holds it.
                    if (user.ismaster()) {
                        ((ImageView) item.findViewById(R.id.icon)).setImageResource(R.drawable.ic_man_master);
                        item.findViewById(R.id.master).setVisibility(View.GONE);
                        item.findViewById(R.id.separator).setVisibility(View.GONE);
                    } else {
                        // Only non-master rows get this handler, and a tap opens a confirmation
                        // dialog instead of calling the server directly.
                        item.findViewById(R.id.master).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MyAlertDialog mad = new MyAlertDialog(getContext());
                                mad.setTitle(Utility.getTrans(R.string.confirm));
                                mad.setPositiveButton(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The request passes the default device IMEI, the chosen
                                        // user's id and true.
                                        Cache.api.setMaster(Cache.getDefaultImei(), user.getUserid(), true).enqueue(new Callback<Empty>() {
                                            @Override
                                            public void onResponse(Call<Empty> call, Response<Empty> response) {
                                                // Only 204 counts as success; any other code leaves
                                                // the dialog result silent and the session
                                                // untouched.
                                                if (response.code() == 204) {
                                                    MyToast.makeText(getContext(), Utility.getTrans(R.string.hand_in_success), Toast.LENGTH_SHORT).show();
                                                    // The socket is closed and Cache.exit is set before
                                                    // the stored credentials are removed.
                                                    SocketController.getInstance().closeSocket();
                                                    Cache.exit = true;
                                                    // deleteInstanceId is a blocking call and must not
                                                    // run on the main thread, so it runs on its own
                                                    // thread; an IOException is only printed.
                                                    new Thread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                FirebaseInstanceId.getInstance().deleteInstanceId();
                                                            } catch (IOException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }).start();
                                                    // All four stored entries are cleared, so the
                                                    // device's key, user id, push token and default IMEI
                                                    // no longer carry over.
                                                    SharedPreferenceHelper.remove("api_key");
                                                    SharedPreferenceHelper.remove("user_id");
                                                    SharedPreferenceHelper.remove("fcmToken");
                                                    SharedPreferenceHelper.remove("default_device_imei");
                                                    // The API client is rebuilt only after the four keys
                                                    // are removed, replacing the instance used for the
                                                    // hand-in.
                                                    Cache.api = ServiceGenerator.getInstance().createService(API.class, getContext());

                                                    // After handing in the role, the user is sent back
                                                    // to phone verification.
                                                    FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<Empty> call, Throwable t) {
                                                // A network failure only hides the progress layout;
                                                // no message is shown and the confirmed choice is
                                                // dropped.
                                                Utility.hideProgressLayout(getContext());
                                            }
                                        });
                                    }
                                }).setNegativeButton(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                            }
                        });

                    }
                    // Every row is added, whether it belongs to the master or not.
                    layout.addView(item);
                }
            }

            @Override
            public void onFailure(Call<Users> call, Throwable t) {
                // If the user list can't be fetched, the progress layout is hidden and the list
                // stays empty.
                Utility.hideProgressLayout(getContext());
            }
        });
        return view;
    }
}
