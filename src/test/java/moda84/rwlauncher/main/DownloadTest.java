/*
 * Runs the launcher end to end. Setup starts LauncherServer in its own JVM on a free loopback port
 * and polls until it answers. Each test then runs PressDownload in a child JVM through launch,
 * with SYSTEMDRIVE and user.home pointed into the per-test temp folder, and compares what lands
 * there with the served client folder. One test uses answerThenDrop instead, a raw socket that
 * cuts a file off partway through.
 */
package moda84.rwlauncher.main;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The install job, run as a user runs it: the launcher in a child JVM against the launcher server stand-in. */
class DownloadTest {
    /**
     * The java binary of the running JVM, so both child JVMs use the same runtime.
     */
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    static final Path CLIENT = Paths.get("stubs", "client");
    /**
     * The expected Prefs.xml location relative to tmp; it sits under home because launch sets
     * user.home to tmp/home.
     */
    static final String CONFIG = "home/AppData/LocalLow/Ludeon Studios/RimWorld by Ludeon Studios/Config";
    static Process server;
    static String serverurl;

    @TempDir
    Path tmp;

    @BeforeAll
    static void startServer() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port; the socket is closed at once so the server can
        // bind that port.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(JAVA, "stubs/LauncherServer.java", CLIENT.toString(), String.valueOf(port)).inheritIO().start();
        serverurl = "http://127.0.0.1:" + port + "/rimlauncher";
        // Tries every 100 ms; the 302nd failed attempt (tries 301) rethrows, after roughly 30
        // seconds.
        for (int tries = 0; ; tries++) {
            try (Socket up = new Socket(InetAddress.getLoopbackAddress(), port)) {
                break;
            } catch (IOException e) {
                if (tries > 300) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterAll
    static void stopServer() {
        server.destroy();
    }

    @Test
    void installsClientAndStartsGame() throws Exception {
        // The folder sits under the fake SYSTEMDRIVE, so the launcher must find it without a
        // dialog.
        Path game = Files.createDirectories(tmp.resolve("drive/Program Files/RimWorld"));
        Files.copy(Paths.get("stubs", "RimWorldWin64.exe"), game.resolve("RimWorldWin64.exe"), StandardCopyOption.COPY_ATTRIBUTES);
        launch(serverurl);
        assertInstalled(game);
        assertSame("AppData/Prefs.xml", tmp.resolve(CONFIG).resolve("Prefs.xml"));
        // The game may start after the launcher exits, so this waits up to 100 × 100 ms = 10 s for
        // started.txt.
        for (int tries = 0; tries < 100 && !Files.exists(game.resolve("started.txt")); tries++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(game.resolve("started.txt")), "the game was not started");
    }

    @Test
    void secondRunKeepsInstalledFiles() throws Exception {
        Path game = Files.createDirectories(tmp.resolve("drive/Games/RimWorld"));
        launch(serverurl);
        // Both files are changed between runs; the second run must leave them as they are.
        Files.write(game.resolve("readme.txt"), "changed".getBytes());
        Files.write(tmp.resolve(CONFIG).resolve("Prefs.xml"), "changed".getBytes());
        launch(serverurl);
        assertEquals("changed", new String(Files.readAllBytes(game.resolve("readme.txt"))));
        assertEquals("changed", new String(Files.readAllBytes(tmp.resolve(CONFIG).resolve("Prefs.xml"))));
    }

    @Test
    void installsIntoChosenFolderWhenNoneFound() throws Exception {
        // An empty drive means no game folder is found, so PressDownload picks the chosen folder
        // in the dialog.
        Files.createDirectories(tmp.resolve("drive"));
        Path chosen = Files.createDirectories(tmp.resolve("chosen"));
        launch(serverurl, chosen.toString());
        assertInstalled(chosen);
    }

    @Test
    void lostConnectionKeepsNoPartOfFile() throws Exception {
        Path game = Files.createDirectories(tmp.resolve("drive/Games/RimWorld"));
        // Closing this socket when the try ends makes accept throw, which stops the answering
        // thread.
        try (ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            new Thread(() -> answerThenDrop(dropping)).start();
            launch("http://127.0.0.1:" + dropping.getLocalPort() + "/rimlauncher");
        }
        // readme.txt is the only listed file, so its absence shows the partial body was discarded.
        assertFalse(Files.exists(game.resolve("readme.txt")), "a part of a file was kept");
    }

    /** Lists readme.txt, then resets the connection while sending it. */
    static void answerThenDrop(ServerSocket dropping) {
        String served = "/home/user/domains/launcher.example/public_html/rimlauncher/clients/default";
        // The listing names the folder, one file, then the count 1.
        String body = served + ";;" + served + "/readme.txt;;1";
        try {
            while (true) {
                try (Socket call = dropping.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(call.getInputStream()));
                    // The first request line tells the listing call from the file call; the loop
                    // below reads the remaining headers up to the blank line.
                    boolean list = request.readLine().contains("files.php");
                    while (!request.readLine().isEmpty()) {
                    }
                    // For the file call, Content-Length claims 100 bytes more than are sent, so
                    // the launcher keeps waiting for data that never arrives.
                    call.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + (body.length() + (list ? 0 : 100))
                            + "\r\nConnection: close\r\n\r\n" + body).getBytes());
                    if (!list) {
                        Thread.sleep(1000);
                        // Linger 0 makes the close at the end of the try reset the connection
                        // instead of ending it normally.
                        call.setSoLinger(true, 0);
                    }
                }
            }
        } catch (IOException | InterruptedException closed) {
        }
    }

    /**
     * Any chosen folder is passed on as PressDownload's argument; tmp is the working directory.
     */
    void launch(String server, String... chosen) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path"),
                "-Drwlauncher.server=" + server, "-Duser.home=" + tmp.resolve("home"), PressDownload.class.getName()));
        command.addAll(Arrays.asList(chosen));
        ProcessBuilder builder = new ProcessBuilder(command).directory(tmp.toFile()).inheritIO();
        builder.environment().put("SYSTEMDRIVE", tmp.resolve("drive").toString());
        Process launcher = builder.start();
        // The timeout fails the test instead of hanging it, and a nonzero exit fails it too.
        assertTrue(launcher.waitFor(60, SECONDS), "the launcher did not finish");
        assertEquals(0, launcher.exitValue());
    }

    static void assertInstalled(Path folder) throws IOException {
        assertSame("readme.txt", folder.resolve("readme.txt"));
        assertSame("Mods/Foo/About/About.xml", folder.resolve("Mods/Foo/About/About.xml"));
        assertTrue(Files.exists(folder.resolve("Mods/Bar/About/About.xml")), "the archive was not unpacked");
        // The archive must be unpacked and then removed.
        assertFalse(Files.exists(folder.resolve("Mods/Bar.zip")), "the archive was not deleted");
    }

    static void assertSame(String served, Path installed) throws IOException {
        assertArrayEquals(Files.readAllBytes(CLIENT.resolve(served)), Files.readAllBytes(installed), served);
    }
}
