/*
 * Relays one RecyclerView's scroll callbacks to any number of listeners. The constructor registers
 * one RecyclerView.OnScrollListener on the view, and each callback hands its arguments unchanged
 * to every listener in registration order.
 */
package com.nornenex.bookcity;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards the scroll events of one RecyclerView to every registered listener.
 */
public class RecyclerScrollHub {

    public static interface ScrollListener{
        public void onScrolled(RecyclerView recyclerView, int dx, int dy);
        public void onScrollStateChanged(RecyclerView recyclerView, int newState);
    }

    /**
     * Holds each listener once, kept in the order it was added.
     */
    private List<ScrollListener> listeners = new ArrayList<>();
    private RecyclerView recyclerView;

    /**
     * Registration happens here, so no separate start call is needed before events flow.
     */
    public RecyclerScrollHub(RecyclerView recyclerView){
        this.recyclerView = recyclerView;
        final RecyclerScrollHub hub = this;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState){
                for(ScrollListener listener:hub.listeners){
                    listener.onScrollStateChanged(recyclerView, newState);
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                for(ScrollListener listener:hub.listeners){
                    listener.onScrolled(recyclerView, dx, dy);
                }
            }
        });
    }
    public void addListener(ScrollListener listener){
        // Adding the same listener again leaves the list unchanged.
        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }
}
