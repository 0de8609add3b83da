/*
 * Tests IndexedTxModel on orders of the ntv source, read from the server that StandIn.feed()
 * starts. The listener renders every change with describe onto a queue, and next waits for the
 * following one. The tests cover both TxMode values, snapshot handling for the symbol SNAP,
 * subscribing again after setSources, and two models built from one builder. They also check that
 * closing a model stops a delivery that is already queued.
 */
package com.brivato.api.model.incremental;

import com.brivato.api.StandIn;
import com.brivato.event.market.Order;
import com.brivato.event.market.OrderSource;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class IndexedTxModelTest {

    /**
     * Package-level and static, so that TimeSeriesTxModelTest can render its changes the same way.
     */
    private final BlockingQueue<String> changes = new LinkedBlockingQueue<>();

    /**
     * A change as the listener sees it: snapshot or not, source, and the indices of its orders.
     */
    static String describe(TxModelListener.Change<Order> change) {
        List<Long> indices = new ArrayList<>();
        for (Order order : change.getEvents()) {
            indices.add(order.getIndex());
        }
        return (change.isSnapshot() ? "snapshot " : "") + change.source() + " " + indices;
    }

    /**
     * Returns null when no change comes within the given seconds.
     */
    String next(long seconds) throws InterruptedException {
        return changes.poll(seconds, TimeUnit.SECONDS);
    }

    /**
     * A null executor lets the listener run on the thread that delivers the change.
     */
    private IndexedTxModel<Order> model(TxMode mode, String symbol, Executor executor) throws Exception {
        return IndexedTxModel.newBuilder(Order.class)
            .withMode(mode)
            .withFeed(StandIn.feed())
            .withListener(change -> changes.add(describe(change)))
            .withSources(OrderSource.ntv)
            .withSymbol(symbol)
            .withExecutor(executor)
            .build();
    }

    @Test
    public void deliversSnapshotThenTransactionsAsModelSample() throws Exception {
        try (IndexedTxModel<Order> model = model(TxMode.MULTIPLE_TX, "AAPL", null)) {
            assertEquals("snapshot ntv [1, 2]", next(10));
            // Both transactions of the batch in one change; the last, still pending, is held back.
            assertEquals("ntv [3, 4, 5]", next(10));
        }
    }

    @Test
    public void singleTxDeliversEachTransactionOnceComplete() throws Exception {
        try (IndexedTxModel<Order> model = model(TxMode.SINGLE_TX, "AAPL", null)) {
            assertEquals("snapshot ntv [1, 2]", next(10));
            assertEquals("ntv [3]", next(10));
            // In SINGLE_TX the two complete transactions come as separate changes, and the pending
            // one after them gives nothing.
            assertEquals("ntv [4, 5]", next(10));
            assertNull(next(1));
        }
    }

    @Test
    public void newSnapshotBeginDiscardsHalfSnapshotAndSnipEndsIt() throws Exception {
        try (IndexedTxModel<Order> model = model(TxMode.MULTIPLE_TX, "SNAP", null)) {
            // Only orders 3 and 4 are expected in the snapshot, so orders of the unfinished
            // earlier snapshot must not reach the listener.
            assertEquals("snapshot ntv [3, 4]", next(10));
        }
    }

    @Test
    public void setSourcesSubscribesAgain() throws Exception {
        try (IndexedTxModel<Order> model = model(TxMode.MULTIPLE_TX, "AAPL", null)) {
            assertEquals("snapshot ntv [1, 2]", next(10));
            assertEquals("ntv [3, 4, 5]", next(10));
            model.setSources(OrderSource.AGGREGATE_BID);
            // After the sources change, a fresh snapshot of the new source is expected.
            assertEquals("snapshot AGGREGATE_BID [7]", next(10));
        }
    }

    @Test
    public void modelsFromOneBuilderKeepTheirOwnSources() throws Exception {
        IndexedTxModel.Builder<Order> builder = IndexedTxModel.newBuilder(Order.class)
            .withFeed(StandIn.feed())
            .withSources(OrderSource.ntv)
            .withSymbol("AAPL");
        // Changing the first model's sources must leave the second's as built, so models must not
        // share the builder's source set.
        try (IndexedTxModel<Order> first = builder.build(); IndexedTxModel<Order> second = builder.build()) {
            first.setSources(OrderSource.AGGREGATE_BID);
            assertEquals(Set.of(OrderSource.ntv), second.getSources());
        }
    }

    @Test
    public void closeStopsDelivery() throws Exception {
        // Each delivery is queued instead of run, so the test decides when it runs relative to
        // close.
        BlockingQueue<Runnable> deliveries = new LinkedBlockingQueue<>();
        IndexedTxModel<Order> model = model(TxMode.MULTIPLE_TX, "AAPL", deliveries::add);
        Runnable delivery = deliveries.poll(10, TimeUnit.SECONDS);
        model.close();
        // The delivery runs only after close, and the listener must see nothing.
        delivery.run();
        assertTrue(changes.isEmpty());
    }

}
