package com.brivato.api;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The feed: one connection to the market-data server at the {@code host:port} that the system
 * property {@code brivato.address} names. Subscriptions are attached to it, and it hands each of
 * them the events that the server sends for it.
 */
public final class BrivaTo {

    private static BrivaTo instance;

    private final Socket socket;
    private final ObjectOutputStream out;
    private final Map<Integer, BrivaToSubscription<?>> subscriptions = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();

    private BrivaTo(String address) {
        // The port is what follows the last colon, so a host that itself holds colons stays whole.
        // Without any colon, substring throws StringIndexOutOfBoundsException rather than
        // UncheckedIOException.
        int colon = address.lastIndexOf(':');
        try {
            socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            out = new ObjectOutputStream(socket.getOutputStream());
            // The ObjectOutputStream constructor only buffers the stream header. Flushing sends it
            // now, because the server's ObjectInputStream blocks until it reads that header.
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot connect to " + address, e);
        }
        // A daemon, so that the program can end while the connection is still open.
        Thread reader = new Thread(this::readEvents, "BrivaTo-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Returns the one feed of this process, connecting it on the first call.
     *
     * @return the feed
     */
    public static synchronized BrivaTo getInstance() {
        if (instance == null) {
            instance = new BrivaTo(Objects.requireNonNull(System.getProperty("brivato.address"),
                "Set the system property brivato.address to the host:port of the market-data server"));
        }
        return instance;
    }

    int attach(BrivaToSubscription<?> subscription) {
        // Ids start at 1 and are never reused, so a late message for a detached id finds nothing
        // instead of a newer subscription.
        int id = lastId.incrementAndGet();
        subscriptions.put(id, subscription);
        return id;
    }

    void detach(int id) {
        subscriptions.remove(id);
    }

    /**
     * Tells the server the whole set of symbols that the subscription now wants; an empty set ends
     * it.
     */
    synchronized void send(int id, Class<?> eventType, Set<?> symbols) {
        // Synchronized so that the id, type and symbols of one message never interleave with
        // another thread's message.
        try {
            out.writeInt(id);
            out.writeObject(eventType);
            out.writeObject(symbols);
            // Forgets the objects written, so that a later message sends them again as they are then.
            out.reset();
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Each message from the server is the id of a subscription and a list of its events.
     */
    private void readEvents() {
        // Made on the reader thread because this constructor blocks until the server's stream
        // header arrives.
        try (ObjectInputStream in = new ObjectInputStream(socket.getInputStream())) {
            while (true) {
                // The id is read before the list, the same order in which the server writes them.
                BrivaToSubscription<?> subscription = subscriptions.get(in.readInt());
                List<?> events = (List<?>) in.readObject();
                // A subscription that was closed meanwhile gets nothing.
                if (subscription != null) {
                    subscription.deliver(events);
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            // Any read failure ends this thread for good. getInstance still returns this same
            // feed, which then delivers nothing more.
            System.err.println("BrivaTo: connection to the market-data server lost: " + e);
        }
    }

}
