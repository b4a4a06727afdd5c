package moda84.rwlauncher.main;

import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** Test helper, run in a child JVM: starts the launcher, presses "Скачать" and, given a folder, chooses it in the dialog. */
public class PressDownload {
    public static void main(String[] args) throws Exception {
        Main.main(new String[0]);
        SwingUtilities.invokeLater(() -> Main.downloadButton.doClick());
        while (args.length > 0) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    JFileChooser chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
                    SwingUtilities.invokeLater(() -> {
                        chooser.setSelectedFile(new File(args[0]));
                        chooser.approveSelection();
                    });
                    return;
                }
            }
            Thread.sleep(100);
        }
    }
}
