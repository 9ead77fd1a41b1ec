/*
 * Renders events in a RecyclerView. Each row shows the event type as a string resource found by
 * its lower-cased name, plus the formatted time. For five known types it also shows an extra
 * attribute line. That line is built from the event's attributes: overspeed and low-voltage values
 * with units, protection violations mapped to messages, a comma list of names each translated by
 * resource lookup, and trip summaries with durations, speeds and distance. Holders are marked
 * non-recyclable, so a row's attribute line is never reused for another event.
 */
package ir.ralvitra.ontime.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Event;

import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<EventAdapter.EventViewHolder> {

    /**
     * Used for inflating rows and for resolving resource names by string.
     */
    private Context context;
    private List<Event> events;

    public EventAdapter(Context context, List<Event> events) {
        this.context = context;
        this.events = events;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent view.
        return new EventViewHolder(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_event, null));
    }

    @Override
    public void onBindViewHolder(final EventViewHolder holder, int position) {

        Event event = events.get(position);

        // Because no branch ever hides attrTextView, a recycled row could show a stale attribute
        // line for an event type that does not set one; marking the holder non-recyclable prevents
        // that.
        holder.setIsRecyclable(false);
        // Uses the int overload of setText, so the type must match a string resource name; for
        // example "tripEnd" needs a resource named "tripend".
        holder.eventTextView.setText(context.getResources()
                .getIdentifier(event.getType().toLowerCase(), "string", context.getPackageName()));
        holder.timeTextView.setText(Utility.formatDateTime(Utility.SHORT_DATETIME, event.getTime()));

        if (event.getType().equals("deviceOverspeedOn")) {
            holder.attrTextView.setText(event.getAttribute("value") + Utility.getTrans(R.string.kmh));
            holder.attrTextView.setVisibility(View.VISIBLE);
        } else if (event.getType().equals("minvoltageOn")) {
            holder.attrTextView.setText(event.getAttribute("value") + Utility.getTrans(R.string.volt));
            holder.attrTextView.setVisibility(View.VISIBLE);
        } else if (event.getType().equals("protectionViolationOn")) {
            String attText = "";
            // Unlisted values leave the text empty while the line is still made visible; speed and
            // distance violations share one message.
            switch (event.getAttribute("value")) {
                case "isEngineOn":
                    attText = Utility.getTrans(R.string.engineon);
                    break;
                case "isDoorsOpen":
                    attText = Utility.getTrans(R.string.door_open);
                    break;
                case "speedViolation":
                case "distanceViolation":
                    attText = Utility.getTrans(R.string.towingstart);
                    break;
            }
            holder.attrTextView.setText(attText);
            holder.attrTextView.setVisibility(View.VISIBLE);
        } else if (event.getType().equals("duesPm")) {
            String attText = "";
            // Each comma-separated name is lower-cased and resolved as a string resource, and the
            // translations are joined with the "، " separator; for example "A,B" yields two
            // translated strings with one separator between them.
            String[] names = event.getAttribute("value").split(",");
            for (String item : names) {
                // The separator is added only before the second and later items.
                if (!attText.isEmpty()) {
                    attText += "، ";
                }
                int resourceId = context.getResources()
                        .getIdentifier(item.toLowerCase(), "string", context.getPackageName());
                attText += context.getResources().getString(resourceId);
            }
            holder.attrTextView.setText(attText);
            holder.attrTextView.setVisibility(View.VISIBLE);
        } else if (event.getType().equals("tripEnd")) {
            String attText = "";
            attText += Utility.getTrans(R.string.stopped_time) + Utility.formatDuration(event.getAttribute("stoppedduration"));
            attText += "، " + Utility.getTrans(R.string.moving_time) + Utility.formatDuration(event.getAttribute("movingduration"));
            // Speeds arrive as decimal strings and are truncated toward zero by the int cast; for
            // example "87.9" shows as 87.
            attText += "، " + Utility.getTrans(R.string.max_speed) + (int) Double.parseDouble(event.getAttribute("maxspeed")) + Utility.getTrans(R.string.kmh);
            attText += "، " + Utility.getTrans(R.string.average_speed) + (int) Double.parseDouble(event.getAttribute("avgspeed")) + Utility.getTrans(R.string.kmh);
            int distance = (int) Double.parseDouble(event.getAttribute("distance"));
            // Distance is in meters. Below 1000 it shows whole meters; otherwise it shows
            // kilometers as a double, so 1530 becomes 1.53 and 2000 becomes 2.0.
            if (distance < 1000) {
                attText += "، " + Utility.getTrans(R.string.distance_gone) + distance + Utility.getTrans(R.string.meter);
            } else {
                double dis = distance / 1000.0;
                attText += "، " + Utility.getTrans(R.string.distance_gone) + dis + Utility.getTrans(R.string.kilometer);
            }
            holder.attrTextView.setText(attText);
            holder.attrTextView.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    /**
     * Holds the row views, looked up once when the row is inflated.
     */
    protected static class EventViewHolder extends RecyclerView.ViewHolder {
        public View root;
        public TextView eventTextView;
        public TextView timeTextView;
        public TextView attrTextView;
        public LinearLayout eventLayout;

        public EventViewHolder(View itemView) {
            super(itemView);

            root = itemView;
            eventLayout = (LinearLayout) itemView.findViewById(R.id.eventLayout);
            eventTextView = (TextView) itemView.findViewById(R.id.event_txt);
            timeTextView = (TextView) itemView.findViewById(R.id.time_txt);
            attrTextView = (TextView) itemView.findViewById(R.id.attr_txt);

        }
    }
}
