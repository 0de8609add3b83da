package com.brivato.api.osub;

import com.brivato.event.IndexedEventSource;

import java.io.Serializable;

/**
 * Subscribes to the events of one symbol from one source.
 *
 * @param symbol the symbol
 * @param source the source
 */
public record IndexedEventSubscriptionSymbol(Object symbol, IndexedEventSource source)
    implements Serializable {
}
