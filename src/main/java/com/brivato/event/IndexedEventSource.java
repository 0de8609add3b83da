package com.brivato.event;

import java.io.Serializable;

/**
 * The source of {@code IndexedEvent}s. Sources are equal when their ids are equal.
 */
public class IndexedEventSource implements Serializable {

    /**
     * The id alone decides equality and the hash; the name is only for display.
     */
    private final int id;
    private final String name;

    /**
     * Constructs a source.
     *
     * @param id the id
     * @param name the name
     */
    public IndexedEventSource(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Returns the id of this source.
     *
     * @return the id of this source
     */
    public final int id() {
        return id;
    }

    /**
     * Returns the name of this source.
     *
     * @return the name of this source
     */
    public final String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Names are ignored, and a subclass counts too. An OrderSource with id 1 equals any
        // IndexedEventSource with id 1.
        return o instanceof IndexedEventSource && id == ((IndexedEventSource) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        // Only the name is printed, for example "ntv" in the changes that the tests describe.
        return name;
    }

}
