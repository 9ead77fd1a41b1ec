/*
 * Shows the default device's command history as a paged list. onCreateView builds the list and
 * asks the server for a first page of up to limit commands, passing a timestamp taken when the
 * screen opened. Each successful page is appended to the shared commands list, the adapter is
 * redrawn and offset moves on by limit. An endless-scroll listener then calls loadNextDataFromApi
 * for later pages, which runs only after the first page has arrived and stops once a page comes
 * back short. CommandAdapter reads the same commands list to render each row, turning type, status
 * and attributes into localized text.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.EndlessRecyclerViewScrollListener;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Command;
import ir.ralvitra.ontime.ui.LaunchActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommandFragment extends Fragment {

    private CommandAdapter adapter;
    private List<Command> commands;
    /**
     * Seconds since the epoch, set once in onCreateView, so every page request for this screen
     * sends the same value.
     */
    private int timeStamp;
    /**
     * Page size sent with every request; offset is added to it after each successful page, giving
     * 0, 50, 100 and so on.
     */
    private int limit = 50;
    private int offset = 0;
    /**
     * Cleared once a page returns fewer than limit items. After that loadNextDataFromApi sends no
     * more requests.
     */
    private boolean canScroll = true;
    private RecyclerView commandRecyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_command, null);

        ImageButton backBtn = view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button acts only when the hosting context is LaunchActivity, and then
                // hands off to its back handling.
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity) getContext()).onBackPressed();
                }
            }
        });

        // Dividing milliseconds by 1000 with long division keeps whole seconds only, e.g. 5999 ms
        // becomes 5.
        timeStamp = (int) (System.currentTimeMillis() / 1000L);
        commandRecyclerView = view.findViewById(R.id.commands_rv);
        commands = new ArrayList<>();
        adapter = new CommandAdapter();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        commandRecyclerView.setLayoutManager(layoutManager);
        commandRecyclerView.setAdapter(adapter);

        // onLoadMore ignores page and totalItemsCount, because paging here is driven by the offset
        // field instead.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                loadNextDataFromApi();
            }
        };
        commandRecyclerView.addOnScrollListener(scrollListener);
        // First page, sent with offset 0.
        Call<List<Command>> call = Cache.api.getCommands(Cache.getDefaultImei(), timeStamp, limit, offset);
        call.enqueue(new Callback<List<Command>>() {
            @Override
            public void onResponse(Call<List<Command>> call, Response<List<Command>> response) {
                // Only code 200 counts as success. Any other code leaves the list, offset and
                // canScroll unchanged.
                if (response.code() == 200) {
                    commands.addAll(response.body());
                    adapter.notifyDataSetChanged();
                    offset += limit;
                    // After the first page the list size equals that page's size, e.g. 30 results
                    // with limit 50 clears canScroll and no further page is asked for.
                    if (commands.size() < limit)
                        canScroll = false;
                }
            }

            @Override
            public void onFailure(Call<List<Command>> call, Throwable t) {
                // On failure offset stays 0, so loadNextDataFromApi will never request a page for
                // this screen.
                Utility.hideProgressLayout(getContext());
            }
        });
        return view;
    }

    /**
     * Sends a request only when a first page has succeeded, so offset is not 0, and the last page
     * was full.
     */
    public void loadNextDataFromApi() {
        if (offset != 0 && canScroll) {
            Call<List<Command>> call = Cache.api.getCommands(Cache.getDefaultImei(), timeStamp, limit, offset);
            call.enqueue(new Callback<List<Command>>() {
                @Override
                public void onResponse(Call<List<Command>> call, Response<List<Command>> response) {
                    if (response.code() == 200) {
                        commands.addAll(response.body());
                        adapter.notifyDataSetChanged();
                        offset += limit;
                        // Uses this page's own size, since the whole list has already grown past
                        // limit by now.
                        if (response.body().size() < limit)
                            canScroll = false;
                    }
                }

                @Override
                public void onFailure(Call<List<Command>> call, Throwable t) {
                    Utility.hideProgressLayout(getContext());
                }
            });
        }
    }

    /**
     * Reads the fragment's commands list directly, so the list must be changed only alongside
     * notifyDataSetChanged for the rows to match it.
     */
    class CommandAdapter extends RecyclerView.Adapter<CommandAdapter.CommandViewHolder> {

        @Override
        public CommandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CommandViewHolder(getLayoutInflater(null).inflate(R.layout.item_command, null));
        }

        @Override
        public void onBindViewHolder(CommandViewHolder holder, int position) {
            try {
                // The type becomes a string resource name: lower case, with '-' replaced by '_',
                // e.g. "Set-Mode" looks up "set_mode". If no such resource exists, setText throws
                // and the catch shows the type as it came, with no suffix.
                holder.commandTextView.setText(getContext().getResources().getIdentifier(commands.get(position).getType().toLowerCase().replace("-","_").trim(), "string", getContext().getPackageName()));
                // Only "pending" and "expired" get a suffix after the resolved name. A null status
                // throws into the catch, which then shows the raw type.
                if (commands.get(position).getStatus().equals("pending"))
                    holder.commandTextView.setText(holder.commandTextView.getText().toString() + Utility.getTrans(R.string.not_executed));
                else if (commands.get(position).getStatus().equals("expired"))
                    holder.commandTextView.setText(holder.commandTextView.getText().toString() + Utility.getTrans(R.string.expired));
            } catch (Exception e){
                holder.commandTextView.setText(commands.get(position).getType());
            }
            holder.timeTextView.setText(Utility.formatDateTime(Utility.SHORT_DATETIME,commands.get(position).getTime()));
            String userid = Utility.removeInstance(commands.get(position).getUserid());
            holder.userTextView.setText(userid);
            // Matches the raw type exactly and case-sensitively, unlike the lowered resource
            // lookup above. Unknown types show the attributes as they came.
            switch (commands.get(position).getType()) {
                case "setmaxspeed":
                    holder.attrTextView.setText(commands.get(position).getAttributes() + Utility.getTrans(R.string.kmh));
                    break;
                case "setminvoltage":
                    // The value is divided by 1000 and shown in volts, e.g. "12500" shows as 12.5
                    // followed by the volt text.
                    holder.attrTextView.setText(Double.parseDouble(commands.get(position).getAttributes()) / 1000.0 + Utility.getTrans(R.string.volt));
                    break;
                case "setgeofenceradius":
                    // The radius is truncated to whole metres. Below 1000 it shows in metres, e.g.
                    // 750; from 1000 up it shows in kilometres, e.g. 2500 shows as 2.5.
                    int radius = (int) Double.parseDouble(commands.get(position).getAttributes());
                    if (radius < 1000)
                        holder.attrTextView.setText(radius + Utility.getTrans(R.string.meter));
                    else
                        holder.attrTextView.setText(radius/ 1000.0 + Utility.getTrans(R.string.kilometer));
                    break;
                case "setminperiod":
                case "setdatasendmode":
                    String attr = commands.get(position).getAttributes();
                    // "max" shows the momentary text and "med" the optimum text. Any other value
                    // shows a fixed literal.
                    holder.attrTextView.setText(attr.equals("max") ? Utility.getTrans(R.string.momentary) : attr.equals("med") ? Utility.getTrans(R.string.optimum) : "اقتصادی");
                    break;
                case "setgeofence":
                case "setautogeofence":
                    // Only "1" shows as enabled. Every other value shows as disabled.
                    holder.attrTextView.setText(commands.get(position).getAttributes().equals("1") ? Utility.getTrans(R.string.enable) : Utility.getTrans(R.string.disable));
                    break;
                default:
                    holder.attrTextView.setText(commands.get(position).getAttributes());
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return commands.size();
        }

        /**
         * Holds one row's four text views, looked up once when the row is created and reused on
         * each bind.
         */
        public class CommandViewHolder extends RecyclerView.ViewHolder {
            public View layout;
            public TextView commandTextView, attrTextView, timeTextView , userTextView;

            public CommandViewHolder(View view) {
                super(view);
                layout = view;
                commandTextView = view.findViewById(R.id.command_txt);
                attrTextView = view.findViewById(R.id.attr_txt);
                timeTextView = view.findViewById(R.id.time_txt);
                userTextView = view.findViewById(R.id.userid_txt);
            }
        }
    }
}
