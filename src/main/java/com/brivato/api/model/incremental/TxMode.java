package com.brivato.api.model.incremental;

import java.util.EnumSet;

/**
 * Contains list of possible behavior of transactions' processing.
 *
 * @see IndexedTxModel
 * @see TimeSeriesTxModel
 */
public enum TxMode {
    /**
     * Represents a single-transaction processing mode:
     * listener will be notified on each transaction.
     */
    SINGLE_TX(EnumSet.noneOf(Feature.class)),
    /**
     * Represents a multiple-transaction processing mode:
     * listener will be notified on each batch of snapshot or transactions,
     * the size of a batch depends on executor processing speed.
     */
    MULTIPLE_TX(EnumSet.of(Feature.BATCH_PROCESSING));

    /**
     * Each constant fixes its feature set. isBatchProcessing is the only query on it.
     */
    private final EnumSet<Feature> features;

    TxMode(EnumSet<Feature> features) {
        this.features = features;
    }

    /**
     * True only for MULTIPLE_TX. SINGLE_TX has no features.
     */
    boolean isBatchProcessing() {
        return features.contains(Feature.BATCH_PROCESSING);
    }

    /**
     * Private, so the feature set can be chosen only by the constants above.
     */
    private enum Feature {
        BATCH_PROCESSING
    }

}
