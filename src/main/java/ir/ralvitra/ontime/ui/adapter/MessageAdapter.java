/*
 * Binds a ticket's messages to rows inflated from item_message for a RecyclerView. The adapter
 * shows the list object its owner passes in, so rows change only after the owner edits that list
 * and calls a notify method. Each bind fills the body and a short date-time, then places and
 * colours the bubble by comparing the sender id with the stored user_id.
 */
package ir.ralvitra.ontime.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Message;

import java.util.List;

/**
 * RecyclerView adapter for the messages of a ticket. The user's own messages (sender = the stored
 * user_id) sit at the end side on light green, support's at the start side on light gray.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    private List<Message> messages;
    private Context context;

    public MessageAdapter(List<Message> messages, Context context) {
        this.messages = messages;
        this.context = context;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflater comes from the constructor's context, not from parent, so rows take that
        // context's theme.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because RecyclerView adds the row to the parent itself; passing
        // parent still gives the row's layout params their sizes.
        View rowView = inflater.inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Message message = messages.get(position);
        holder.bodyTextView.setText(message.getBody());
        holder.timeTextView.setText(Utility.formatDateTime(Utility.SHORT_DATETIME, message.getTime()));
        // A null sender id counts as support's message. Gravity and colour are set on every bind,
        // both ways, because holders are recycled: a row reused from the other side would
        // otherwise keep its old placement and colour.
        boolean own = message.getSenderid() != null
                && message.getSenderid().equals(SharedPreferenceHelper.getSharedPreferenceString("user_id", null));
        holder.mainLayout.setGravity(own ? Gravity.END : Gravity.START);
        holder.bubbleLayout.setBackgroundColor(Color.parseColor(own ? "#C8E6C9" : "#EEEEEE"));
    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list each time, so messages the owner adds are counted once
        // it notifies.
        return messages.size();
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView bodyTextView, timeTextView;
        public LinearLayout mainLayout, bubbleLayout;

        public MessageViewHolder(View itemView) {
            super(itemView);
            bodyTextView = itemView.findViewById(R.id.body_txt);
            timeTextView = itemView.findViewById(R.id.time_txt);
            mainLayout = itemView.findViewById(R.id.mainLayout);
            bubbleLayout = itemView.findViewById(R.id.bubbleLayout);
        }
    }
}
