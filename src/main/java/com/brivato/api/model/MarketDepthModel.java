package com.brivato.api.model;

import com.brivato.api.BrivaTo;
import com.brivato.api.model.incremental.IndexedTxModel;
import com.brivato.api.model.incremental.TxModelListener;
import com.brivato.event.IndexedEventSource;
import com.brivato.event.market.Order;
import com.brivato.event.market.OrderSource;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * {@code MarketDepthModel} keeps the order book of one symbol from an {@code IndexedTxModel}
 * and gives it to its listener, sorted and cut to a depth limit.
 *
 * @param <E> the order type
 */
public final class MarketDepthModel<E extends Order> implements AutoCloseable {

    /**
     * Orders by source, then by index. Accessed under the model's lock.
     */
    private final Map<IndexedEventSource, Map<Long, E>> orders = new HashMap<>();
    private final MarketDepthModelListener<E> listener;
    private final int depthLimit;
    private final long aggregationPeriodMillis;
    private final ScheduledExecutorService executor;
    private final IndexedTxModel<E> txModel;
    /**
     * Non-null while a notification is scheduled and has not started yet; guarded by this.
     */
    private ScheduledFuture<?> notification;

    private MarketDepthModel(Builder<E> builder) {
        listener = builder.listener;
        depthLimit = builder.depthLimit;
        aggregationPeriodMillis = builder.aggregationPeriodMillis;
        executor = builder.executor;
        // Built last, since its changes may come as soon as it subscribes.
        txModel = builder.txModelBuilder.withListener(this::modelChanged).build();
    }

    /**
     * Returns a new builder of {@code MarketDepthModel}.
     *
     * @param <E> the order type
     * @param eventType the order type
     * @return a new builder of {@code MarketDepthModel}
     */
    public static <E extends Order> Builder<E> newBuilder(Class<E> eventType) {
        return new Builder<>(eventType);
    }

    @Override
    public synchronized void close() {
        // close is synchronized, so no modelChanged runs between closing the model and cancelling.
        // cancel(false) does not interrupt a notification that has already started.
        txModel.close();
        if (notification != null) {
            notification.cancel(false);
        }
    }

    private synchronized void modelChanged(TxModelListener.Change<E> change) {
        // A source seen for the first time gets its own map. An emptied source keeps an empty map,
        // which adds nothing to the book.
        Map<Long, E> sourceOrders = orders.computeIfAbsent(change.source(), source -> new HashMap<>());
        // A snapshot replaces all orders of its source, and only of its source.
        if (change.isSnapshot()) {
            sourceOrders.clear();
        }
        for (E order : change.getEvents()) {
            // Size exactly 0 removes the order, and removing an index that is not there does
            // nothing.
            if (order.getSize() == 0) {
                sourceOrders.remove(order.getIndex());
            } else {
                // An order with a known index replaces the old one, so a new price or side moves
                // it in the book.
                sourceOrders.put(order.getIndex(), order);
            }
        }
        // With no aggregation period the listener runs at once, on the thread that reported the
        // change.
        if (aggregationPeriodMillis == 0) {
            notifyListener();
        } else if (notification == null) {
            // Later changes in this period are given with this notification.
            notification = executor.schedule(this::notifyListener, aggregationPeriodMillis,
                TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void notifyListener() {
        // Cleared first, so the next change schedules a new period. With 200 ms and changes at 0,
        // 50 and 120 ms, there is one call at about 200 ms; a change at 250 ms schedules the next
        // call at about 450 ms.
        notification = null;
        List<E> buyOrders = new ArrayList<>();
        List<E> sellOrders = new ArrayList<>();
        // The side of each order decides where it goes, not its source. Every side other than BUY,
        // null included, counts as a sell.
        for (Map<Long, E> sourceOrders : orders.values()) {
            for (E order : sourceOrders.values()) {
                (order.getSide() == Order.Side.BUY ? buyOrders : sellOrders).add(order);
            }
        }
        // List.sort is stable, but the maps are HashMaps, so orders at equal prices come in no
        // fixed order.
        Comparator<E> byPrice = Comparator.comparingDouble(Order::getPrice);
        buyOrders.sort(byPrice.reversed());
        sellOrders.sort(byPrice);
        listener.modelChanged(new MarketDepthModelListener.OrderBook<>(cut(buyOrders), cut(sellOrders)));
    }

    private List<E> cut(List<E> sideOrders) {
        // Keeps the first depthLimit orders. With a limit of 2, bids [11.0, 10.0, 9.0] give [11.0,
        // 10.0]. The sublist is a view of a list built for this book only.
        return depthLimit == 0 || sideOrders.size() <= depthLimit ? sideOrders
            : sideOrders.subList(0, depthLimit);
    }

    /**
     * {@code Builder} for {@code MarketDepthModel} instances.
     *
     * @param <E> the order type
     */
    public static final class Builder<E extends Order> {

        private final IndexedTxModel.Builder<E> txModelBuilder;
        private MarketDepthModelListener<E> listener;
        private int depthLimit;
        private long aggregationPeriodMillis;
        private ScheduledExecutorService executor;

        private Builder(Class<E> eventType) {
            txModelBuilder = IndexedTxModel.newBuilder(eventType);
        }

        /**
         * Specifies {@code BrivaTo}.
         *
         * @param feed the feed
         * @return this builder
         */
        public Builder<E> withFeed(BrivaTo feed) {
            txModelBuilder.withFeed(feed);
            return this;
        }

        /**
         * Specifies the listener of the order book.
         *
         * @param listener the listener
         * @return this builder
         */
        public Builder<E> withListener(MarketDepthModelListener<E> listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Specifies the sources of the orders.
         *
         * @param sources the sources
         * @return this builder
         */
        public Builder<E> withSources(OrderSource... sources) {
            txModelBuilder.withSources(sources);
            return this;
        }

        /**
         * Specifies the symbol of interest.
         *
         * @param symbol the symbol
         * @return this builder
         */
        public Builder<E> withSymbol(Object symbol) {
            txModelBuilder.withSymbol(symbol);
            return this;
        }

        /**
         * Specifies how many orders each side of the book keeps; 0, the default, keeps all.
         *
         * @param depthLimit the depth limit
         * @return this builder
         */
        public Builder<E> withDepthLimit(int depthLimit) {
            this.depthLimit = depthLimit;
            return this;
        }

        /**
         * Specifies the executor that the listener and the aggregation timer run on.
         *
         * @param executor the executor
         * @return this builder
         */
        public Builder<E> withExecutor(ScheduledExecutorService executor) {
            this.executor = executor;
            // The same executor also goes to the transaction model.
            txModelBuilder.withExecutor(executor);
            return this;
        }

        /**
         * Specifies the period whose changes give one listener call at its end; 0, the default,
         * calls the listener on each change. A period other than 0 needs {@code withExecutor}.
         *
         * @param period the period
         * @param unit the unit of the period
         * @return this builder
         */
        public Builder<E> withAggregationPeriod(long period, TimeUnit unit) {
            // toMillis truncates, so 500 microseconds gives 0, which means a listener call on each
            // change.
            this.aggregationPeriodMillis = unit.toMillis(period);
            return this;
        }

        /**
         * Creates and returns new {@code MarketDepthModel} with parameters of this builder.
         *
         * @return a {@code MarketDepthModel} instance with parameters of this builder
         */
        public MarketDepthModel<E> build() {
            return new MarketDepthModel<>(this);
        }

    }

}
