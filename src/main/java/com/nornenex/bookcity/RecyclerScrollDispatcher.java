/*
 * Fans out one RecyclerView's scroll events to many listeners: the constructor attaches a single
 * RecyclerView.OnScrollListener, and its two callbacks loop over the registered listeners in the
 * order they were added. A listener gets only the events that arrive after it is registered.
 */
package com.nornenex.bookcity;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards the scroll events of one RecyclerView to every registered listener.
 */
public class RecyclerScrollDispatcher {

    public static interface ScrollListener{
        public void onScrolled(RecyclerView recyclerView, int dx, int dy);
        public void onScrollStateChanged(RecyclerView recyclerView, int newState);
    }

    /**
     * Insertion order is kept, and addListener keeps this list free of duplicates.
     */
    private List<ScrollListener> listeners = new ArrayList<>();
    private RecyclerView recyclerView;

    /**
     * Hooks into the view at once, so events are forwarded from construction onward.
     */
    public RecyclerScrollDispatcher(RecyclerView recyclerView){
        this.recyclerView = recyclerView;
        final RecyclerScrollDispatcher dispatcher = this;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState){
                for(ScrollListener listener:dispatcher.listeners){
                    listener.onScrollStateChanged(recyclerView, newState);
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                for(ScrollListener listener:dispatcher.listeners){
                    listener.onScrolled(recyclerView, dx, dy);
                }
            }
        });
    }
    public void addListener(ScrollListener listener){
        // The check uses equals, so a listener already present is skipped and is not called twice
        // per event.
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }
}
