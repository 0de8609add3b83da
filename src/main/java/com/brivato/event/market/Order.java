package com.brivato.event.market;

import com.brivato.event.TimeSeriesEvent;

/**
 * An order in an order book: one price level of an aggregate book, or one order of an exchange.
 */
public class Order implements TimeSeriesEvent<String> {

    /**
     * The side of an order.
     */
    public enum Side {
        /** A bid. */
        BUY,
        /** An offer. */
        SELL
    }

    /**
     * All fields are final. A change to an order comes as a new Order with the same source and
     * index.
     */
    private final String eventSymbol;
    private final OrderSource source;
    private final int eventFlags;
    /**
     * Source and index together are the key under which MarketDepthModel keeps an order.
     */
    private final long index;
    private final long time;
    private final Side side;
    private final double price;
    private final double size;

    /**
     * Constructs an order.
     *
     * @param eventSymbol the symbol
     * @param source the source
     * @param eventFlags the flags, see {@code IndexedEvent}
     * @param index the index, unique within the source
     * @param time the time in milliseconds since the epoch
     * @param side the side
     * @param price the price
     * @param size the size, 0 when the order is removed
     */
    public Order(String eventSymbol, OrderSource source, int eventFlags, long index, long time,
                 Side side, double price, double size) {
        this.eventSymbol = eventSymbol;
        this.source = source;
        this.eventFlags = eventFlags;
        this.index = index;
        this.time = time;
        this.side = side;
        this.price = price;
        this.size = size;
    }

    @Override
    public String getEventSymbol() {
        return eventSymbol;
    }

    @Override
    public OrderSource getSource() {
        return source;
    }

    @Override
    public int getEventFlags() {
        return eventFlags;
    }

    /**
     * Returns the index of this order, unique within its source.
     *
     * @return the index of this order
     */
    public long getIndex() {
        return index;
    }

    @Override
    public long getTime() {
        return time;
    }

    /**
     * Returns the side of this order.
     *
     * @return the side of this order
     */
    public Side getSide() {
        return side;
    }

    /**
     * Returns the price of this order.
     *
     * @return the price of this order
     */
    public double getPrice() {
        return price;
    }

    /**
     * Returns the size of this order; 0 means that the order is removed.
     *
     * @return the size of this order
     */
    public double getSize() {
        return size;
    }

    @Override
    public String toString() {
        // Flags are printed in hex; SNAPSHOT_BEGIN together with SNAPSHOT_END prints as 0x6.
        return "Order{" + eventSymbol + ", source=" + source + ", eventFlags=0x"
            + Integer.toHexString(eventFlags) + ", index=" + index + ", time=" + time
            + ", side=" + side + ", price=" + price + ", size=" + size + "}";
    }

}
