/*
 * Builds the options screen: an expandable menu whose entries depend on Cache.isMaster, plus fixed
 * rows that open other fragments or dialogs, and a version label. onCreateView fills menuitems
 * through prepareMenuItems before handing the list to MoreMenuAdapter, then wires the child-click,
 * expand and collapse listeners, which all share the list, the adapter and the scroll view fields.
 * onStart repeats the expanded sizing when the group is already open. Menu clicks either push a
 * fragment through FragmentHelper, open a language dialog that updates the user on the server
 * before switching locale, or confirm a log out that clears stored credentials and shows
 * PhoneVerifyFragment.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.firebase.iid.FirebaseInstanceId;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.API;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.LocaleHelper;
import ir.ralvitra.ontime.core.ServiceGenerator;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.SocketController;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Empty;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.adapter.MoreMenuAdapter;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.dialog.ContactusDialog;
import ir.ralvitra.ontime.ui.dialog.LanguageDialog;
import ir.ralvitra.ontime.ui.dialog.MyAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OptionsFragment extends Fragment {

    /**
     * Labels for the menu's children, rebuilt by prepareMenuItems; the adapter is created from
     * this list, so it has to be filled before the adapter exists.
     */
    List<String> menuitems;
    ExpandableListView expandableListView;
    MoreMenuAdapter expandableadapter;
    /**
     * Outer scroll container, refreshed together with the list each time the list height is
     * changed.
     */
    ScrollView settingsScrollView;

    @Override
    public void onStart() {
        super.onStart();
        // Group 0 is the only group the height logic checks; when it is already expanded as the
        // fragment starts, the label and fixed height are set again exactly as the expand listener
        // sets them.
        if (expandableListView.isGroupExpanded(0)) {
            expandableadapter.setGroupname(Utility.getTrans(R.string.less));
            // The dp height becomes pixels by multiplying by density and adding 0.5 before the int
            // cast, which rounds to nearest: at density 2.0, 460 dp gives 920.5 and so 920 px, and
            // 275 dp gives 550.5 and so 550 px.
            float density = getContext().
                    getResources().getDisplayMetrics().density;
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) expandableListView.getLayoutParams();
            // 460 dp fits the seven master items and 275 dp fits the four items otherwise. Keep
            // these numbers in step with prepareMenuItems and with the expand listener.
            if (Cache.isMaster())
                lp.height = (int) ((460 * density) + 0.5f);
            else
                lp.height = (int) ((275 * density) + 0.5f);
            expandableListView.setLayoutParams(lp);
            expandableListView.refreshDrawableState();
            settingsScrollView.refreshDrawableState();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_settings, null);
        settingsScrollView = rootView.findViewById(R.id.settingsScrollView);
        expandableListView = rootView.findViewById(R.id.moremenu);
        // Has to run before the adapter is built just below, because MoreMenuAdapter is
        // constructed from menuitems.
        prepareMenuItems(Cache.isMaster());

        expandableadapter = new MoreMenuAdapter(getContext(), menuitems);
        expandableListView.setAdapter(expandableadapter);
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The case numbers follow the master order in prepareMenuItems: 0 alerts, 1
                // configs, 2 commands, 3 events, 4 language, 5 hand-in, 6 log out.
                // MoreMenuAdapter's child ids must map to these meanings.
                switch ((int) id) {
                    case 0:
                        FragmentHelper.getInstance(getContext()).addToStack(new DeviceNotifFragment());
                        break;
                    case 1:
                        FragmentHelper.getInstance(getContext()).addToStack(new DeviceConfigFragment());
                        break;
                    case 2:
                        FragmentHelper.getInstance(getContext()).addToStack(new CommandFragment());
                        break;
                    case 3:
                        FragmentHelper.getInstance(getContext()).addToStack(new EventFragment());
                        break;
                    case 4:
                        // The language saved before the dialog opens, falling back to
                        // Cache.defaultLanguage; the click listener compares it with the choice
                        // and skips the server call when nothing changed.
                        final String language = SharedPreferenceHelper.getSharedPreferenceString("language", Cache.defaultLanguage);
                        final LanguageDialog dialog = new LanguageDialog();
                        dialog.showDialog(getActivity());
                        View.OnClickListener listener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (!language.equals(dialog.getLanguage())) {
                                    // Without a stored user id the update is sent for the fixed
                                    // fallback id.
                                    final String userId = SharedPreferenceHelper.getSharedPreferenceString("user_id", "00001guest");
                                    JSONObject lang = new JSONObject();
                                    try {
                                        String languageText = dialog.getLanguage();
                                        // The code "prd" is sent to the server as "da", while the
                                        // locale applied on success still uses the dialog's own
                                        // code.
                                        if (languageText.equals("prd"))
                                            languageText = "da";
                                        lang.put("clientLanguage", languageText);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Captured before the asynchronous call so the callback uses
                                    // this activity even if the fragment is detached by the time
                                    // the reply arrives, when getActivity could return null.
                                    final Activity activity = getActivity();
                                    Call<Empty> languageRequest = Cache.api.updateUser(userId, null, lang.toString());
                                    languageRequest.enqueue(new Callback<Empty>() {
                                        @Override
                                        public void onResponse(Call<Empty> call, Response<Empty> response) {
                                            // Only a 204 applies the new locale; any other status
                                            // is ignored without a message and the current
                                            // language stays.
                                            if (response.code() == 204) {
                                                LocaleHelper.setNewLocale(dialog.getLanguage(), activity);

                                            }
                                        }

                                        @Override
                                        public void onFailure(Call<Empty> call, Throwable t) {
                                            MyToast.makeText(activity, Utility.getTrans(R.string.change_language_failure), Toast.LENGTH_LONG).show();
                                            Utility.hideProgressLayout(activity);
                                        }
                                    });
                                }
                                // The dialog closes at once, before any server reply, and also
                                // when the selection did not change.
                                dialog.dismissDialog();
                            }
                        };
                        // The dialog's button and image both confirm the choice through the same
                        // listener.
                        dialog.button.setOnClickListener(listener);
                        dialog.image.setOnClickListener(listener);
                        break;
                    case 5:
                        FragmentHelper.getInstance(getContext()).addToStack(new AssignmentFragment());
                        break;
                    case 6:
                        MyAlertDialog myAlertDialog = new MyAlertDialog(getContext());
                        myAlertDialog.setTitle(Utility.getTrans(R.string.log_out_confirm));
                        myAlertDialog.setPositiveButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Log out starts by closing the socket and setting Cache.exit
                                // before any stored data is removed.
                                SocketController.getInstance().closeSocket();
                                Cache.exit = true;
                                // Deleting the Firebase instance id blocks on network I/O, so it
                                // runs on a new thread; after it the saved and cached FCM token
                                // are cleared and getToken asks for a fresh one. An IOException is
                                // only printed, leaving the token state wherever the steps
                                // stopped.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            FirebaseInstanceId.getInstance().deleteInstanceId();
                                            SharedPreferenceHelper.remove("fcmToken");
                                            Cache.fcmToken = "";
                                            FirebaseInstanceId.getInstance().getToken();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                                // These removals run immediately on the UI thread and do not wait
                                // for the Firebase thread to finish.
                                SharedPreferenceHelper.remove("api_key");
                                SharedPreferenceHelper.remove("user_id");
                                SharedPreferenceHelper.remove("default_device_imei");
                                // Cache.api is recreated only after the stored key, user id and
                                // default device have been removed.
                                Cache.api = ServiceGenerator.getInstance().createService(API.class, getContext());
                                PhoneVerifyFragment fragment = new PhoneVerifyFragment();
                                // The verification screen is shown with add, not addToStack as the
                                // menu screens are.
                                FragmentHelper.getInstance(getContext()).add(fragment);
                            }
                        });
                        myAlertDialog.setNegativeButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                            }
                        });
                        myAlertDialog.show();
                        break;
                }

                // Returning false reports the click to the ExpandableListView as not consumed.
                return false;
            }
        });

        // Expanding switches the group label to the "less" text and gives the list a fixed pixel
        // height sized for the master or non-master menu length, using the same values as onStart.
        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                expandableadapter.setGroupname(Utility.getTrans(R.string.less));
                float density = getContext().
                        getResources().getDisplayMetrics().density;
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) expandableListView.getLayoutParams();
                if (Cache.isMaster())
                    lp.height = (int) ((460 * density) + 0.5f);
                else
                    lp.height = (int) ((275 * density) + 0.5f);
                expandableListView.setLayoutParams(lp);
                expandableListView.refreshDrawableState();
                settingsScrollView.refreshDrawableState();
            }
        });

        // Collapsing restores the "more" label and lets the list wrap its content again.
        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                expandableadapter.setGroupname(Utility.getTrans(R.string.more));
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) expandableListView.getLayoutParams();
                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                expandableListView.setLayoutParams(lp);
                expandableListView.refreshDrawableState();
                settingsScrollView.refreshDrawableState();
            }
        });

        rootView.findViewById(R.id.selectDeviceFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.getInstance(getContext()).addToStack(new SelectDeviceFragment());
            }
        });

        rootView.findViewById(R.id.deviceUsersFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.getInstance(getContext()).addToStack(new DeviceUsersFragment());
            }
        });

        rootView.findViewById(R.id.ticketFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentHelper.getInstance(getContext()).addToStack(new TicketFragment());
            }
        });

        // Sets the showtour preference to true before showing Cache's dashboard fragment with add.
        rootView.findViewById(R.id.introFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferenceHelper.setSharedPreferenceBoolean("showtour", true);
                FragmentHelper.getInstance(getContext()).add(Cache.getDashboardFragment());
            }
        });

        // Help and FAQ open the same HelpFragment; only the "faq" argument differs, false here and
        // true in the next row.
        rootView.findViewById(R.id.helpFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpFragment fragment = new HelpFragment();
                Bundle b = new Bundle();
                b.putBoolean("faq",false);
                fragment.setArguments(b);
                FragmentHelper.getInstance(getContext()).addToStack(fragment);
            }
        });

        rootView.findViewById(R.id.faqFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpFragment fragment = new HelpFragment();
                Bundle b = new Bundle();
                b.putBoolean("faq",true);
                fragment.setArguments(b);
                FragmentHelper.getInstance(getContext()).addToStack(fragment);
            }
        });

        rootView.findViewById(R.id.contactusFragment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ContactusDialog().showDialog(getActivity(),Cache.CONTACTUS);
            }
        });


        // The version label reads versionName through Cache.context; any exception leaves the
        // label empty instead of failing the view creation.
        try {
            PackageInfo pInfo = Cache.context.getPackageManager().getPackageInfo(Cache.context.getPackageName(), 0);
            ((TextView) rootView.findViewById(R.id.version)).setText(Utility.getTransWithParams(R.string.version,pInfo.versionName));
        }catch (Exception e){
            ((TextView) rootView.findViewById(R.id.version)).setText("");
        }
        return rootView;
    }

    /**
     * Builds a new list each call, in a fixed order: masters get alerts, configs, commands,
     * events, language, hand-in and log out (7 items); others get commands, events, language and
     * log out (4 items). The expanded heights are sized for these two counts.
     */
    public void prepareMenuItems(boolean isMaster) {
        menuitems = new ArrayList<String>();
        if (isMaster) {
            menuitems.add(Utility.getTrans(R.string.alerts));
            menuitems.add(Utility.getTrans(R.string.configs));
        }
        menuitems.add(Utility.getTrans(R.string.commands));
        menuitems.add(Utility.getTrans(R.string.events));
        menuitems.add(Utility.getTrans(R.string.select_language));
        if (isMaster)
            menuitems.add(Utility.getTrans(R.string.hand_in));
        menuitems.add(Utility.getTrans(R.string.log_out));
    }
}
