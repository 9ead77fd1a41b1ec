/*
 * Shows the users attached to the default device and lets the current user manage them.
 * onCreateView fetches the list with Cache.api.getUsers and adds one item_user row per user to
 * scroll_layout inside the Retrofit callback, so rows appear after the view has been returned.
 * Each row's buttons depend on Cache.isMaster() and on whether the row is the stored user_id.
 * Handing over master status calls setMaster, then marks Cache.defaultDevice as not master and
 * opens the dashboard fragment. Removing a user calls removeUserFromGroup; removing oneself also
 * ends the local session. A master also gets an add button that validates a phone number and
 * appends a row after addUserToGroup succeeds.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import ir.ralvitra.ontime.ui.dialog.AddUserDialog;
import ir.ralvitra.ontime.ui.dialog.MyAlertDialog;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DeviceUsersFragment extends Fragment {
    /**
     * Holds the add-user click handler. It is assigned only when Cache.isMaster() is true at view
     * creation and is never replaced afterwards.
     */
    private View.OnClickListener onClickListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_device_users, null);

        ImageButton back_btn = fragmentView.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button works only when the host context is a LaunchActivity; under any
                // other host the click does nothing.
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity)getContext()).onBackPressed();
                }
            }
        });

        // All rows, both fetched and newly added, are appended to this container. Removal takes a
        // row back out through its parent.
        final LinearLayout layout = fragmentView.findViewById(R.id.scroll_layout);
        // The device is identified by Cache.getDefaultImei(). On Android, Retrofit delivers these
        // callbacks on the main thread, which lets them add views directly.
        Cache.api.getUsers(Cache.getDefaultImei()).enqueue(new Callback<Users>() {
            @Override
            public void onResponse(Call<Users> call, Response<Users> response) {
                // Only a 200 builds the list. Any other status adds no rows and shows nothing.
                if(response.code() == 200){
                    // This is the current user's id, used to spot their own row and to pick the
                    // removal message. If no id is stored, the given default is compared instead.
                    final String userid = SharedPreferenceHelper.getSharedPreferenceString("user_id", "00001guest");
                    for (final User user: response.body().getUsers()) {
                        final View userItem = inflater.inflate(R.layout.item_user, null);
                        // The suffix stays empty for ordinary users, so only the master's name
                        // gets the translated master label appended.
                        String masterSuffix = "";
                        if (user.ismaster())
                            masterSuffix = Utility.getTrans(R.string.master);
                        ((TextView) userItem.findViewById(R.id.name_txt)).setText(user.getName() + masterSuffix);
                        ((TextView) userItem.findViewById(R.id.phone_txt)).setText(Utility.removeInstance(user.getUserid()));

                        // The checks run in order: a master row hides every action, the current
                        // user's own row keeps only remove (leaving), and a non-master viewer sees
                        // no actions on other rows. Only a master viewing someone else's row
                        // reaches the end with both buttons visible. Because the master check
                        // comes first, a master viewing their own row sees no buttons at all.
                        if (user.ismaster()) {
                            ((ImageView) userItem.findViewById(R.id.icon)).setImageResource(R.drawable.ic_man_master);
                            userItem.findViewById(R.id.master).setVisibility(View.GONE);
                            userItem.findViewById(R.id.remove).setVisibility(View.GONE);
                            userItem.findViewById(R.id.separator).setVisibility(View.GONE);
                        } else if (user.getUserid().equals(userid)) {
                            userItem.findViewById(R.id.master).setVisibility(View.GONE);
                        } else if (!Cache.isMaster()) {
                            userItem.findViewById(R.id.master).setVisibility(View.GONE);
                            userItem.findViewById(R.id.remove).setVisibility(View.GONE);
                            userItem.findViewById(R.id.separator).setVisibility(View.GONE);
                        }

                        // The listener is attached even when the button was hidden above, but a
                        // GONE view cannot be clicked, so only visible buttons act.
                        userItem.findViewById(R.id.master).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final MyAlertDialog dialog = new MyAlertDialog(getContext());
                                dialog.setTitle(Utility.getTrans(R.string.change_master_confirm));
                                dialog.setPositiveButton(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // This hands master status to the row's user. The third
                                        // argument is passed as false here as well as in the
                                        // add-user path.
                                        Cache.api.setMaster(Cache.getDefaultImei(), user.getUserid(), false).enqueue(new Callback<Empty>() {
                                            @Override
                                            public void onResponse(Call<Empty> call, Response<Empty> response) {
                                                // Only 204 counts as success. The device is then
                                                // stored locally as no longer master and the
                                                // dashboard is opened, so this screen is not reused
                                                // with stale master controls.
                                                if (response.code() == 204) {
                                                    Cache.defaultDevice.setIsmaster("false");
                                                    Cache.defaultDevice.save();
                                                    FragmentHelper.getInstance(getContext()).add(Cache.getDashboardFragment());
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<Empty> call, Throwable t) {
                                                // A failure only hides the progress layout and shows
                                                // no message. The dialog and the list stay as they
                                                // were.
                                                Utility.hideProgressLayout(getContext());
                                            }
                                        });
                                    }
                                }).setNegativeButton(new View.OnClickListener() {
                                    // The cancel handler is empty, so declining sends no request.
                                    @Override
                                    public void onClick(View view) {

                                    }
                                }).show();
                            }
                        });

                        userItem.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                final MyAlertDialog dialog = new MyAlertDialog(getContext());
                                // The confirmation text differs when the row is the current user's
                                // own, because confirming then logs them out.
                                if (!userid.equals(user.getUserid()))
                                    dialog.setTitle(Utility.getTrans(R.string.delete_user_confirm));
                                else
                                    dialog.setTitle(Utility.getTrans(R.string.delete_self_confirm));
                                dialog.setPositiveButton(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The request takes the user id first and the device IMEI
                                        // second. setMaster uses the opposite order.
                                        Cache.api.removeUserFromGroup(user.getUserid(), Cache.getDefaultImei()).enqueue(new Callback<Empty>() {
                                            @Override
                                            public void onResponse(Call<Empty> call, Response<Empty> response) {
                                                // As with setMaster, only 204 means the user was
                                                // removed. Any other status leaves the row and the
                                                // session unchanged.
                                                if (response.code() == 204) {
                                                    // For another user, only this row is detached from
                                                    // scroll_layout and the rest of the list stays.
                                                    if (!userid.equals(user.getUserid()))
                                                        ((ViewGroup) userItem.getParent()).removeView(userItem);
                                                    else {
                                                        // The current user left the group: log out and reset the session
                                                        SocketController.getInstance().closeSocket();
                                                        // The flag is set before the session values are
                                                        // cleared and the fragment changes.
                                                        Cache.exit = true;
                                                        // deleteInstanceId is a blocking call that does
                                                        // network I/O, so it runs off the main thread. The
                                                        // steps after this thread continue at once without
                                                        // waiting for it.
                                                        new Thread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    // Deleting the instance id invalidates the current
                                                                    // push token. The later getToken call asks Firebase
                                                                    // to issue a new one.
                                                                    FirebaseInstanceId.getInstance().deleteInstanceId();
                                                                    // Both the stored token and the cached copy are
                                                                    // cleared only after the deletion succeeds. If
                                                                    // deleteInstanceId throws, both are kept.
                                                                    SharedPreferenceHelper.remove("fcmToken");
                                                                    Cache.fcmToken = "";
                                                                    FirebaseInstanceId.getInstance().getToken();
                                                                } catch (IOException e) {
                                                                    // An IOException is only printed, and the logout
                                                                    // continues regardless.
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }).start();
                                                        // These removals drop the stored API key, user id
                                                        // and default device, so the next start has no
                                                        // session to restore.
                                                        SharedPreferenceHelper.remove("api_key");
                                                        SharedPreferenceHelper.remove("user_id");
                                                        SharedPreferenceHelper.remove("default_device_imei");
                                                        // The API service is rebuilt only after those
                                                        // removals, and the phone verification screen is
                                                        // then shown so the user can sign in again.
                                                        Cache.api = ServiceGenerator.getInstance().createService(API.class, getContext());
                                                        FragmentHelper.getInstance(getContext()).add(new PhoneVerifyFragment());
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<Empty> call, Throwable t) {
                                                Utility.hideProgressLayout(getContext());
                                            }
                                        });
                                    }
                                }).setNegativeButton(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                    }
                                }).show();
                            }
                        });

                        // Rows are appended in the order the server returned the users.
                        layout.addView(userItem);
                    }
                }
            }

            @Override
            public void onFailure(Call<Users> call, Throwable t) {
                Utility.hideProgressLayout(getContext());
            }
        });

        // The button's label depends on master status. A non-master gets the management label and
        // no click handler, so tapping it does nothing.
        Button add_user = (Button) fragmentView.findViewById(R.id.add_user_btn);
        if (Cache.isMaster()) {
            add_user.setText(Utility.getTrans(R.string.add_user));
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AddUserDialog dialog = new AddUserDialog();
                    dialog.showDialog(getActivity());
                    // The dialog's own button is rewired each time the add dialog opens, so each
                    // opening submits only its own input.
                    dialog.button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final String number = dialog.getInput_number().getText().toString();
                            // The country code and the typed number are combined into one
                            // normalized phone string. That string is shown on the new row and
                            // used to build the user id.
                            final String phone = Utility.normalizePhoneNumber(dialog.getCountry_code().getText().toString(), number);

                            // An invalid number shows a toast and returns without a request, and
                            // the dialog stays open for correction.
                            if (!Utility.isPhoneNumberValid(phone)) {
                                MyToast.makeText(getContext(), Utility.getTrans(R.string.invalid_phonenumber), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The user id is built from Cache.INSTANCE and the phone. The same
                            // call is repeated later for the new row's master and remove requests.
                            Cache.api.addUserToGroup(Utility.normalizeUserid(Cache.INSTANCE, phone), Cache.getDefaultImei()).enqueue(new Callback<Empty>() {
                                @Override
                                public void onResponse(Call<Empty> call, Response<Empty> response) {
                                    // Adding succeeds on 200, while the remove and master calls
                                    // expect 204.
                                    if (response.code() == 200){
                                        // The new row sets only the phone text. The name field
                                        // keeps whatever the layout inflates it with.
                                        final View userItem = inflater.inflate(R.layout.item_user, null);
                                        ((TextView) userItem.findViewById(R.id.phone_txt)).setText(phone);

                                        // Master status is read again when the response arrives.
                                        // If it has become false, the new row gets no actions.
                                        if (!Cache.isMaster()) {
                                            userItem.findViewById(R.id.remove).setVisibility(View.GONE);
                                            userItem.findViewById(R.id.master).setVisibility(View.GONE);
                                            userItem.findViewById(R.id.separator).setVisibility(View.GONE);
                                        } else {
                                            userItem.findViewById(R.id.master).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    final MyAlertDialog dialog = new MyAlertDialog(getContext());
                                                    dialog.setTitle(Utility.getTrans(R.string.change_master_confirm));
                                                    dialog.setPositiveButton(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // With no User object for this row, the target id is
                                                            // rebuilt from the phone string. It matches the id
                                                            // sent to addUserToGroup.
                                                            Cache.api.setMaster(Cache.getDefaultImei(), Utility.normalizeUserid(Cache.INSTANCE, phone), false).enqueue(new Callback<Empty>() {
                                                                @Override
                                                                public void onResponse(Call<Empty> call, Response<Empty> response) {
                                                                    if (response.code() == 204) {
                                                                        Cache.defaultDevice.setIsmaster("false");
                                                                        Cache.defaultDevice.save();
                                                                        FragmentHelper.getInstance(getContext()).add(Cache.getDashboardFragment());
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(Call<Empty> call, Throwable t) {
                                                                    Utility.hideProgressLayout(getContext());
                                                                }
                                                            });
                                                        }
                                                    }).setNegativeButton(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {

                                                        }
                                                    }).show();
                                                }
                                            });

                                            userItem.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    final MyAlertDialog dialog = new MyAlertDialog(getContext());
                                                    // The added user is never the current user, so only
                                                    // the ordinary delete message is needed and no
                                                    // logout branch exists.
                                                    dialog.setTitle(Utility.getTrans(R.string.delete_user_confirm));
                                                    dialog.setPositiveButton(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Cache.api.removeUserFromGroup(Utility.normalizeUserid(Cache.INSTANCE, phone), Cache.getDefaultImei()).enqueue(new Callback<Empty>() {
                                                                @Override
                                                                public void onResponse(Call<Empty> call, Response<Empty> response) {
                                                                    // On 204 the row is detached. Any other status
                                                                    // leaves it in place.
                                                                    if (response.code() == 204)
                                                                        ((ViewGroup) userItem.getParent()).removeView(userItem);
                                                                }

                                                                @Override
                                                                public void onFailure(Call<Empty> call, Throwable t) {
                                                                    Utility.hideProgressLayout(getContext());
                                                                }
                                                            });
                                                        }
                                                    }).setNegativeButton(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {

                                                        }
                                                    }).show();
                                                }
                                            });
                                        }

                                        layout.addView(userItem);
                                        // The add dialog closes only after a 200. On any other
                                        // status or a network failure it stays open with the typed
                                        // number.
                                        dialog.dismissDialog();
                                    }
                                }

                                @Override
                                public void onFailure(Call<Empty> call, Throwable t) {
                                    Utility.hideProgressLayout(getContext());
                                }
                            });
                        }
                    });
                }
            };
            add_user.setOnClickListener(onClickListener);
        } else
            add_user.setText(Utility.getTrans(R.string.user_management));
        // The layout is returned at once. The user rows arrive later through the getUsers
        // callback.
        return fragmentView;
    }
}
