package com.brivato.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * A subscription to the events of one type for a set of symbols. It gets events once it is
 * attached to a feed, and hands them in lists to its listeners.
 *
 * @param <E> the event type
 */
public class BrivaToSubscription<E> implements AutoCloseable {

    private final Class<E> eventType;
    private final List<Consumer<List<E>>> listeners = new CopyOnWriteArrayList<>();
    private volatile Executor executor;
    /**
     * Starts empty, so attaching before any setSymbols sends an empty set.
     */
    private volatile Set<?> symbols = Collections.emptySet();
    private volatile BrivaTo feed;
    private volatile int id;
    private volatile boolean closed;
    /**
     * Events waiting for the executor, guarded by this. Null when no delivery is waiting.
     */
    private List<E> pendingEvents;

    /**
     * Constructs a subscription.
     *
     * @param eventType the event type
     */
    public BrivaToSubscription(Class<E> eventType) {
        this.eventType = eventType;
    }

    /**
     * Sets the executor that the listeners run on. Without one they run on the feed's thread.
     *
     * @param executor the executor
     */
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }

    /**
     * Adds a listener of the events.
     *
     * @param listener the listener
     */
    public void addEventListener(Consumer<List<E>> listener) {
        listeners.add(listener);
    }

    /**
     * Attaches this subscription to a feed, which subscribes to the symbols set so far.
     *
     * @param feed the feed
     */
    public void attach(BrivaTo feed) {
        // The feed is set before the id, and setSymbols sends only once the feed is set.
        this.feed = feed;
        id = feed.attach(this);
        feed.send(id, eventType, symbols);
    }

    /**
     * Replaces the symbols of this subscription.
     *
     * @param symbols the symbols
     */
    public void setSymbols(Object... symbols) {
        setSymbols(Arrays.asList(symbols));
    }

    /**
     * Replaces the symbols of this subscription.
     *
     * @param symbols the symbols
     */
    public void setSymbols(Collection<?> symbols) {
        // Copied, so later changes to the caller's collection are not sent, and duplicate symbols
        // collapse to one.
        this.symbols = new HashSet<>(symbols);
        if (feed != null) {
            feed.send(id, eventType, this.symbols);
        }
    }

    /**
     * Unsubscribes from all symbols and detaches from the feed. No event is delivered after this.
     */
    @Override
    public void close() {
        // Set first, so events still in flight before the unsubscribe and detach are dropped by
        // deliver and notifyListeners.
        closed = true;
        if (feed != null) {
            feed.send(id, eventType, Collections.emptySet());
            feed.detach(id);
        }
    }

    /**
     * Runs on the feed's thread. Events that come while a delivery is still waiting for the
     * executor join that delivery's list, so a slow executor gets larger lists.
     */
    @SuppressWarnings("unchecked")
    void deliver(List<?> events) {
        synchronized (this) {
            if (closed) {
                return;
            }
            // A delivery is already queued, so these events join its list and no new task is
            // submitted. Three batches of 2 events while the executor is busy reach the listeners
            // as one list of 6.
            if (pendingEvents != null) {
                pendingEvents.addAll((List<E>) events);
                return;
            }
            // Copied, so that later additions never change the list that the feed read.
            pendingEvents = new ArrayList<>((List<E>) events);
        }
        // Read once, so the null check and the call see the same executor even if setExecutor runs
        // meanwhile.
        Executor executor = this.executor;
        if (executor == null) {
            // The listeners run on the feed's reader thread here, so a slow listener delays every
            // subscription of the feed.
            notifyListeners();
        } else {
            executor.execute(this::notifyListeners);
        }
    }

    private void notifyListeners() {
        List<E> events;
        synchronized (this) {
            // Taking and clearing the list under the lock makes the next deliver start a new list
            // and submit a new task.
            events = pendingEvents;
            pendingEvents = null;
        }
        // Checked after the list is taken, so a task queued before close still runs but calls no
        // listener.
        if (closed) {
            return;
        }
        for (Consumer<List<E>> listener : listeners) {
            // Every listener gets the same list object.
            listener.accept(events);
        }
    }

}
