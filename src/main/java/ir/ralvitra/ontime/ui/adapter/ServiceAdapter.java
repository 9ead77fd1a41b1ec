/*
 * Draws each PmConfig as a row with an icon picked from its key and up to two status lines: time
 * left in days and distance left in kilometres. Each line is shown only when its threshold is
 * positive, and reads as a count with a remaining or past suffix, or as the due-date text when the
 * rounded count is zero. A fresh row is inflated on every getView call; convertView is not reused.
 */
package ir.ralvitra.ontime.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.PmConfig;

import java.util.ArrayList;

public class ServiceAdapter extends ArrayAdapter<PmConfig> {

    private ArrayList<PmConfig> pmconfigs;
    private Context context;

    public ServiceAdapter(ArrayList<PmConfig> pmconfigs, Context context) {
        // The -1 layout id is passed because getView is overridden and inflates its own layout, so
        // ArrayAdapter's default row layout is never used.
        super(context, -1, pmconfigs);
        this.context = context;
        this.pmconfigs = pmconfigs;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 1. Create inflater
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // 2. Get rowView from inflater
        View rowView = inflater.inflate(R.layout.service_layout, null);



        TextView time = (TextView) rowView.findViewById(R.id.serviceTimeTextView);
        TextView odometer = (TextView) rowView.findViewById(R.id.serviceOdometerTextView);
        ImageView img = (ImageView) rowView.findViewById(R.id.serviceImageView);
        PmConfig pc = pmconfigs.get(position);
        int resid;

        // Keys are matched exactly; any key not listed, including an empty one, falls to the
        // generic service-settings icon.
        switch (pc.getPmkey()) {
            case "oil":
                resid = R.drawable.oil;
                break;
            case "gearoil":
                resid = R.drawable.gearoil;
                break;
            case "brakeoil":
                resid = R.drawable.brakeoil;
                break;
            case "airfilter":
                resid = R.drawable.airfilter;
                break;
            case "oilfilter":
                resid = R.drawable.oilfilter;
                break;
            case "gasfilter":
                resid = R.drawable.gasfilter;
                break;
            case "timingbelt":
                resid = R.drawable.timingbelt;
                break;
            case "brakepad":
                resid = R.drawable.brakepad;
                break;
            case "tirechange":
                resid = R.drawable.tirechange;
                break;
            case "tireswap":
                resid = R.drawable.tireswap;
                break;
            case "antifreeze":
                resid = R.drawable.antifreeze;
                break;
            case "hull":
                resid = R.drawable.hull;
                break;
            case "thirdparty":
                resid = R.drawable.thirdparty;
                break;
            case "guarantee":
                resid = R.drawable.guarantee;
                break;
            default:
                resid = R.drawable.servicessettings;
                break;
        }
        img.setImageResource(resid);
        if(!pc.getPmkey().isEmpty()){
            time.setVisibility(View.VISIBLE);
        } else time.setVisibility(View.GONE);

        // A time threshold of zero or less hides the time line entirely, whatever the remaining
        // time holds.
        if (pc.getTimethreshold() > 0) {
            // Remaining seconds are divided by 86400 and floored, so negative values round away
            // from zero: 86399 gives 0 (due-date text), -1 gives -1, shown as 1 day past.
            long days = (long) Math.floor(pc.getRemtime() / 86400d);
            // The sign of the raw remaining time, not of the rounded days, chooses between the
            // remaining and past suffixes.
            if(days!=0)
            time.setText(Math.abs(days)+Utility.getTrans(R.string.days)+
                    (pc.getRemtime() > 0 ?
                            Utility.getTrans(R.string.remaining):
                            Utility.getTrans(R.string.past)));
            else time.setText(Utility.getTrans(R.string.due_date));
            time.setVisibility(View.VISIBLE);
        } else {
            time.setVisibility(View.GONE);
        }

        // Same scheme for distance: a threshold of zero or less hides the odometer line.
        if (pc.getOdometerthreshold() > 0) {
            // Remaining distance is divided by 1000 and rounded up before taking the absolute
            // value, so 1500 gives 2 while -1500 gives 1, and -999 gives 0; the result then goes
            // through Utility.findMeaningfulNumber.
            long km = Utility.findMeaningfulNumber(Math.abs((long) Math.ceil(pc.getRemodometer()/1000d)));
            // A zero result shows the due-date text instead of a count; otherwise the raw
            // remaining value's sign picks the suffix.
            if(km!=0)
            odometer.setText(km+Utility.getTrans(R.string.kilometer) +
                    (pc.getRemodometer() >0 ?
                            Utility.getTrans(R.string.remaining) :
                            Utility.getTrans(R.string.past)));
            else odometer.setText(Utility.getTrans(R.string.due_date));
            odometer.setVisibility(View.VISIBLE);
        } else {
            odometer.setVisibility(View.GONE);
        }


        return rowView;
    }

}
