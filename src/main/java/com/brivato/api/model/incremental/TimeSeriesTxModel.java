package com.brivato.api.model.incremental;

import com.brivato.api.osub.TimeSeriesSubscriptionSymbol;
import com.brivato.event.TimeSeriesEvent;

/**
 * {@code TimeSeries TxModel} is model is dealing with {@code TimeSeriesEvent}.
 *
 * @param <E> the {@code EventType} of this {@code TimeSeriesTxModel},
 *        must be {@code TimeSeriesEvent}
 */
public final class TimeSeriesTxModel<E extends TimeSeriesEvent<?>> extends AbstractTxModel<E> {

    /**
     * Read and written only under the model's lock, through the synchronized accessors.
     */
    private long fromTime;

    private TimeSeriesTxModel(TimeSeriesTxModel.Builder<E> builder) {
        super(builder);
        fromTime = builder.fromTime;
        // fromTime is 0 when withFromTime was never called.
        setSymbol(getUndecoratedSymbol(), fromTime);
    }

    /**
     * Returns a new builder of {@code TimeSeriesTxModel}.
     *
     * @param <E> the {@code EventType} of this {@code TimeSeriesTxModel},
     *        must be {@code TimeSeriesEvent}
     * @param eventType the eventType
     * @return a new builder of {@code TimeSeriesTxModel}.
     */
    public static <E extends TimeSeriesEvent<?>> TimeSeriesTxModel.Builder<E> newBuilder(Class<E> eventType) {
        return new TimeSeriesTxModel.Builder<>(eventType);
    }

    /**
     * Returns fromTime of subscription.
     *
     * @return fromTime
     */
    public synchronized long getFromTime() {
        return fromTime;
    }

    /**
     * Changes fromTime of subscription.
     *
     * @param fromTime the time
     */
    public synchronized void setFromTime(long fromTime) {
        // The same time leaves the subscription as it is.
        if (this.fromTime == fromTime)
            return;
        this.fromTime = fromTime;
        setSymbol(getUndecoratedSymbol(), fromTime);
    }

    private void setSymbol(Object symbol, long fromTime) {
        // Replaces the whole symbol set with one time-series symbol, so history is requested again
        // from the new time.
        setSymbols(new TimeSeriesSubscriptionSymbol(symbol, fromTime));
    }

    /**
     * {@code Builder} for {@code TimeSeriesTxModel} instances.
     * @param <E> the {@code EventType} of this {@code TimeSeriesTxModel},
     *        must be {@code TimeSeriesEvent}
     */
    public final static class Builder<E extends TimeSeriesEvent<?>>
        extends AbstractTxModel.Builder<E, TimeSeriesTxModel.Builder<E>> {

        /**
         * Defaults to 0 when not specified.
         */
        private long fromTime;

        /**
         * Constructs {@code TxModel Builder}.
         *
         * @param eventType the eventType
         */
        public Builder(Class<E> eventType) {
            super(eventType);
        }

        /**
         * Specifies time series history subscription by time.
         *
         * @param fromTime from time
         * @return this builder
         */
        public TimeSeriesTxModel.Builder<E> withFromTime(long fromTime) {
            this.fromTime = fromTime;
            return this;
        }

        /**
         * Creates and returns new {@code TxModel} with parameters of this builder.
         *
         * @return a {@code TimeSeriesTxModel} instance with parameters of this builder
         */
        public TimeSeriesTxModel<E> build() {
            return new TimeSeriesTxModel<>(this);
        }

        @Override
        protected TimeSeriesTxModel.Builder<E> getThis() {
            return this;
        }
    }

}
