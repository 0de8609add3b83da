/*
 * Builds a batch-mode IndexedTxModel of orders for one symbol and one order source, prints every
 * change the listener receives under a separator line, and closes the model after five seconds.
 */
package com.brivato.api.sample;

import com.brivato.api.BrivaTo;
import com.brivato.api.model.incremental.IndexedTxModel;
import com.brivato.api.model.incremental.TxMode;
import com.brivato.event.market.Order;
import com.brivato.event.market.OrderSource;

public class ModelSample {

    public static void main(String[] args) throws InterruptedException {
        IndexedTxModel<Order> model = IndexedTxModel.newBuilder(Order.class)
            .withMode(TxMode.MULTIPLE_TX)
            .withFeed(BrivaTo.getInstance())
            .withListener(changes -> {
                System.out.println("------------------");
                for (Order order : changes.getEvents()) {
                    System.out.println(order);
                }
            })
            .withSources(OrderSource.ntv)
            .withSymbol("AAPL")
            .build();
        // Sleeping keeps main alive while changes arrive; close then detaches the subscription and
        // drops later notifications.
        Thread.sleep(5000);
        model.close();
    }
}
