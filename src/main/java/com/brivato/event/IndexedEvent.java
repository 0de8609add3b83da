package com.brivato.event;

import java.io.Serializable;

/**
 * An event that is one of many, told apart by its source and index. Its flags mark the
 * transactions and snapshots that it belongs to.
 *
 * @param <T> the type of the event symbol
 */
public interface IndexedEvent<T> extends Serializable {

    /**
     * The transaction goes on: this event is held until an event without this flag ends it.
     */
    int TX_PENDING = 0x01;

    /**
     * The first event of a snapshot.
     */
    int SNAPSHOT_BEGIN = 0x02;

    /**
     * The last event of a snapshot.
     */
    int SNAPSHOT_END = 0x04;

    /**
     * The last event of a snapshot that was cut short.
     */
    int SNAPSHOT_SNIP = 0x08;

    /**
     * Returns the symbol of this event.
     *
     * @return the symbol of this event
     */
    T getEventSymbol();

    /**
     * Returns the source of this event.
     *
     * @return the source of this event
     */
    IndexedEventSource getSource();

    /**
     * Returns the flags of this event, a combination of {@code TX_PENDING}, {@code SNAPSHOT_BEGIN},
     * {@code SNAPSHOT_END} and {@code SNAPSHOT_SNIP}.
     *
     * @return the flags of this event
     */
    int getEventFlags();

}
