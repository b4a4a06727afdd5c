/*
 * Checks the launcher window and the game-folder search inside the test JVM itself.
 */
package moda84.rwlauncher.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startOpensWindowThatItsStripDrags() throws Exception {
        Main.main(new String[0]);
        SwingUtilities.invokeAndWait(() -> {
            assertTrue(Main.myWindow.isVisible());
            assertEquals("Ожидание", Main.statusPane.getText());
            assertEquals("Скачать", Main.downloadButton.getText());
            Point start = Main.myWindow.getLocation();
            Point onScreen = Main.dragPanel.getLocationOnScreen();
            // Press at (10,5), drag to (40,45): the window must move 30 right and 40 down.
            Main.dragPanel.dispatchEvent(new MouseEvent(Main.dragPanel, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 5,
                    onScreen.x + 10, onScreen.y + 5, 1, false, MouseEvent.BUTTON1));
            Main.dragPanel.dispatchEvent(new MouseEvent(Main.dragPanel, MouseEvent.MOUSE_DRAGGED, 0, 0, 40, 45,
                    onScreen.x + 40, onScreen.y + 45, 0, false, MouseEvent.BUTTON1));
            assertEquals(new Point(start.x + 30, start.y + 40), Main.myWindow.getLocation());
        });
    }

    @Test
    void findsGameFolderUnderSystemDrive() throws Exception {
        // Deleting in reverse order removes children before their folders.
        Path drive = Paths.get(System.getenv("SYSTEMDRIVE"));
        if (Files.exists(drive)) {
            try (Stream<Path> old = Files.walk(drive)) {
                old.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        Files.createDirectories(drive);
        assertEquals("", Main.rimgamepath());

        // The test expects "RimWorld Mods" to be skipped and lowercase Games/rimworld to be found,
        // with a trailing separator.
        Files.createDirectories(drive.resolve("Steam/steamapps/common/RimWorld Mods"));
        Files.createDirectories(drive.resolve("Games/rimworld"));
        assertEquals(drive + File.separator + "Games" + File.separator + "rimworld" + File.separator, Main.rimgamepath());

        // Once both folders exist, the Steam folder is expected.
        Files.createDirectories(drive.resolve("Steam/steamapps/common/RimWorld"));
        assertEquals(drive + File.separator + "Steam" + File.separator + "steamapps" + File.separator + "common"
                + File.separator + "RimWorld" + File.separator, Main.rimgamepath());
    }
}
