/*
 * Builds a market depth model for one symbol from the BrivaTo feed with aggregated bid and ask
 * sources, and prints each book its listener receives to the console while the main thread sleeps.
 */
package com.brivato.api.sample;

import com.brivato.api.BrivaTo;
import com.brivato.api.model.MarketDepthModel;
import com.brivato.event.market.Order;
import com.brivato.event.market.OrderSource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ConsoleSample {

    /**
     * Static so that main can assign it, while the listener reads only its book argument.
     */
    static MarketDepthModel<Order> model;

    public static void main(String[] args) throws InterruptedException {
        final String symbol = "ETH/USD:GDAX";
        // Passed to withDepthLimit, with periodMs going to withAggregationPeriod as 5000
        // milliseconds.
        final int limit = 10;
        final int periodMs = 5000;

        // A single scheduler thread, handed to the model through withExecutor.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        model = MarketDepthModel.newBuilder(Order.class)
                .withFeed(BrivaTo.getInstance())
                .withListener(book -> {
                    // Bids are printed before asks, each under a header with its order count, such
                    // as "Bid[10]:", then one tab-indented line per order.
                    System.out.println("Bid[" + book.getBuyOrders().size() + "]:");
                    for (Order order : book.getBuyOrders()) {
                        System.out.println("\t" + order);
                    }
                    System.out.println("Ask[" + book.getSellOrders().size() + "]:");
                    for (Order order : book.getSellOrders()) {
                        System.out.println("\t" + order);
                    }
                })
                .withSources(OrderSource.AGGREGATE_BID, OrderSource.AGGREGATE_ASK)
                .withSymbol(symbol)
                .withDepthLimit(limit)
                .withExecutor(executor)
                .withAggregationPeriod(periodMs, TimeUnit.MILLISECONDS)
                .build();

        // Keep running so the listener keeps printing book updates
        Thread.sleep(Long.MAX_VALUE);
        model.close();
    }
}
