/*
 * Binds Ticket objects to RecyclerView rows showing the subject, a one-line preview of the body, a
 * status icon, a type label and the last-update day and month in the Persian calendar. Each
 * TicketViewHolder looks up its child views once when the holder is created, so binding only sets
 * values. Tapping a row builds a ChatFragment carrying the ticket id and pushes it through
 * FragmentHelper.
 */
package ir.ralvitra.ontime.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.model.Ticket;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.fragment.ChatFragment;

import java.util.List;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {
    private List<Ticket> tickets;
    private Context context;

    public TicketAdapter(List<Ticket> tickets,Context context) {
        this.tickets = tickets;
        this.context = context;
    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.item_ticket, null);
        return new TicketViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(TicketViewHolder holder, final int position) {
        holder.titleTextView.setText(tickets.get(position).getSubject());
        // Newlines in the body become spaces so the preview reads as one line.
        holder.descriptionTextView.setText(tickets.get(position).getBody().replace("\n"," "));
        // Only open and close are handled; any other status leaves the icon background untouched,
        // so a recycled holder keeps its previous icon.
        switch (tickets.get(position).getTicketstatus()){
            case "open":
                // An open ticket gets the read icon only when its status is exactly "read"; any
                // other value shows the unread icon.
                if(tickets.get(position).getStatus().equals("read"))
                    holder.icon_img.setBackgroundResource(R.drawable.ic_message_read);
                else
                    holder.icon_img.setBackgroundResource(R.drawable.ic_message);
                break;
            case "close":
                holder.icon_img.setBackgroundResource(R.drawable.ic_message_close);
                break;
        }
        // Only the support and sales types have a label; other types show none.
        switch (tickets.get(position).getType()){
            case "support":
                holder.typeTextView.setText("پشتیبانی");
                break;
            case "sales":
                holder.typeTextView.setText("فروش");
                break;
            default:
                holder.typeTextView.setText("");
        }
        // Last update is in seconds; multiplying by the long literal 1000L keeps the product in
        // long, since seconds near two billion times 1000 would overflow an int.
        PersianCalendar date = new PersianCalendar(tickets.get(position).getLastupdate()*1000L);
        // Only the Persian day number and month name are shown, with no year or time.
        String dateText = date.getPersianDay()+" "+date.getPersianMonthName();
        holder.timeTextView.setText(dateText);

        // Each bind sets a new listener, replacing the one left on a recycled holder; the position
        // captured is the one passed to this bind.
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new ChatFragment();
                Bundle bundle = new Bundle();
                // The ticket id is handed to the chat screen under the key "ticket_id".
                bundle.putInt("ticket_id", tickets.get(position).getTicketid());
                fragment.setArguments(bundle);
                FragmentHelper.getInstance(context).addToStack(fragment);
            }
        });
    }

    @Override
    public int getItemCount() {
        return tickets.size();
    }

    /**
     * Holds the row's views found once by id, so onBindViewHolder does no lookups.
     */
    public class TicketViewHolder extends RecyclerView.ViewHolder{
        public TextView titleTextView,descriptionTextView,timeTextView,typeTextView;
        public ImageView icon_img;
        public LinearLayout mainLayout;
        public TicketViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.titleTextView);
            descriptionTextView = itemView.findViewById(R.id.descriptionTextView);
            timeTextView = itemView.findViewById(R.id.time_txt);
            mainLayout = itemView.findViewById(R.id.mainLayout);
            icon_img = itemView.findViewById(R.id.icon);
            typeTextView = itemView.findViewById(R.id.ticketTypeTextView);
        }
    }
}
