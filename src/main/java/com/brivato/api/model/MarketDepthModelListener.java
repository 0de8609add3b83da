package com.brivato.api.model;

import com.brivato.event.market.Order;

import java.util.List;

/**
 * The listener interface for receiving the order book of a {@code MarketDepthModel}.
 *
 * @param <E> the order type
 */
@FunctionalInterface
public interface MarketDepthModelListener<E extends Order> {

    /**
     * Processes the changed order book.
     *
     * @param book the order book
     */
    void modelChanged(OrderBook<E> book);

    /**
     * The order book, each side cut to the model's depth limit.
     *
     * @param <E> the order type
     */
    class OrderBook<E extends Order> {

        /**
         * The lists are kept as given, not copied. The model builds new lists for each book, so a
         * book does not change after it is given.
         */
        private final List<E> buyOrders;
        private final List<E> sellOrders;

        /**
         * Package-private, so only the model creates books.
         */
        OrderBook(List<E> buyOrders, List<E> sellOrders) {
            this.buyOrders = buyOrders;
            this.sellOrders = sellOrders;
        }

        /**
         * Returns the buy orders, highest price first.
         *
         * @return the buy orders
         */
        public List<E> getBuyOrders() {
            // This is the book's own list, so a listener that changes it changes this book.
            return buyOrders;
        }

        /**
         * Returns the sell orders, lowest price first.
         *
         * @return the sell orders
         */
        public List<E> getSellOrders() {
            return sellOrders;
        }

    }

}
