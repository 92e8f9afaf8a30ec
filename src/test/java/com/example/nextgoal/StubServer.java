/*
 * start launches the server process once and records its port and feed file in system properties.
 * Every call to start points the HTTP proxy at that server again. feed rewrites the file, which
 * the server reads on each request, so a test can change the answer between fetches. match builds
 * one MATCH element, and waitUntil drives the main looper while background requests complete.
 */
package com.example.nextgoal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs stubs/ScoresServer.java once for the whole test JVM, as the README starts it, and points
 * the JVM's HTTP proxy at it so that GoalFetcher's own URL reaches it.
 */
final class StubServer {
    static final String LOGIN = "fan";
    static final String PASSWORD = "goal";
    /** Another password of LOGIN's, with characters that a form body must encode. */
    static final String FORM_PASSWORD = "1+1 = 2 & more";

    static void start() throws Exception {
        // A system property is JVM-wide, so it marks the server as started for every test class.
        if (System.getProperty("stub.port") == null) {
            Path feed = Files.createTempFile("feed", ".xml");
            int port;
            // Binding port 0 finds a free port. The socket is then closed so the child process can
            // bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/ScoresServer.java", "" + port, feed.toString(), LOGIN + ":" + PASSWORD,
                    LOGIN + ":" + FORM_PASSWORD)
                    .redirectErrorStream(true).start();
            // The shutdown hook ends the child process when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Blocks until the server prints its start line, so no request is sent before it
            // listens.
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            System.setProperty("stub.port", "" + port);
            System.setProperty("stub.feed", feed.toString());
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Set on every call because a test may point the proxy elsewhere, as SignInTest does.
        System.setProperty("http.proxyPort", System.getProperty("stub.port"));
    }

    /** The intent with which sign-in opens the match list for the stub's pair. */
    static Intent matchList() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.nextgoal.login", LOGIN).putExtra("com.nextgoal.password", PASSWORD);
    }

    /** Writes the feed that the server answers from the next request on. */
    static void feed(String... matches) throws Exception {
        Files.writeString(Path.of(System.getProperty("stub.feed")),
                "<MATCHES>" + String.join("", matches) + "</MATCHES>");
    }

    static String match(String id, String score, String power, String betfair, String league) {
        // Values derive from the id: id 3 gives MINUTA "53", HOME "Home3" and AWAY "Away3". HT is
        // always "0:0".
        return "<MATCH ID=\"" + id + "\" MINUTA=\"5" + id + "\" HOME=\"Home" + id + "\" AWAY=\"Away"
                + id + "\" SCORE=\"" + score + "\" HT=\"0:0\" POWER=\"" + power + "\" BETFAIR=\""
                + betfair + "\" LEAGUE=\"" + league + "\"/>";
    }

    /** Runs the main looper until the background work has handed its result to it. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Waits at most 500 rounds of 20 ms, about 10 s. Each round runs what background work has
        // posted to the main looper. The assertion then fails if the condition still does not
        // hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
