/*
 * Runs one ticket's chat screen. The ticket is looked up with Ticket.find, then messages arrive
 * along three paths: pages fetched by offset and limit, replies to sends, and live messages
 * through the ticket's listener. All of them land in the one messages list that the adapter shows.
 * Pages are appended at the end, and sent or live messages go through addNewMessage at index 0.
 * The static ticketId and currentTicket are set when the view is created and cleared in
 * onDestroyView.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.EndlessRecyclerViewScrollListener;
import ir.ralvitra.ontime.core.SharedPreferenceHelper;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Message;
import ir.ralvitra.ontime.core.model.MessageCreate;
import ir.ralvitra.ontime.core.model.Messages;
import ir.ralvitra.ontime.core.model.Ticket;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.adapter.MessageAdapter;
import ir.ralvitra.ontime.ui.dialog.ErrorDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The chat of one support ticket, opened with the argument "ticket_id". Messages are kept newest
 * first and shown bottom-up; older pages load as the list scrolls up.
 */
public class ChatFragment extends Fragment {

    /**
     * The ticket of the chat on screen, read by SocketController for live messages; -1 and null
     * while no chat is shown.
     */
    public static int ticketId = -1;
    public static Ticket currentTicket;

    /**
     * Newest first. Index 0 is the newest message, and each older page is appended at the end.
     */
    private List<Message> messages;
    private MessageAdapter adapter;
    /**
     * Page size. offset counts the messages already held: a first page of 20 moves it from 0 to
     * 20, and each sent or live message adds one more.
     */
    private int limit = 20;
    private int offset = 0;
    /**
     * Cleared once a page returns fewer than limit messages. Nothing in this fragment sets it back
     * to true.
     */
    private boolean canScroll = true;
    private RecyclerView messageRecyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, null);

        ImageButton backBtn = view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity) getContext()).onBackPressed();
                }
            }
        });

        // getInt yields 0 when the arguments lack the key. Without any arguments bundle this line
        // throws.
        ticketId = getArguments().getInt("ticket_id");
        List<Ticket> tickets = Ticket.find(Ticket.class, "ticketid = ?", String.valueOf(ticketId));
        // Without a stored ticket, a new Ticket carrying only this id is used, so the listener
        // below still has an object to attach to.
        if (tickets.size() > 0)
            currentTicket = tickets.get(0);
        else {
            currentTicket = new Ticket();
            currentTicket.setTicketid(ticketId);
        }
        // SocketController hands live messages to the UI thread before they get here.
        currentTicket.setOnNewMessage(new Ticket.OnNewMessage() {
            @Override
            public void onNewMessage(Message message) {
                addNewMessage(message);
            }
        });

        messageRecyclerView = view.findViewById(R.id.messages_rv);
        messages = new ArrayList<>();
        adapter = new MessageAdapter(messages, getContext());
        // Reversed, so the newest message (index 0) is at the bottom.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, true);
        messageRecyclerView.setLayoutManager(layoutManager);
        messageRecyclerView.setAdapter(adapter);

        // The page and count arguments of onLoadMore are ignored; the offset field decides which
        // messages are requested.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadNextDataFromApi();
            }
        };
        messageRecyclerView.addOnScrollListener(scrollListener);

        final EditText messageEditText = view.findViewById(R.id.message_edt);
        view.findViewById(R.id.send_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String body = messageEditText.getText().toString();
                // Whitespace-only text is not sent, but the untrimmed body is what gets sent.
                if (!body.trim().equals(""))
                    sendMessage(body, messageEditText);
            }
        });

        // First page; offset stays 0 until it arrives, which keeps loadNextDataFromApi idle.
        loadMessages();
        return view;
    }

    /**
     * An offset of 0 means nothing has arrived yet. That keeps scrolling from firing a request
     * alongside the first page. After a short page, canScroll stays false and no more requests go
     * out.
     */
    public void loadNextDataFromApi() {
        if (offset != 0 && canScroll)
            loadMessages();
    }

    /**
     * On 200 the page is appended and offset moves by limit. For example, with limit 20 a page of
     * 7 adds 7, moves offset by 20 and ends paging.
     */
    private void loadMessages() {
        Cache.api.getMessages(ticketId, offset, limit).enqueue(new Callback<Messages>() {
            @Override
            public void onResponse(Call<Messages> call, Response<Messages> response) {
                if (response.code() == 200) {
                    messages.addAll(response.body().getMessages());
                    adapter.notifyDataSetChanged();
                    offset += limit;
                    if (response.body().getMessages().size() < limit)
                        canScroll = false;
                }
            }

            @Override
            public void onFailure(Call<Messages> call, Throwable t) {
                // A failed load only hides the progress layout, and offset stays as it was. If the
                // first page fails, offset remains 0 until a message arrives, so
                // loadNextDataFromApi stays idle.
                Utility.hideProgressLayout(getContext());
            }
        });
    }

    private void sendMessage(final String body, final EditText messageEditText) {
        // The message is shown only after a 200 answer carrying its new id. That id lets
        // addNewMessage drop a later socket copy of the same message.
        Cache.api.addMessage(ticketId, body).enqueue(new Callback<MessageCreate>() {
            @Override
            public void onResponse(Call<MessageCreate> call, Response<MessageCreate> response) {
                if (response.code() == 200) {
                    // The text is cleared only on success, so after a failed send it stays in the
                    // box.
                    messageEditText.setText("");
                    // The shown message is built locally: the stored user id as sender, the
                    // ticket's receiver id, epoch seconds from the clock (1234567 ms gives 1234),
                    // the body and status "unread".
                    addNewMessage(new Message(SharedPreferenceHelper.getSharedPreferenceString("user_id", null),
                            currentTicket.getReceiverid(),
                            response.body().getMessageid(),
                            System.currentTimeMillis() / 1000,
                            body,
                            "unread"));
                }
            }

            @Override
            public void onFailure(Call<MessageCreate> call, Throwable t) {
                Utility.hideProgressLayout(getContext());
                new ErrorDialog().showDialog(getActivity(), R.string.check_internet);
            }
        });
    }

    /**
     * Puts a sent or live message at the bottom. A message already shown (the socket may echo one
     * just sent) is dropped. The offset moves by one, so the next older page starts where it did.
     */
    private void addNewMessage(Message message) {
        // A linear scan over every held message, matching by message id.
        for (Message shown : messages)
            if (shown.getMessageid() == message.getMessageid())
                return;
        messages.add(0, message);
        offset++;
        adapter.notifyDataSetChanged();
        // Position 0 is the bottom of the reversed list, where the new message now sits.
        messageRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the listener keeps later live messages from reaching this view's list. It
        // relies on currentTicket still being the one set in onCreateView.
        currentTicket.setOnNewMessage(null);
        currentTicket = null;
        ticketId = -1;
    }
}
