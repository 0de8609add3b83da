/*
 * Subscribes to indexed events through a BrivaToSubscription, groups them by event source into
 * transactions, and hands the completed ones to a TxModelListener. The constructor registers
 * processEvents as the subscription's listener, and each delivered list is routed to a per-source
 * SourceTx. A SourceTx holds events flagged pending, or events inside an unfinished snapshot, and
 * moves them to a processed list once a complete transaction arrives. In single-transaction mode
 * each completed transaction notifies at once. In batch mode only snapshots notify at once, and
 * the rest is flushed for all sources after the whole list.
 */
package com.brivato.api.model.incremental;

import com.brivato.api.BrivaTo;
import com.brivato.api.BrivaToSubscription;
import com.brivato.event.IndexedEvent;
import com.brivato.event.IndexedEventSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Common functionality for {@code IndexedTxModel} and {@code TimeSeriesTxModel}: subscription handling,
 * transaction processing and builder outline.
 *
 * @param <E> the {@code EventType} of this model,
 *        must be {@code IndexedEvent}
 */
abstract class AbstractTxModel<E extends IndexedEvent<?>> implements AutoCloseable {

    /**
     * Per-source state keyed by source id, created on first use; nothing here removes entries.
     */
    private final Map<Integer, SourceTx> sourceTx = new HashMap<>();

    private final TxMode mode;
    private final BrivaToSubscription<E> subscription;
    private final Object symbol;
    /**
     * Not final because close() sets it to null, and notifyListener then drops any further
     * changes.
     */
    private TxModelListener<E> listener;

    /**
     * Constructor for sub-classes.
     *
     */
    protected AbstractTxModel(Builder<E, ?> builder) {
        mode = builder.mode;
        // The executor and event listener are configured before attach, so the subscription is
        // complete when it joins the feed; symbols are set later by the subclass constructor
        // through setSymbols.
        subscription = new BrivaToSubscription<>(builder.eventType);
        subscription.setExecutor(builder.executor);
        subscription.addEventListener(this::processEvents);
        subscription.attach(builder.feed);
        symbol = builder.symbol;
        listener = builder.listener;
    }

    /**
     * Returns transaction processing mode that was specified during creation.
     *
     * @return transaction processing mode that was specified during creation
     */
    public TxMode getMode() {
        return mode;
    }

    @Override
    public void close() {
        // Clearing the listener first means a list still being processed finds null, skips
        // notification and still clears its processed events.
        listener = null;
        subscription.close();
    }

    /**
     * Consecutive events from one source reuse the same SourceTx, and the map is consulted only
     * when the source id changes. For sources A, A, B, A there are three lookups. The batch flush
     * runs once, after the whole list.
     */
    void processEvents(List<E> events) {
        SourceTx tx = null;
        for (E event : events) {
            int sourceId = event.getSource().id();
            if (tx == null || sourceId != tx.getSource().id()) {
                tx = getSourceTxForEvent(event);
            }
            tx.processEvent(event);
        }
        // In single mode each transaction was already delivered, so only batch mode has anything
        // left to flush here.
        onBatchReceived();
    }

    protected Object getUndecoratedSymbol() {
        return symbol;
    }

    protected void setSymbols(Object... symbols) {
        subscription.setSymbols(symbols);
    }

    protected void setSymbols(Collection<Object> symbols) {
        subscription.setSymbols(symbols);
    }

    private SourceTx getSourceTxForEvent(E event) {
        // The source object of the first event seen for an id is kept and reported in every later
        // Change for that id.
        return sourceTx.computeIfAbsent(event.getSource().id(), id -> new SourceTx(event.getSource()));
    }

    private void notifyListenerForAllSources() {
        for (SourceTx tx : sourceTx.values()) {
            tx.notifyListener();
        }
    }

    private void onBatchReceived() {
        if (mode.isBatchProcessing()) {
            notifyListenerForAllSources();
        }
    }

    /**
     * {@code Builder} for creation some of {@code TxModel}'s.
     */
    abstract static class Builder<E extends IndexedEvent<?>, T extends Builder<E, T>> {

        private final Class<E> eventType;

        /**
         * Batch processing is the default when withMode is never called.
         */
        private TxMode mode = TxMode.MULTIPLE_TX;
        private BrivaTo feed;
        private Object symbol;
        private TxModelListener<E> listener;
        private Executor executor;

        /**
         * Constructs {@code TxModel Builder}.
         *
         * @param eventType the eventType
         */
        public Builder(Class<E> eventType) {
            this.eventType = eventType;
        }

        /**
         * Specifies {@code TxMode}.
         *
         * @param mode the transaction processing mode
         * @return this builder
         */
        public T withMode(TxMode mode) {
            this.mode = mode;
            return getThis();
        }

        /**
         * Specifies {@code BrivaTo}.
         *
         * @param feed the feed
         * @return this builder
         */
        public T withFeed(BrivaTo feed) {
            this.feed = feed;
            return getThis();
        }

        /**
         * Specifies the symbol of interest.
         *
         * @param symbol the symbol
         * @return this builder
         */
        public T withSymbol(Object symbol) {
            this.symbol = symbol;
            return getThis();
        }

        /**
         * Specifies {@code ModelListener}
         *
         * @param listener the model listener
         * @return this builder
         */
        public T withListener(TxModelListener<E> listener) {
            this.listener = listener;
            return getThis();
        }

        /**
         * Specifies {@code Executor}.
         *
         * @param executor the executor
         * @return this builder
         */
        public T withExecutor(Executor executor) {
            this.executor = executor;
            return getThis();
        }

        /**
         * Lets the shared with* methods return the concrete builder type, so chained calls can
         * reach subclass methods such as withSources.
         */
        protected abstract T getThis();

    }

    /**
     * pendingEvents collects an unfinished transaction or snapshot, and processedEvents holds
     * completed events that are waiting for notification.
     */
    private class SourceTx {

        private final IndexedEventSource source;
        private final ArrayList<E> pendingEvents = new ArrayList<>();
        private final ArrayList<E> processedEvents = new ArrayList<>();
        private boolean isPartialSnapshot;
        private boolean isCompleteSnapshot;

        public SourceTx(IndexedEventSource source) {
            this.source = source;
        }

        public IndexedEventSource getSource() {
            return source;
        }

        public void processEvent(E event) {
            // A new snapshot begin discards pending events, including those of an earlier
            // unfinished snapshot, and restarts collection.
            if (isSnapshotBegin(event)) {
                isPartialSnapshot = true;
                isCompleteSnapshot = false;
                pendingEvents.clear();
            }
            // End or snip closes only a snapshot that is in progress. Because both checks run, an
            // event flagged both begin and end forms a complete one-event snapshot.
            if (isPartialSnapshot && isSnapshotEndOrSnip(event)) {
                isPartialSnapshot = false;
                isCompleteSnapshot = true;
            }
            // on partial snapshot all received events considered pending and don't notify on them
            if (isPending(event) || isPartialSnapshot) {
                pendingEvents.add(event);
                return;
            }
            // Example: e1 (BEGIN), e2, e3 (END, not pending). e1 and e2 go to pending. On e3 the
            // processed list is cleared, filled with e1, e2, e3, and the listener is notified with
            // isSnapshot true.
            boolean isSnapshot = isCompleteSnapshot;
            if (isCompleteSnapshot) {
                isCompleteSnapshot = false;
                // A complete snapshot replaces any processed events not yet delivered.
                processedEvents.clear();
            }
            if (!pendingEvents.isEmpty()) {
                processedEvents.addAll(pendingEvents);
                pendingEvents.clear();
                if (isSnapshot) {
                    // Releases capacity that grew while a possibly large snapshot was being
                    // collected.
                    pendingEvents.trimToSize();
                }
            }
            processedEvents.add(event);
            onTransactionReceived(isSnapshot);
        }

        public void notifyListener() {
            notifyListener(false);
        }

        public void notifyListener(boolean isSnapshot) {
            // Returns without touching the lists when there is nothing to report.
            if (processedEvents.isEmpty())
                return;
            // Read once into a local, so a concurrent close cannot null it between the check and
            // the call.
            TxModelListener<E> listener = AbstractTxModel.this.listener;
            try {
                if (listener == null)
                    return;
                // The Change wraps the processedEvents list itself, which the finally block
                // clears, so a listener must read the events inside modelChanged and not keep the
                // list.
                listener.modelChanged(new TxModelListener.Change<>(isSnapshot, source,
                    processedEvents));
            } finally {
                // Clears even when the listener is null or throws, so events are never delivered
                // twice.
                processedEvents.clear();
                if (isSnapshot) {
                    pendingEvents.trimToSize();
                }
            }
        }

        private void onTransactionReceived(boolean isSnapshot) {
            // In batch mode a snapshot is reported at once with isSnapshot true, while ordinary
            // transactions wait for onBatchReceived and are reported with isSnapshot false.
            if (mode.isBatchProcessing()) {
                if (isSnapshot) {
                    // notify on snapshot only
                    notifyListener(true);
                }
            } else {
                // notify on all transactions when mode is SINGLE_TX
                notifyListener(isSnapshot);
            }
        }

        private boolean isSnapshotBegin(E event) {
            // Each flag test masks one bit of getEventFlags, so an event can carry several flags
            // at once.
            return (event.getEventFlags() & IndexedEvent.SNAPSHOT_BEGIN) != 0;
        }

        private boolean isSnapshotEnd(E event) {
            return (event.getEventFlags() & IndexedEvent.SNAPSHOT_END) != 0;
        }

        private boolean isSnapshotSnip(E event) {
            return (event.getEventFlags() & IndexedEvent.SNAPSHOT_SNIP) != 0;
        }

        private boolean isSnapshotEndOrSnip(E event) {
            return isSnapshotEnd(event) || isSnapshotSnip(event);
        }

        private boolean isPending(E event) {
            return (event.getEventFlags() & IndexedEvent.TX_PENDING) != 0;
        }

    }

}
