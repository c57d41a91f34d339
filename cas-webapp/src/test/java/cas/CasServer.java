package cas;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The CAS server as the README starts it (target/cas.war under jetty-runner), in its own process on
 * a loopback port, its working folder (cas.log, mails) under target/it-PORT.
 */
public final class CasServer {

    /** The server with the shipped configuration, started once for all the tests. */
    public static final CasServer MAIN = new CasServer(Integer.getInteger("cas.it.port", 18080));

    public final int port;
    public final File dir;
    private final List<String> properties;
    private Process process;

    public CasServer(final int port, final String... properties) {
        this.port = port;
        // Made absolute because the child process runs inside this folder; the jar and war paths
        // below are made absolute for the same reason.
        this.dir = new File("target/it-" + port).getAbsoluteFile();
        this.properties = Arrays.asList(properties);
    }

    public String url(final String path) {
        return "http://localhost:" + this.port + "/cas" + path;
    }

    public File mails() {
        return new File(this.dir, "mails");
    }

    public synchronized CasServer start() throws Exception {
        if (this.process != null) {
            return this;
        }
        this.dir.mkdirs();
        // Deletes mails left by an earlier run so tests see only this run's mails; listFiles
        // returns null while the folder does not exist yet.
        final File[] oldMails = mails().listFiles();
        for (int i = 0; oldMails != null && i < oldMails.length; i++) {
            oldMails[i].delete();
        }
        // The --add-opens options open JDK packages to reflective access from classpath code;
        // socle.mail.dir points the server's mail output into mails().
        final List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "--add-opens", "java.base/java.lang.reflect=ALL-UNNAMED", "--add-opens", "java.base/java.text=ALL-UNNAMED",
                "--add-opens", "java.desktop/java.beans=ALL-UNNAMED", "-Dsocle.mail.dir=" + mails()));
        // The extra properties go before -jar, so they reach the JVM as options (such as -D
        // settings), not the web app as arguments.
        command.addAll(this.properties);
        command.addAll(Arrays.asList("-jar", new File("target/jetty-runner.jar").getAbsolutePath(), "--host", "127.0.0.1",
                "--port", String.valueOf(this.port), "--path", "/cas", new File("target/cas.war").getAbsolutePath()));
        this.process = new ProcessBuilder(command).directory(this.dir).redirectErrorStream(true)
                .redirectOutput(new File(this.dir, "server.out")).start();
        final Process started = this.process;
        // Ends the child when the test JVM exits, even if stop is never called.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                started.destroy();
            }
        });
        // Polls /login once a second for up to 240000 ms (4 minutes). It fails early if the child
        // has died; an IOException only means the server is not listening yet.
        final long end = System.currentTimeMillis() + 240000;
        while (System.currentTimeMillis() < end) {
            if (!started.isAlive()) {
                throw new IllegalStateException("CAS server ended, see " + new File(this.dir, "server.out"));
            }
            try {
                final HttpURLConnection c = (HttpURLConnection) new URL(url("/login")).openConnection();
                if (c.getResponseCode() == 200) {
                    return this;
                }
            } catch (final java.io.IOException notYet) {
                // not listening yet
            }
            Thread.sleep(1000);
        }
        throw new IllegalStateException("CAS server not started on port " + this.port);
    }

    public void stop() throws InterruptedException {
        if (this.process != null) {
            this.process.destroy();
            // Waits for the process to end, so the port is free before a later start.
            this.process.waitFor();
            this.process = null;
        }
    }
}
