// Stand-in for the market-data server that the feed connects to: the real server is a host that
// these machines lack. It serves the orders of one data file and nothing else.
// Run against the built classes: java -cp target/classes stubs/MarketDataServer.java PORT DATAFILE
// (port 0 takes a free port; the first line printed names the port).

import com.brivato.api.osub.IndexedEventSubscriptionSymbol;
import com.brivato.api.osub.TimeSeriesSubscriptionSymbol;
import com.brivato.event.IndexedEvent;
import com.brivato.event.market.Order;
import com.brivato.event.market.OrderSource;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MarketDataServer {

    public static void main(String[] args) throws Exception {
        List<Order> orders = readOrders(Path.of(args[1]));
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            System.out.println("Listening on port " + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, orders)).start();
            }
        }
    }

    /**
     * One order a line: symbol, source name, flags (names joined by | or 0), index, time, side,
     * price, size. Blank lines and lines starting with # are skipped.
     */
    static List<Order> readOrders(Path file) throws Exception {
        List<Order> orders = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.trim().split("\\s+");
            int flags = 0;
            for (String flag : f[2].split("\\|")) {
                flags |= flag.equals("0") ? 0 : IndexedEvent.class.getField(flag).getInt(null);
            }
            OrderSource source = (OrderSource) OrderSource.class.getField(f[1]).get(null);
            orders.add(new Order(f[0], source, flags, Long.parseLong(f[3]), Long.parseLong(f[4]),
                Order.Side.valueOf(f[5]), Double.parseDouble(f[6]), Double.parseDouble(f[7])));
        }
        return orders;
    }

    /**
     * Answers each subscription message (id, event type, symbols) with the orders, in file order,
     * that one of its symbols asks for.
     */
    static void serve(Socket socket, List<Order> orders) {
        try (socket; ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream())) {
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            while (true) {
                int id = in.readInt();
                in.readObject(); // the event type: orders are all there is
                Collection<?> symbols = (Collection<?>) in.readObject();
                ArrayList<Order> answer = new ArrayList<>();
                for (Order order : orders) {
                    if (symbols.stream().anyMatch(symbol -> asksFor(symbol, order))) {
                        answer.add(order);
                    }
                }
                if (!answer.isEmpty()) {
                    out.writeInt(id);
                    out.writeObject(answer);
                    out.reset();
                    out.flush();
                }
            }
        } catch (EOFException e) {
            // the feed has gone
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static boolean asksFor(Object symbol, Order order) {
        if (symbol instanceof IndexedEventSubscriptionSymbol s) {
            return s.symbol().equals(order.getEventSymbol()) && s.source().equals(order.getSource());
        }
        if (symbol instanceof TimeSeriesSubscriptionSymbol s) {
            return s.symbol().equals(order.getEventSymbol()) && order.getTime() >= s.fromTime();
        }
        return symbol.equals(order.getEventSymbol());
    }

}
