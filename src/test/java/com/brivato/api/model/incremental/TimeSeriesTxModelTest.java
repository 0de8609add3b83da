/*
 * Tests TimeSeriesTxModel against the server that StandIn.feed() starts, rendering changes with
 * IndexedTxModelTest.describe.
 */
package com.brivato.api.model.incremental;

import com.brivato.api.StandIn;
import com.brivato.event.market.Order;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

public class TimeSeriesTxModelTest {

    @Test
    public void deliversHistoryFromTimeAndAgainAfterSetFromTime() throws Exception {
        BlockingQueue<String> changes = new LinkedBlockingQueue<>();
        try (TimeSeriesTxModel<Order> model = TimeSeriesTxModel.newBuilder(Order.class)
                .withFeed(StandIn.feed())
                .withListener(change -> changes.add(IndexedTxModelTest.describe(change)))
                .withSymbol("TS")
                .withFromTime(2000)
                .build()) {
            // With fromTime 2000 only orders 2 and 3 are expected.
            assertEquals("ntv [2, 3]", changes.poll(10, TimeUnit.SECONDS));
            // An earlier fromTime is expected to give the history again from then on, now
            // including order 1.
            model.setFromTime(1000);
            assertEquals("ntv [1, 2, 3]", changes.poll(10, TimeUnit.SECONDS));
        }
    }

}
