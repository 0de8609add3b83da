package com.brivato.event.market;

import com.brivato.event.IndexedEventSource;

/**
 * The source of {@code Order}s.
 */
public final class OrderSource extends IndexedEventSource {

    /**
     * Bid side of the aggregate order book.
     */
    public static final OrderSource AGGREGATE_BID = new OrderSource(1, "AGGREGATE_BID");

    /**
     * Ask side of the aggregate order book.
     */
    public static final OrderSource AGGREGATE_ASK = new OrderSource(2, "AGGREGATE_ASK");

    /**
     * Orders of the ntv exchange book.
     */
    public static final OrderSource ntv = new OrderSource(3, "ntv");

    /**
     * Private, so only the three constants are made here. A deserialized source is a different
     * object, but it equals the constant with the same id.
     */
    private OrderSource(int id, String name) {
        super(id, name);
    }

}
