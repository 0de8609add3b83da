package com.brivato.api.model.incremental;

import com.brivato.event.IndexedEvent;
import com.brivato.event.IndexedEventSource;

import java.util.List;

/**
 * The listener interface for receiving change events.
 * When implementing {@code TxModelListener}, do not block the calling thread for long time,
 * to skip unnecessary updates of model's state.
 *
 * @param <E> the {@code EventType} of this {@code TxModel},
 *        must be {@code IndexedEvent} or {@code TimeSeriesEvent}
 */
@FunctionalInterface
public interface TxModelListener<E extends IndexedEvent<?>> {

    /**
     * Processes model {@code Change}.
     *
     * @param change with processed events
     */
    void modelChanged(Change<E> change);

    /**
     * Represents unprocessed change of {@code TxModel}'s state.
     */
    class Change<E extends IndexedEvent<?>> {

        private final boolean isSnapshot;
        private final IndexedEventSource source;
        /**
         * This is the model's internal buffer, and it is cleared after modelChanged returns.
         * Listeners that keep events must copy them.
         */
        private final List<E> events;

        /**
         * Package-private, so only the model creates changes.
         */
        Change(boolean isSnapshot, IndexedEventSource source,
               List<E> events) {
            this.isSnapshot = isSnapshot;
            this.source = source;
            this.events = events;
        }

        /**
         * Returns {@code true} if this {@code Change} is a snapshot,
         * and {@code false} if it is a set of transactions.
         *
         * @return {@code true} if this {@code Change} is a snapshot
         */
        public boolean isSnapshot() {
            return isSnapshot;
        }

        /**
         * Returns {@code IndexedEventSource} for this {@code Change}.
         *
         * @return {@code IndexedEventSource} for this {@code Change}
         */
        public IndexedEventSource source() {
            return source;
        }

        /**
         * Returns list of {@code IndexedEvent}s in order,
         * accordingly to how they are changed from the last received state of the model.
         *
         * @return list of events
         */
        public List<E> getEvents() {
            // The list is valid only during the modelChanged call that received it.
            return events;
        }

    }

}
