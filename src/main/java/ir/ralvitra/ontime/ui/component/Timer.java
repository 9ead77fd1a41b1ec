/*
 * A single shared countdown whose behaviour is chosen by a type string. For verification it shows
 * the remaining time on the login button at each tick and opens the phone entry screen when it
 * ends. The dashboard and map types refresh a time label at each finish and restart, so they
 * repeat every period. getInstance with arguments cancels the previous timer before creating the
 * new one; the caller still has to call start().
 */
package ir.ralvitra.ontime.ui.component;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.fragment.DashboardFragment;
import ir.ralvitra.ontime.ui.fragment.MapFragment;
import ir.ralvitra.ontime.ui.fragment.PhoneVerifyFragment;
import ir.ralvitra.ontime.ui.fragment.VerificationFragment;

public class Timer extends CountDownTimer {

    public static final String TYPE_VERIFICATION = "verification";
    public static final String TYPE_UPDATEDASHBOARD = "dashboard";
    public static final String TYPE_UPDATEMAP = "map";

    private static Timer instance = null;

    private Context context;
    /**
     * Static, so creating a new timer also switches the type seen by the shared instance.
     */
    private static String fragment;

    private Timer(long millisInFuture, long countDownInterval, Context context, String fragment) {
        super(millisInFuture, countDownInterval);
        this.context = context;
        Timer.fragment = fragment;

        instance = this;
    }

    public static Timer getInstance(long millisInFuture, long countDownInterval, Context context, String fragment) {
        if (instance != null)
            instance.cancel();

        instance = new Timer(millisInFuture, countDownInterval, context, fragment);
        return instance;
    }

    public static Timer getInstance() {
        return instance;
    }


    @Override
    public void onTick(long millisUntilFinished) {
        // Splits the remaining time into mm:ss; e.g. 125000 ms gives 2 minutes and 5 seconds,
        // shown as 02:05. Minutes wrap at 60.
        int seconds = (int) (millisUntilFinished / 1000) % 60;
        int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
        String time = String.format("%02d:%02d", minutes, seconds);

        switch (fragment) {
            case TYPE_VERIFICATION:
                VerificationFragment.submitBtn.setText(Utility.getTrans(R.string.login) + " (" + time + ")");
                break;
        }
    }

    @Override
    public void onFinish() {
        switch (fragment) {
            case TYPE_VERIFICATION:
                FragmentHelper.getInstance(context).add(new PhoneVerifyFragment());
                break;
            case TYPE_UPDATEDASHBOARD:
                Log.e("TIMER", "UPDATEDASHBOARD");
                DashboardFragment.updateTimeLabel();
                start();
                break;
            case TYPE_UPDATEMAP:
                Log.e("TIMER", "UPDATEMAP");
                MapFragment.updateTimeLabel();
                start();
                break;
        }
    }
}
