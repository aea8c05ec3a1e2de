/*
 * Starts StubServer.java in a second JVM once per test run and queues each line it prints, so
 * tests can wait until a request has reached it. After start has seen the first line, a daemon
 * thread fills the shared queue. awaitLine and idleUntil poll against a 10 s deadline and run the
 * Robolectric main looper between checks, so results the app posts to the main thread get
 * delivered while a test waits.
 */
package com.gardevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the server stand-in (stubs/server) once for the test JVM, reads the lines it prints, and
 * lets the main looper run while the app's calls go out.
 */
public final class TestServer {

    private static final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private static Process process;

    public static synchronized void start() throws IOException {
        // Later calls from each test's setup return here, so one process serves the whole run.
        if (process != null) {
            return;
        }
        String dir = System.getProperty("server.dir");
        // Runs the source file directly with the java launcher and passes the folder as its
        // argument; stderr is merged so startup errors reach the reader too.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", dir + "/StubServer.java", dir)
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Blocks until the first line, so no test sends a request before the port is open.
        String first = reader.readLine();
        if (first == null || !first.startsWith("listening")) {
            throw new IllegalStateException("the server stand-in did not start: " + first);
        }
        Thread pump = new Thread(() -> {
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
        });
        pump.setDaemon(true);
        pump.start();
    }

    /** The next line the server prints that contains every part, waiting up to 10 s. */
    public static String awaitLine(String... parts) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Lines that lack a part are taken off the queue and dropped, so a later awaitLine never
        // sees them.
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            idleMainLooper();
            if (Arrays.stream(parts).allMatch(line::contains)) {
                return line;
            }
        }
        throw new AssertionError("the server printed no line with " + Arrays.toString(parts));
    }

    /** Runs the main looper until the condition holds, up to 10 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idleMainLooper();
        }
    }

    private static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
