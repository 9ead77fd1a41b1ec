/*
 * Shows the default device's events as a paged, newest-first list and accepts live events pushed
 * in from elsewhere. onCreateView stamps the current time in seconds, builds the RecyclerView and
 * adapter around eventList, and loads the first page with getEventsLazy. An endless-scroll
 * listener calls loadNextDataFromApi for each further page, and offset and canScroll track paging.
 * The static instance is set while the view exists, so callers can reach addNewEvent, and is
 * cleared when the view is destroyed.
 */
package ir.ralvitra.ontime.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ralvitra.ontime.R;
import ir.ralvitra.ontime.core.Cache;
import ir.ralvitra.ontime.core.EndlessRecyclerViewScrollListener;
import ir.ralvitra.ontime.core.Utility;
import ir.ralvitra.ontime.core.model.Event;
import ir.ralvitra.ontime.ui.LaunchActivity;
import ir.ralvitra.ontime.ui.adapter.EventAdapter;
import ir.ralvitra.ontime.ui.component.MyToast;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroyView, so getInstance returns null whenever no
     * view is live.
     */
    private static EventFragment instance;
    private List<Event> eventList;
    private EventAdapter adapter;

    /**
     * This is the query time in seconds, fixed for the view's lifetime, so every page is requested
     * against the same moment.
     */
    private int timeStamp;
    private boolean canScroll = true;
    /**
     * offset grows by limit after each successful page: 0, then 50, then 100.
     */
    private int limit = 50, offset = 0;
    private EndlessRecyclerViewScrollListener scrollListener;

    public static EventFragment getInstance(){
        return instance;
    }

    /**
     * The method assumes the view has been created, since eventList and adapter are built in
     * onCreateView.
     */
    public void addNewEvent(final Event newEvent){
        int index = 0;
        // Insert keeping the list sorted by time (newest first), skipping duplicates
        for (index = 0; index < eventList.size(); index++) {
            // A matching event id ends the call early, with no insert and no toast.
            if (eventList.get(index).getEventid() == newEvent.getEventid())
                return;
            // The loop stops at the first older event. For list times 300, 200, 100 and a new time
            // of 250, index becomes 1. If no event is older, the new event is appended at the end.
            if (eventList.get(index).getTime() < newEvent.getTime())
                break;
        }

        eventList.add(index, newEvent);
        adapter.notifyDataSetChanged();
        // The toast text is a string resource looked up by the event type in lowercase.
        MyToast.makeText(getContext(), getResources().getIdentifier(newEvent.getType().toLowerCase(), "string", getContext().getPackageName()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.fragment_event, null);

        ImageButton back_btn = fragmentView.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getContext() instanceof LaunchActivity) {
                    ((LaunchActivity)getContext()).onBackPressed();
                }
            }
        });

        // This is seconds since the epoch, truncated to int.
        timeStamp = (int)(System.currentTimeMillis() / 1000);
        instance = this;

        // onCreateView runs on the UI thread, so this block executes immediately and eventList and
        // adapter exist before the method returns.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RecyclerView rv = fragmentView.findViewById(R.id.events);
                final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
                rv.setLayoutManager(layoutManager);

                eventList = new ArrayList<>();
                adapter = new EventAdapter(getContext(), eventList);
                rv.setAdapter(adapter);

                scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {
                    @Override
                    public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                        loadNextDataFromApi();
                    }
                };

                rv.addOnScrollListener(scrollListener);

                // The first page is requested with offset 0.
                Cache.api.getEventsLazy(Cache.getDefaultImei(), timeStamp, limit, offset).enqueue(new Callback<List<Event>>() {
                    @Override
                    public void onResponse(Call<List<Event>> call, Response<List<Event>> response) {
                        if (response.code() == 200) {
                            eventList.addAll(response.body());
                            adapter.notifyDataSetChanged();
                            // Once offset is non-zero, loadNextDataFromApi is allowed to fetch.
                            offset += limit;

                            // This first-page check uses the whole list size. For example, 30
                            // results against a limit of 50 stop any further paging.
                            if (eventList.size() < limit)
                                canScroll = false;
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Event>> call, Throwable t) {
                        Utility.hideProgressLayout(getContext());
                    }
                });
            }
        });

        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        instance = null;
    }

    /**
     * Later pages are appended after the existing events.
     */
    public void loadNextDataFromApi() {
        // offset 0 means the first page has not arrived yet, so scroll-triggered loads wait for
        // it. canScroll false means the last page has been seen.
        if (offset != 0 && canScroll) {
            Cache.api.getEventsLazy(Cache.getDefaultImei(), timeStamp, limit, offset).enqueue(new Callback<List<Event>>() {
                @Override
                public void onResponse(Call<List<Event>> call, Response<List<Event>> response) {
                    if (response.code() == 200) {
                        eventList.addAll(response.body());
                        offset += limit;
                        adapter.notifyDataSetChanged();

                        // A page shorter than limit ends paging. For example, with a limit of 50,
                        // a page of 12 sets canScroll false while offset still advances.
                        if (response.body().size() < limit)
                            canScroll = false;
                    }
                }

                @Override
                public void onFailure(Call<List<Event>> call, Throwable t) {
                    Utility.hideProgressLayout(getContext());
                }
            });
        }
    }
}
