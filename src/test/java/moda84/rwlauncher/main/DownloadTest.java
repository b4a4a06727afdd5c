package moda84.rwlauncher.main;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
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
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    static final Path CLIENT = Paths.get("stubs", "client");
    static Process server;
    static String serverurl;

    @TempDir
    Path tmp;

    @BeforeAll
    static void startServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder(JAVA, "stubs/LauncherServer.java", CLIENT.toString(), String.valueOf(port)).inheritIO().start();
        serverurl = "http://127.0.0.1:" + port + "/rimlauncher";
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
        Path game = Files.createDirectories(tmp.resolve("drive/Games/RimWorld"));
        Files.copy(Paths.get("stubs", "RimWorldWin64.exe"), game.resolve("RimWorldWin64.exe"), StandardCopyOption.COPY_ATTRIBUTES);
        launch();
        assertInstalled(game);
        assertSame("AppData/Prefs.xml",
                tmp.resolve("home/AppData/LocalLow/Ludeon Studios/RimWorld by Ludeon Studios/Config/Prefs.xml"));
        for (int tries = 0; tries < 100 && !Files.exists(game.resolve("started.txt")); tries++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(game.resolve("started.txt")), "the game was not started");
    }

    @Test
    void secondRunKeepsInstalledFiles() throws Exception {
        Path game = Files.createDirectories(tmp.resolve("drive/Games/RimWorld"));
        launch();
        Files.write(game.resolve("readme.txt"), "changed".getBytes());
        launch();
        assertEquals("changed", new String(Files.readAllBytes(game.resolve("readme.txt"))));
    }

    @Test
    void installsIntoChosenFolderWhenNoneFound() throws Exception {
        Files.createDirectories(tmp.resolve("drive"));
        Path chosen = Files.createDirectories(tmp.resolve("chosen"));
        launch(chosen.toString());
        assertInstalled(chosen);
    }

    void launch(String... chosen) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path"),
                "-Drwlauncher.server=" + serverurl, "-Duser.home=" + tmp.resolve("home"), PressDownload.class.getName()));
        command.addAll(Arrays.asList(chosen));
        ProcessBuilder builder = new ProcessBuilder(command).directory(tmp.toFile()).inheritIO();
        builder.environment().put("SYSTEMDRIVE", tmp.resolve("drive").toString());
        Process launcher = builder.start();
        assertTrue(launcher.waitFor(60, SECONDS), "the launcher did not finish");
        assertEquals(0, launcher.exitValue());
    }

    static void assertInstalled(Path folder) throws IOException {
        assertSame("readme.txt", folder.resolve("readme.txt"));
        assertSame("Mods/Foo/About/About.xml", folder.resolve("Mods/Foo/About/About.xml"));
        assertTrue(Files.exists(folder.resolve("Mods/Bar/About/About.xml")), "the archive was not unpacked");
        assertFalse(Files.exists(folder.resolve("Mods/Bar.zip")), "the archive was not deleted");
    }

    static void assertSame(String served, Path installed) throws IOException {
        assertArrayEquals(Files.readAllBytes(CLIENT.resolve(served)), Files.readAllBytes(installed), served);
    }
}
