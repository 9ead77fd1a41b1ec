/*
 * Runs a step-by-step onboarding tour over the main screen with the TourGuide library. startTour
 * builds the guide and, one second later, points at the car avatar; each tooltip click clears the
 * current highlight and posts the next showTour call 100 ms later, chosen by the string id of the
 * step just closed. The steps go car avatar, power off, power on, battery, service list, map tab,
 * services tab and settings tab; closing the last one stores showtour as false and clears tour,
 * which isActive reports. A static instance lets callers share one guide.
 */
package ir.ralvitra.ontime.ui.component;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.Pointer;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class MyTourGuide {
    /**
     * Null until startTour and again after the final step; showTour does nothing while it is null.
     */
    private TourGuide tour;
    private Activity activity;
    private Animation enterAnimation;

    /**
     * Shared guide returned by getInstance; it keeps a reference to the activity it was built
     * with.
     */
    private static MyTourGuide instance;

    /**
     * With setnew true, or when no guide exists yet, a new guide bound to this activity replaces
     * the shared one; otherwise the activity argument is ignored.
     */
    public static MyTourGuide getInstance(Activity activity,boolean setnew){
        if (setnew || instance == null)
            instance = new MyTourGuide(activity);
        return instance;
    }

    public MyTourGuide(Activity activity) {
        this.activity = activity;
        // Overlay fades from transparent to 0.8 alpha over 100 ms, and setFillAfter keeps it at
        // 0.8 once the animation ends.
        enterAnimation = new AlphaAnimation(0f, 0.8f);
        enterAnimation.setDuration(100);
        enterAnimation.setFillAfter(true);
    }

    /**
     * id names the step being shown and decides which step the tooltip click opens next; some ids
     * differ from the view names, e.g. "serviceLayout" marks the service_list view. corner is the
     * Gravity used to place the tooltip.
     */
    private void showTour(final View targetview, final String id, String title, String discription, final int corner){
        // Every step's description ends with the shared tutor_info text after a blank line.
        discription += "\n\n"+Utility.getTrans(R.string.tutor_info);
        // Guards each step: once the tour has been finished and tour set to null, a delayed call
        // that arrives later shows nothing.
        if(tour != null) {
            tour.setToolTip(new ToolTip().setTitle(title)
                    .setDescription(discription)
                    .setGravity(corner)
                    .setShadow(true)
                    .setBackgroundColor(Color.rgb(47, 186, 63))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes the current overlay, pointer and tooltip before the next
                            // step is scheduled.
                            if (tour != null)
                                tour.cleanUp();
                            switch (id) {
                                case "carAvatarLayout": {
                                    // The next step is posted to run 100 ms later on the Handler's
                                    // looper instead of inside this click callback.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTour(activity.findViewById(R.id.powerOffLayout), "powerOffLayout", Utility.getTrans(R.string.poweroff), Utility.getTrans(R.string.poweroff_tutor), Gravity.BOTTOM | Gravity.RIGHT);
                                        }
                                    }, 100);
                                    break;
                                }
                                case "powerOffLayout": {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTour(activity.findViewById(R.id.powerOnLayout), "powerOnLayout", Utility.getTrans(R.string.poweron), Utility.getTrans(R.string.poweron_tutor), Gravity.BOTTOM | Gravity.LEFT);
                                        }
                                    }, 100);
                                    break;
                                }
                                case "powerOnLayout": {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTour(activity.findViewById(R.id.batteryLayout), "batteryLayout", Utility.getTrans(R.string.voltage), Utility.getTrans(R.string.battery_tutor), Gravity.TOP | Gravity.RIGHT);
                                        }
                                    }, 100);
                                    break;
                                }
                                case "batteryLayout": {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTour(activity.findViewById(R.id.service_list), "serviceLayout", Utility.getTrans(R.string.service_reminder), Utility.getTrans(R.string.service_reminder_tutor), Gravity.TOP | Gravity.LEFT);
                                        }
                                    }, 100);
                                    break;
                                }
                                case "serviceLayout": {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTour(activity.findViewById(R.id.mapTab), "locationTab", Utility.getTrans(R.string.map), Utility.getTrans(R.string.map_tutor), Gravity.TOP);
                                        }
                                    }, 100);
                                    break;
                                }
                                case "locationTab": {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTour(activity.findViewById(R.id.servicesTab), "serviceTab", Utility.getTrans(R.string.services), Utility.getTrans(R.string.services_tutor), Gravity.TOP);
                                        }
                                    }, 100);
                                    break;
                                }
                                case "serviceTab": {
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The settings text gets the domain name from
                                            // Utility.getDomainName() filled into its parameter.
                                            showTour(activity.findViewById(R.id.optionsTab), "settingsTab", Utility.getTrans(R.string.settings), Utility.getTransWithParams(R.string.settings_tutor, Utility.getDomainName()), Gravity.TOP);
                                        }
                                    }, 100);
                                    break;
                                }
                                case "settingsTab": {
                                    // Final step: the showtour preference is stored as false, and
                                    // clearing tour makes isActive return false and stops any
                                    // further showTour calls.
                                    SharedPreferenceHelper.setSharedPreferenceBoolean("showtour", false);
                                    tour = null;
                                    break;
                                }
                            }
                        }
                    }));

            tour.setOverlay(new Overlay()
                    .setEnterAnimation(enterAnimation)
                    .disableClick(true)
                    .setBackgroundColor(Color.WHITE));

            tour.setPointer(new Pointer().setColor(Color.GREEN));

            // Attaches the overlay, pointer and tooltip to the target view for this step.
            tour.playOn(targetview);
        }
    }

    /**
     * True from startTour until the settings-tab step is closed.
     */
    public boolean isActive(){
        return (tour != null);
    }

    public void startTour(){
        // The guide is created right away, so isActive is true during the one-second wait before
        // the first step appears.
        tour = TourGuide.init(activity).with(TourGuide.Technique.Click);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the car avatar view is not found, no step is shown, yet tour stays non-null
                // and isActive keeps returning true.
                View startPoint = activity.findViewById(R.id.carAvatarLayout);
                if (startPoint != null) {
                    showTour(startPoint, "carAvatarLayout", Utility.getTrans(R.string.car_state), Utility.getTrans(R.string.car_state_tutor), Gravity.BOTTOM | Gravity.CLIP_VERTICAL);
                }
            }
        },1000);
    }
}
