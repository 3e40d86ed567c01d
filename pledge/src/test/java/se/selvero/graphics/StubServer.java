/*
 * Starts the provisioning server program as a separate Java process, reads its output on a daemon
 * thread, and blocks until the process prints its address. The base URL parsed from that line
 * feeds configure. Every printed line is kept, so issuedKey can later find enrollment lines.
 */
package se.selvero.graphics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the provisioning server stand-in of stubs/ on a free port and keeps what it prints.
 */
public final class StubServer {

    private final Process process;
    /**
     * The reader thread adds lines while test threads read them, hence a copy-on-write list.
     */
    private final List<String> lines = new CopyOnWriteArrayList<String>();
    private volatile String baseUrl;

    public StubServer() throws Exception {
        File stubs = new File(System.getProperty("stubs.dir"));
        // The java launcher runs the .java file from source. Port 0 lets the system pick a free
        // port, and stderr is merged into the same stream.
        process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                new File(stubs, "ProvisioningServer.java").getPath(), "0",
                new File(stubs, "profiles.txt").getPath()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.startsWith("listening on ")) {
                        baseUrl = line.substring("listening on ".length());
                    }
                    lines.add(line);
                }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // The hook ends the child process if the tests exit without calling stop.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls every 100 ms for up to 30 seconds; on timeout the exception lists everything
        // printed so far.
        long end = System.currentTimeMillis() + 30000;
        while (baseUrl == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        if (baseUrl == null) {
            throw new IllegalStateException("stand-in did not start: " + lines);
        }
    }

    /** Points the program at this server through contents/pledge.config in the working folder. */
    public void configure() throws Exception {
        new File("contents").mkdirs();
        try (FileWriter out = new FileWriter("contents/pledge.config")) {
            out.write("PPSURL=" + baseUrl + "\nAutomaticProxy=TRUE\n");
        }
    }

    /** The key that the stand-in issued last for a user code. */
    public String issuedKey(String code) {
        String key = null;
        for (String line : lines) {
            if (line.startsWith("enrolled " + code + " ")) {
                // For the line enrolled HOTP1 HOTP HOTP:AB:0:6, the first space after the prefix
                // ends the key type, leaving HOTP:AB:0:6. Later lines override earlier ones, and
                // the result is null when no line matches.
                key = line.substring(line.indexOf(' ', ("enrolled " + code + " ").length()) + 1);
            }
        }
        return key;
    }

    public void stop() {
        process.destroy();
    }
}
