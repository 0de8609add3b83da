package com.brivato.api.model.incremental;

import com.brivato.api.osub.IndexedEventSubscriptionSymbol;
import com.brivato.event.IndexedEvent;
import com.brivato.event.IndexedEventSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@code IndexedTxModel} class is model is dealing with {@code IndexedEvent}.
 *
 * @param <E> the {@code EventType} of this {@code IndexedTxModel},
 *        must be {@code IndexedEvent}
 */
public final class IndexedTxModel<E extends IndexedEvent<?>> extends AbstractTxModel<E> {

    /**
     * A copy of the builder's set, so models built from one builder do not share it. setSources
     * changes it in place.
     */
    private final Set<IndexedEventSource> sources;

    private IndexedTxModel(IndexedTxModel.Builder<E> builder) {
        super(builder);
        sources = new HashSet<>(builder.sources);
        setSymbol(getUndecoratedSymbol(), sources);
    }

    /**
     * Returns a new builder of {@code IndexedTxModel}.
     *
     * @param <E> the {@code EventType} of this {@code IndexedTxModel},
     *        must be {@code IndexedEvent},
     * @param eventType the eventType
     * @return a new builder of {@code IndexedTxModel}.
     */
    public static <E extends IndexedEvent<?>> IndexedTxModel.Builder<E> newBuilder(Class<E> eventType) {
        return new IndexedTxModel.Builder<>(eventType);
    }

    /**
     * Returns set of sources.
     *
     * @return set of sources
     */
    public synchronized Set<IndexedEventSource> getSources() {
        // Returns a copy, so callers cannot change the model's sources.
        return new HashSet<>(sources);
    }

    /**
     * Changes IndexedEventSources to subscribe to.
     *
     * @param sources the set of sources to replace
     */
    public void setSources(IndexedEventSource... sources) {
        // Duplicate sources collapse into one entry.
        setSources(new HashSet<>(Arrays.asList(sources)));
    }

    /**
     * Changes IndexedEventSources to subscribe to.
     *
     * @param sources the set of sources to replace
     */
    public synchronized void setSources(Set<? extends IndexedEventSource> sources) {
        // An equal set leaves the current subscription untouched.
        if (this.sources.equals(sources))
            return;
        this.sources.clear();
        this.sources.addAll(sources);
        // The new subscription symbols replace all previous ones.
        setSymbol(getUndecoratedSymbol(), sources);
    }

    private void setSymbol(Object symbol, Set<? extends IndexedEventSource> sources) {
        // No sources means a plain symbol subscription with no source restriction. Otherwise there
        // is one symbol per source, so two sources give two subscription symbols.
        if (sources.isEmpty()) {
            setSymbols(symbol);
        } else {
            List<Object> symbols = new ArrayList<>();
            for (IndexedEventSource source : sources) {
                symbols.add(new IndexedEventSubscriptionSymbol(symbol, source));
            }
            setSymbols(symbols);
        }
    }

    /**
     * {@code Builder} for {@code IndexedTxModel} instances.
     * @param <E> the {@code EventType} of this {@code IndexedTxModel},
     *        must be {@code IndexedEvent}
     */
    public final static class Builder<E extends IndexedEvent<?>>
        extends AbstractTxModel.Builder<E, IndexedTxModel.Builder<E>> {

        /**
         * Defaults to empty, which subscribes to the plain symbol.
         */
        private Set<IndexedEventSource> sources = new HashSet<>();

        /**
         * Constructs {@code TxModel Builder}.
         *
         * @param eventType the eventType
         */
        public Builder(Class<E> eventType) {
            super(eventType);
        }

        /**
         * Sets the sources.
         *
         * @param sources the sources set
         * @return this builder
         */
        public IndexedTxModel.Builder<E> withSources(IndexedEventSource... sources) {
            // Replaces any earlier sources rather than adding to them.
            this.sources = new HashSet<>(Arrays.asList(sources));
            return this;
        }

        /**
         * Sets the sources.
         *
         * @param sources the sources set
         * @return this builder
         */
        public IndexedTxModel.Builder<E> withSources(Collection<? extends IndexedEventSource> sources) {
            // Copies the collection, so later changes by the caller do not affect this builder.
            this.sources = new HashSet<>(sources);
            return this;
        }

        /**
         * Creates and returns new {@code TxModel} with parameters of this builder.
         *
         * @return a {@code TxModel} instance with parameters of this builder
         */
        public IndexedTxModel<E> build() {
            return new IndexedTxModel<>(this);
        }

        @Override
        protected IndexedTxModel.Builder<E> getThis() {
            return this;
        }
    }

}
