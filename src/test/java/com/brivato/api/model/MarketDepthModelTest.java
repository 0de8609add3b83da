/*
 * Tests MarketDepthModel against the market-data server process that StandIn.feed() starts. Each
 * test builds a model of the AGGREGATE_BID and AGGREGATE_ASK sources with a depth limit of 2. Its
 * listener turns every book into one line of bid and ask prices on a queue. The tests compare the
 * lines they poll with a timeout, and a null poll means that no listener call came in that time.
 */
package com.brivato.api.model;

import com.brivato.api.StandIn;
import com.brivato.event.market.Order;
import com.brivato.event.market.OrderSource;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MarketDepthModelTest {

    /**
     * Written on the thread that calls the listener and read on the test thread, so a blocking
     * queue lets the test wait for each book.
     */
    private final BlockingQueue<String> books = new LinkedBlockingQueue<>();

    private static List<Double> prices(List<Order> orders) {
        List<Double> prices = new ArrayList<>();
        for (Order order : orders) {
            prices.add(order.getPrice());
        }
        return prices;
    }

    /**
     * With periodMs 0 the model calls the listener directly on each change, so executor may be
     * null. A period above 0 needs an executor, because modelChanged schedules the notification on
     * it.
     */
    private MarketDepthModel<Order> model(String symbol, ScheduledExecutorService executor, long periodMs)
        throws Exception {
        return MarketDepthModel.newBuilder(Order.class)
            .withFeed(StandIn.feed())
            .withListener(book -> books.add("bids " + prices(book.getBuyOrders())
                + " asks " + prices(book.getSellOrders())))
            .withSources(OrderSource.AGGREGATE_BID, OrderSource.AGGREGATE_ASK)
            .withSymbol(symbol)
            .withDepthLimit(2)
            .withExecutor(executor)
            .withAggregationPeriod(periodMs, TimeUnit.MILLISECONDS)
            .build();
    }

    @Test
    public void givesBookSortedCutAndWithoutRemovedOrdersOncePerPeriod() throws Exception {
        // This one thread runs the aggregation timer, and withExecutor passes it to the
        // transaction model too. It is shut down in finally so that its thread does not outlive
        // the test.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try (MarketDepthModel<Order> model = model("BOOK", executor, 200)) {
            // Bid 12.0 was removed, and bid 9.0 is past the depth limit.
            assertEquals("bids [11.0, 10.0] asks [13.0, 14.0]", books.poll(10, TimeUnit.SECONDS));
            // The three changes of the period gave that one call.
            assertNull(books.poll(1, TimeUnit.SECONDS));
        } finally {
            executor.shutdown();
        }
    }

    @Test
    public void snapshotReplacesOnlyTheOrdersOfItsSource() throws Exception {
        // With no aggregation period every change gives a call: bid snapshot, ask snapshot, bid snapshot.
        try (MarketDepthModel<Order> model = model("BOOK2", null, 0)) {
            assertEquals("bids [10.0] asks []", books.poll(10, TimeUnit.SECONDS));
            assertEquals("bids [10.0] asks [13.0]", books.poll(10, TimeUnit.SECONDS));
            // The second bid snapshot cleared only the AGGREGATE_BID orders, so ask 13.0 from the
            // other source is still in the book.
            assertEquals("bids [9.0] asks [13.0]", books.poll(10, TimeUnit.SECONDS));
        }
    }

}
