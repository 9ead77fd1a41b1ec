/*
 * Shows the user's tickets and lets them open a new one. On creation it calls getTickets(0, 20).
 * On success the server's tickets are shown and each one is saved locally; on failure every
 * locally saved ticket is shown instead, so the stored copy serves as the offline list. A new
 * ticket is written in a ConfigDialog with subject, body and a two-entry type spinner. On a 200
 * reply the ticket is saved with the returned id and status "open", and a ChatFragment for that id
 * is pushed on the stack.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Ticket;
import ir.ralvitra.ontime.core.model.TicketCreate;
import ir.ralvitra.ontime.core.model.Tickets;
import ir.ralvitra.ontime.ui.FragmentHelper;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.adapter.TicketAdapter;
import ir.ralvitra.ontime.ui.component.MyToast;
import ir.ralvitra.ontime.ui.dialog.ConfigDialog;
import ir.ralvitra.ontime.ui.dialog.ErrorDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TicketFragment extends Fragment {

    /**
     * Holds the spinner from the most recently opened dialog; it is reassigned on each create
     * click and read by that dialog's send listener.
     */
    private AppCompatSpinner ticketTypeSpinner;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against the
        // container.
        View view = inflater.inflate(R.layout.fragment_ticket, null);

        ImageButton backButton = view.findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getContext() instanceof LaunchActivity){
                    ((LaunchActivity)getContext()).onBackPressed();
                }
            }
        });

        // Final so both ticket callbacks below can set its adapter.
        final RecyclerView ticketList = view.findViewById(R.id.ticketList);
        ticketList.setLayoutManager(new LinearLayoutManager(getContext()));

        view.findViewById(R.id.btn_create_ticket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every click, so each one gets its own view and spinner.
                final ConfigDialog dialog = new ConfigDialog();
                dialog.showDialog(getActivity(), "پیام جدید", "لطفا گیرنده پیام خود را انتخاب نموده و عنوان و متن پیام خود را وارد نمایید.");
                View customView = inflater.inflate(R.layout.item_ticket_send,null);
                ticketTypeSpinner = customView.findViewById(R.id.ticket_type_spinner);

                ArrayList<String> ticketTypesList = new ArrayList<>();
                ticketTypesList.add("پشتیبانی");
                ticketTypesList.add("فروش");

                // The spinner shows each string in the config_name view of the item layout; the
                // order here fixes which position means which type.
                ArrayAdapter ticketTypesAdapter = new ArrayAdapter(getContext(),R.layout.item_pm_spinner,R.id.config_name,ticketTypesList);
                ticketTypeSpinner.setAdapter(ticketTypesAdapter);
                // The custom view must be added before the send listener runs, because the subject
                // and body fields are looked up through dialog.dialogLayout.
                dialog.addView(customView);

                dialog.dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String subject = ((EditText)dialog.dialogLayout.findViewById(R.id.edit_subject)).getText().toString();
                        final String body = ((EditText)dialog.dialogLayout.findViewById(R.id.edit_body)).getText().toString();
                        String type = "";
                        // Position 0 maps to "support" and 1 to "sales", in the order the entries
                        // were added; any other position, such as -1 with nothing selected, leaves
                        // type "".
                        switch (ticketTypeSpinner.getSelectedItemPosition()){
                            case 0:
                                type = "support";
                                break;
                            case 1:
                                type = "sales";
                                break;
                        }
                        // Subject and body must both be non-blank after trimming; otherwise the
                        // dialog stays open and a toast is shown.
                        if(!subject.trim().equals("") && !body.trim().equals("")){
                            dialog.dismissDialog();
                            Call<TicketCreate> call = Cache.api.createTicket(subject, body,"00001admin", type);
                            // The local ticket copies the request fields now and is final so the
                            // callback can add the server id before saving.
                            final Ticket ticket = new Ticket();
                            ticket.setSubject(subject);
                            ticket.setBody(body);
                            ticket.setType(type);
                            ticket.setReceiverid("00001admin");
                            call.enqueue(new Callback<TicketCreate>() {
                                @Override
                                public void onResponse(Call<TicketCreate> call, Response<TicketCreate> response) {
                                    if(response.code()==200){
                                        // The id and status are set before save(), so the stored
                                        // row carries the server's ticket id.
                                        ticket.setTicketid(response.body().getTicketid());
                                        ticket.setTicketstatus("open");
                                        ticket.save();
                                        Fragment fragment = new ChatFragment();
                                        Bundle bundle = new Bundle();
                                        // ChatFragment reads the new id from the "ticket_id"
                                        // argument.
                                        bundle.putInt("ticket_id",response.body().getTicketid());
                                        fragment.setArguments(bundle);
                                        FragmentHelper.getInstance(getContext()).addToStack(fragment);
                                    }
                                }

                                @Override
                                public void onFailure(Call<TicketCreate> call, Throwable t) {
                                    // On failure the progress layout is hidden and an error dialog
                                    // asks the user to check the internet; nothing is saved.
                                    Utility.hideProgressLayout(getContext());
                                    new ErrorDialog().showDialog(getActivity(), R.string.check_internet);
                                }
                            });
                        }else{
                            MyToast.makeText(getContext(),"عنوان و متن پیام نباید خالی باشند.",Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });

        // The list request runs on each onCreateView, apart from any ticket creation.
        Call<Tickets> call = Cache.api.getTickets(0, 20);
        call.enqueue(new Callback<Tickets>() {
            @Override
            public void onResponse(Call<Tickets> call, Response<Tickets> response) {
                if(response.code()==200){
                    TicketAdapter ticketAdapter = new TicketAdapter(response.body().getTickets(),getContext());
                    ticketList.setAdapter(ticketAdapter);
                    saveTicketsToDb(response.body().getTickets());
                }
            }

            // Saves each ticket from the reply, so the failure path below can later show them.
            private void saveTicketsToDb(List<Ticket> tickets) {
                for (Ticket ticket: tickets) {
                    ticket.save();
                }
            }

            @Override
            public void onFailure(Call<Tickets> call, Throwable t) {
                Utility.hideProgressLayout(getContext());
                // Reads every stored Ticket from the local database as the fallback list.
                List<Ticket>  tickets = Ticket.listAll(Ticket.class);
                TicketAdapter ticketAdapter = new TicketAdapter(tickets,getContext());
                ticketList.setAdapter(ticketAdapter);
            }
        });

        return view;
    }
}
