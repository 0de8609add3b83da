package com.brivato.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

/**
 * Starts the market-data stand-in from stubs/ once for all tests, on a free port and with the test
 * data, and points the feed at it.
 */
public final class StandIn {

    private static BrivaTo feed;

    public static synchronized BrivaTo feed() throws IOException {
        if (feed == null) {
            // Port 0 lets the system pick a free port, which the server prints on its first line.
            // Its error output goes to this console.
            Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", "target/classes", "stubs/MarketDataServer.java", "0", "src/test/resources/orders.txt")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Ends the server process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // The first line is "Listening on port N".
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            // Must be set before the first getInstance, which is the only call that reads this
            // property.
            System.setProperty("brivato.address", "localhost:" + line.substring(line.lastIndexOf(' ') + 1));
            // The feed is one per process, so every test shares this connection.
            feed = BrivaTo.getInstance();
        }
        return feed;
    }

}
