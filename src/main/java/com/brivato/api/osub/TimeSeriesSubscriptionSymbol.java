package com.brivato.api.osub;

import java.io.Serializable;

/**
 * Subscribes to the events of one symbol whose time is {@code fromTime} or later.
 *
 * @param symbol the symbol
 * @param fromTime the time in milliseconds since the epoch
 */
public record TimeSeriesSubscriptionSymbol(Object symbol, long fromTime) implements Serializable {
}
