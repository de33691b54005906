/*
 * Runs the updater as a separate java process in a temporary server folder. A local HTTP server
 * serves the update-site folder, a python script answers socket commands on a free port, and a
 * stubs folder is put first on PATH. Each test publishes zips, runs the updater with a country
 * code, a year and optionally an HH:mm time, then checks files, backups, the log and whether the
 * server still answers PING. setUp must run before publish, run and send, because the port and the
 * site server come from it; tearDown stops whatever server is up.
 */
package SolviNia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs the updater as its users do, in a server folder, against the server stand-in and an update site here.
class SolviNia_2Test {

    /**
     * Resolved against the test run's working directory and put first on the updater's PATH, so
     * programs it launches by name are found there before system ones.
     */
    static final Path STUBS = Paths.get("stubs").toAbsolutePath();

    @TempDir Path dir;
    @TempDir Path site;
    HttpServer siteServer;
    Process server;
    int port;
    boolean serviceInstalled;

    @BeforeEach
    void setUp() throws IOException {
        // Binding to port 0 picks a free port, which is released at once; the server and the
        // updater are both given this number later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        siteServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The request path, less its leading slash, is taken relative to site: GET
        // /17/SERVER-UPDATE/AccuServer.zip returns site/17/SERVER-UPDATE/AccuServer.zip. HEAD gets
        // only the status line, and a missing file gets 404 with no body.
        siteServer.createContext("/", exchange -> {
            Path file = site.resolve(exchange.getRequestURI().getPath().substring(1));
            boolean head = exchange.getRequestMethod().equals("HEAD");
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        siteServer.start();
        // The window's icon is read from AccuSolviNia.jar in the server folder
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("AccuSolviNia.jar")))) {
            jar.putNextEntry(new JarEntry("SolviNia/AccuPOS.png"));
            // The icon is read from the build output, so the main classes must be compiled before
            // the tests run.
            jar.write(Files.readAllBytes(Paths.get("target/classes/SolviNia/AccuPOS.png")));
        }
    }

    @AfterEach
    void tearDown() throws Exception {
        // Sent even when no server was started, in which case send just returns null;
        // destroyForcibly then ends a started server that ignored it.
        send("SHUTDOWN");
        if (server != null) server.destroyForcibly().waitFor();
        siteServer.stop(0);
    }

    @Test
    void updatesFilesAndKeepsBackups() throws Exception {
        write("AccuServer.jar", "old");
        write("lib/core.txt", "old lib");
        // The entry named "../outside.txt" climbs out of the extract folder and must be skipped
        // and logged, and the nested inner.zip is expected to be unpacked into the server folder
        // itself.
        publish("17", "AccuServer.zip", zip(Map.of("AccuServer.jar", "new".getBytes(), "lib/core.txt", "new lib".getBytes(),
                "added.txt", "added".getBytes(), "inner.zip", zip(Map.of("inner.txt", "inner".getBytes())),
                "../outside.txt", "outside".getBytes())));
        startServer();

        // The log is passed as the failure message, so a wrong exit code shows what the updater
        // wrote.
        assertEquals(0, run(null, "US", "17"), log());
        assertEquals("new", read("AccuServer.jar"));
        assertEquals("old", read("backup/AccuServer.jar"));
        assertEquals("new lib", read("lib/core.txt"));
        assertEquals("old lib", read("backup/lib/core.txt"));
        assertEquals("added", read("added.txt"));
        assertEquals("inner", read("inner.txt"));
        // This is where the ../ entry would land if it were followed.
        assertFalse(Files.exists(dir.resolve("updates/17/SERVER-UPDATE/outside.txt")));
        assertTrue(log().contains("Skipping entry outside"), log());
        assertTrue(log().contains("AccuSolviNia Shutdown AccuServer"), "stopped through the socket, not as a service");
        // The server was shut down for the update, so an OK here means the updater started it
        // again.
        assertEquals("OK", send("PING"));
        String[] lines = log().strip().split("\n");
        // Each log line must be a yyyy/MM/dd HH:mm:ss time, a tab, a field without tabs, a tab,
        // then the message.
        for (String line : lines) {
            assertTrue(line.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\t[^\t]+\t.*"), line);
        }
        assertTrue(lines[lines.length - 1].endsWith("AccuServer Update Complete"), log());
        // Only the pings of a server that is down may fail: the icon was read from the jar
        assertFalse(log().matches("(?s).*Exception : (?!Connection refused).*"), log());
    }

    @Test
    void updatesServerInstalledAsService() throws Exception {
        // Makes run set SERVICE_INSTALLED=1 in the updater's environment, so it is expected to
        // stop and restart the server as a service.
        serviceInstalled = true;
        publish("17", "AccuServer.zip", zip(Map.of("AccuServer.jar", "new".getBytes())));
        startServer();

        assertEquals(0, run(null, "US", "17"), log());
        assertEquals("new", read("AccuServer.jar"));
        assertTrue(log().contains("Stopping AccuServer-Service") && log().contains("AccuServer Service Restarted"), log());
        assertEquals("OK", send("PING"));
    }

    @Test
    void downloadsCountryZipAndFailsWithoutOne() throws Exception {
        write("AccuServer.jar", "old");
        publish("17", "AccuServerCA.zip", zip(Map.of("AccuServer.jar", "new".getBytes())));
        startServer();

        // Nothing is published for year 18, so the download gets a 404; an error keeps the
        // updater's window open, so run ends it and returns -1.
        assertEquals(-1, run("Downloading files failed", "CA", "18"));
        assertEquals("old", read("AccuServer.jar"));
        // A run that fails before installing must leave no backup folder.
        assertFalse(Files.exists(dir.resolve("backup")));

        // The same folder is reused, so this run appends to the log of the failed one.
        assertEquals(0, run(null, "CA", "17"), log());
        assertEquals("new", read("AccuServer.jar"));
        assertTrue(log().contains("Downloading files failed"), "the log is appended to across runs");
    }

    @Test
    void stopsWhenServerDoesNotAnswer() throws Exception {
        publish("17", "AccuServer.zip", zip(Map.of("AccuServer.jar", "new".getBytes())));

        // No server is started, so the first PING is refused and the updater must stop before it
        // downloads anything.
        assertEquals(-1, run("Connection refused", "US", "17"));
        assertFalse(Files.exists(dir.resolve("updates")));
    }

    @Test
    void installsNothingWhileServerStillAnswers() throws Exception {
        write("AccuServer.jar", "old");
        publish("17", "AccuServer.zip", zip(Map.of("AccuServer.jar", "new".getBytes())));
        // Holds the server port and answers OK to every line, SHUTDOWN included, so the server
        // never goes down. Closing stillUp at the end of the try makes accept throw, which ends
        // the thread.
        try (ServerSocket stillUp = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                while (true) {
                    try (Socket socket = stillUp.accept()) {
                        new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                        socket.getOutputStream().write("OK\n".getBytes());
                    } catch (IOException ex) {
                        return;
                    }
                }
            }).start();
            assertEquals(-1, run("Shutdown FAILED", "US", "17"));
        }
        assertEquals("old", read("AccuServer.jar"));
    }

    @Test
    void reportsFilesItCannotInstall() throws Exception {
        // A plain file named lib blocks the lib folder, so lib/core.txt cannot be installed, yet
        // the server is still expected to be restarted.
        write("lib", "a file where the update has a folder");
        publish("17", "AccuServer.zip", zip(Map.of("lib/core.txt", "new lib".getBytes())));
        startServer();

        assertEquals(-1, run("Update FAILED", "US", "17"));
        assertTrue(log().contains("Install of lib/core.txt FAILED"), log());
        assertEquals("OK", send("PING"));
    }

    @Test
    void updatesWhenItsLogFileCannotBeWritten() throws Exception {
        // A directory at the log's path means the log cannot be written, and log() would throw on
        // it, so neither run nor the asserts below read it.
        Files.createDirectory(dir.resolve("serverUpdaterLog.xml.0"));
        publish("17", "AccuServer.zip", zip(Map.of("AccuServer.jar", "new".getBytes())));
        startServer();

        assertEquals(0, run(null, "US", "17"));
        assertEquals("new", read("AccuServer.jar"));
    }

    @Test
    void runsScheduledUpdateAtItsMinute() throws Exception {
        publish("17", "AccuServer.zip", zip(Map.of("AccuServer.jar", "new".getBytes())));
        startServer();
        // Waits until second 45 or earlier, so the minute read below is still current when the
        // updater starts: at 10:59:50 it waits until 11:00:00.
        while (LocalTime.now().getSecond() > 45) {
            Thread.sleep(1000);
        }
        DateTimeFormatter minute = DateTimeFormatter.ofPattern("HH:mm");
        String later = LocalTime.now().plusMinutes(2).format(minute);
        // Two minutes ahead means the updater only waits, and run ends it one second after the
        // scheduled message appears.
        assertEquals(-1, run("Scheduled to Start at " + later, "US", "17", later));
        assertFalse(log().contains("Initialize AccuServerSocket"), "nothing runs before its minute");

        String now = LocalTime.now().format(minute);
        // A time equal to the current minute is expected to start the update at once.
        assertEquals(0, run(null, "US", "17", now), log());
        assertTrue(log().contains("Scheduled to Start at " + now), log());
        assertEquals("new", read("AccuServer.jar"));
    }

    // Runs the updater in the server folder until it exits; a run that ends on an error keeps its window open,
    // so it is ended, and -1 returned, a second after the log holds the text until.
    int run(String until, String... args) throws Exception {
        // The updateServer property points the updater at the local site, and the port goes in as
        // the first argument, before the test's own.
        List<String> command = new ArrayList<>(List.of("java", "-DupdateServer=http://127.0.0.1:" + siteServer.getAddress().getPort(),
                "-cp", Paths.get("target/classes").toAbsolutePath().toString(), "SolviNia.SolviNia_2", String.valueOf(port)));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("PATH", STUBS + File.pathSeparator + System.getenv("PATH"));
        builder.environment().put("SERVER_PORT", String.valueOf(port));
        if (serviceInstalled) builder.environment().put("SERVICE_INSTALLED", "1");
        Process updater = builder.start();
        try {
            // At most 300 waits of 200 ms, so a run gets about a minute before the test fails.
            for (int i = 0; i < 300; i++) {
                if (updater.waitFor(200, TimeUnit.MILLISECONDS)) return updater.exitValue();
                if (until != null && log().contains(until)) {
                    Thread.sleep(1000); // time for a run that wrongly goes on to show it
                    return -1;
                }
            }
            // fail always throws; the return only satisfies the int return type.
            return fail("the updater did not finish:\n" + log());
        } finally {
            // The process is ended on every path: after a normal exit, after the log matched
            // until, and after a failure.
            updater.destroyForcibly().waitFor();
        }
    }

    void startServer() throws Exception {
        // Needs python3 on the test machine's PATH; the script gets the port as its argument.
        server = new ProcessBuilder("python3", STUBS.resolve("accuserver.py").toString(), String.valueOf(port)).start();
        // Polls up to 100 times at 100 ms intervals; a server that never answers does not fail
        // here but in later asserts.
        for (int i = 0; i < 100 && send("PING") == null; i++) {
            Thread.sleep(100);
        }
    }

    String send(String line) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            // Any IOException, including this 5-second read timeout or a refused connection, makes
            // send return null, so null means no answer.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write((line + "\n").getBytes());
            return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * The year/SERVER-UPDATE/name layout is the path the site server answers for.
     */
    void publish(String year, String name, byte[] zip) throws IOException {
        Files.createDirectories(site.resolve(year + "/SERVER-UPDATE"));
        Files.write(site.resolve(year + "/SERVER-UPDATE/" + name), zip);
    }

    /**
     * Map.of has no fixed order, so entry order in the zip can vary; names are written as given,
     * ../ included.
     */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    void write(String name, String content) throws IOException {
        // For a name without a folder, getParent is dir itself, which createDirectories accepts
        // since it already exists.
        Files.createDirectories(dir.resolve(name).getParent());
        Files.writeString(dir.resolve(name), content);
    }

    String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    String log() throws IOException {
        Path log = dir.resolve("serverUpdaterLog.xml.0");
        // A missing log reads as an empty string, so contains checks are simply false.
        return Files.exists(log) ? Files.readString(log) : "";
    }
}
