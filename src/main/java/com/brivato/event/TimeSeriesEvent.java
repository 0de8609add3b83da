package com.brivato.event;

/**
 * An {@code IndexedEvent} that has a time, so that its history can be asked for from a time on.
 *
 * @param <T> the type of the event symbol
 */
public interface TimeSeriesEvent<T> extends IndexedEvent<T> {

    /**
     * Returns the time of this event in milliseconds since the epoch.
     *
     * @return the time of this event
     */
    long getTime();

}
