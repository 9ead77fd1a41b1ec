/*
 * Covers the ticket list and a ticket's chat against the stub server, starting from the options
 * tab of a logged-in device. setUp keeps the server's first ticket as ticket, a JSON object taken
 * from the server state, and later checks read it after the server has changed it. openTickets and
 * openChat bring the app to the list or the chat and wait until the data is shown, while send and
 * newTicket fill and submit the forms. Results are checked in the shown views, the request log and
 * the server's tickets array.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.app.Dialog;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ir.ralvitra.ontime.Host;
import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.ui.LaunchActivity;
import stubs.server.TrackerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The tickets and the chat of a ticket. */
@RunWith(RobolectricTestRunner.class)
public class TicketFragmentTest {
    /**
     * Set by openTickets, so each test opens the tickets before using it.
     */
    private LaunchActivity launch;
    private TrackerServer server;
    private JsonObject ticket;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        server = Host.server();
        // The first ticket in the server state; its subject finds it in the list and its messages
        // array is compared with the chat.
        ticket = server.state().getAsJsonArray("tickets").get(0).getAsJsonObject();
    }

    @Test
    public void aTicketsChatShowsItsMessagesAndSendsOne() throws Exception {
        openChat();
        // Every stored message body has to be shown in the chat.
        for (JsonElement message : ticket.getAsJsonArray("messages"))
            assertTrue(Host.texts(launch.findViewById(R.id.messages_rv)).contains(message.getAsJsonObject().get("body").getAsString()));

        send("پیام تازه");
        Host.waitFor(() -> Host.find(launch.findViewById(R.id.messages_rv), "پیام تازه") != null);
        // The same ticket object now ends with the sent message, so the server appended it to this
        // ticket's own messages array.
        assertEquals("پیام تازه", last(ticket.getAsJsonArray("messages")).get("body").getAsString());
        // The input box is cleared after sending.
        assertEquals("", ((EditText) launch.findViewById(R.id.message_edt)).getText().toString());
    }

    @Test
    public void anEmptyMessageSendsNothing() throws Exception {
        openChat();
        // Counts the requests so far; only later ones are searched for addmessage.
        int requests = server.requests().size();
        // Text made only of spaces counts as empty.
        send("  ");
        Host.waitFor(() -> true);
        assertFalse(server.requests().subList(requests, server.requests().size()).stream().anyMatch(r -> r.contains("tickets/addmessage")));
    }

    @Test
    public void aLiveMessageOfTheTicketAppearsAtOnce() throws Exception {
        openChat();
        // Pushes a lastmessage event for the open ticket with messageid 900, stamped with the
        // current time in seconds, that is milliseconds divided by 1000.
        server.push("{\"lastmessage\":[{\"messageid\":900,\"ticketid\":" + ticket.get("ticketid") + ",\"senderid\":\"00001admin\","
                + "\"receiverid\":\"0000198 9121234567\",\"time\":" + System.currentTimeMillis() / 1000 + ",\"body\":\"پاسخ پشتیبانی\",\"status\":\"unread\"}]}");
        // The body must appear with no user action, from the push alone.
        Host.waitFor(() -> Host.find(launch.findViewById(R.id.messages_rv), "پاسخ پشتیبانی") != null);
    }

    @Test
    public void aNewTicketIsCreatedAndOpensItsChat() throws Exception {
        openTickets();
        Dialog dialog = newTicket("شارژ سیم‌کارت", "سیم‌کارت دستگاه شارژ ندارد.");
        // The dialog closes as soon as the ticket is submitted.
        assertFalse(dialog.isShowing());
        Host.waitFor(() -> Host.shown(launch) instanceof ChatFragment
                && Host.find(launch.findViewById(R.id.messages_rv), "سیم‌کارت دستگاه شارژ ندارد.") != null);
        // The new ticket is the last in the server's array, stored with the given subject and type
        // support.
        JsonObject created = last(server.state().getAsJsonArray("tickets"));
        assertEquals("شارژ سیم‌کارت", created.get("subject").getAsString());
        assertEquals("support", created.get("type").getAsString());
    }

    @Test
    public void aTicketWithoutSubjectIsRefused() throws Exception {
        openTickets();
        // Counts the tickets beforehand, so the check below shows that none was added.
        int tickets = server.state().getAsJsonArray("tickets").size();
        Dialog dialog = newTicket(" ", "متن");
        Host.waitFor(() -> true);
        // A subject of a single space keeps the dialog open and shows a toast.
        assertTrue(dialog.isShowing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(tickets, server.state().getAsJsonArray("tickets").size());
    }

    /** From the options tab to the ticket list. */
    private void openTickets() throws Exception {
        launch = Host.openOptionsTab(Host.loggedInTourSeen("860000000000011"));
        launch.findViewById(R.id.ticketFragment).performClick();
        // Waits until the list shows the setUp ticket's subject, so clicks by that subject can
        // find it.
        Host.waitFor(() -> Host.shown(launch) instanceof TicketFragment
                && Host.find(launch.findViewById(R.id.ticketList), ticket.get("subject").getAsString()) != null);
    }

    private void openChat() throws Exception {
        openTickets();
        Host.clickText(launch.findViewById(R.id.ticketList), ticket.get("subject").getAsString());
        // Waits until the chat shows the ticket's last stored message, a sign that the messages
        // have loaded.
        Host.waitFor(() -> Host.shown(launch) instanceof ChatFragment
                && Host.find(launch.findViewById(R.id.messages_rv), last(ticket.getAsJsonArray("messages")).get("body").getAsString()) != null);
    }

    /**
     * Types the text and presses send; it does not wait for the server.
     */
    private void send(String text) {
        ((EditText) launch.findViewById(R.id.message_edt)).setText(text);
        launch.findViewById(R.id.send_btn).performClick();
    }

    /**
     * Returns the dialog so tests can check whether it closed after submitting.
     */
    private Dialog newTicket(String subject, String body) {
        launch.findViewById(R.id.btn_create_ticket).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_subject)).setText(subject);
        ((EditText) dialog.findViewById(R.id.edit_body)).setText(body);
        dialog.findViewById(R.id.btn_dialog).performClick();
        return dialog;
    }

    /**
     * The last element as an object; the array must not be empty.
     */
    private static JsonObject last(JsonArray array) {
        return array.get(array.size() - 1).getAsJsonObject();
    }
}
