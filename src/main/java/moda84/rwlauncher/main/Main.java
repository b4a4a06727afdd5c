/*
 * Builds the launcher window and holds the shared state that Download reads: the server address,
 * the file list fetched from it, the detected game folder and the archive queue. Static fields
 * load in declaration order when the class initializes, so the network fetch and the disk scan
 * finish before the window appears. The download button fills in the game folder with a chooser if
 * detection failed, then hands off to a Download worker. changeStatus is the channel the worker
 * uses to update the text pane, and UNZIP and RUNEXE are its helpers for the final steps.
 */
package moda84.rwlauncher.main;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class Main{
    public static JTextPane statusPane = null;
    public static JPanel panel = null;
    public static JPanel dragPanel = null;
    public static JFrame myWindow = null;
    public static JButton downloadButton = null;
    /**
     * Filled by Download with "dir::file" pairs and drained by it after all downloads complete.
     */
    public static List<String> toUnzip = new ArrayList<>();
    /**
     * Can be overridden with -Drwlauncher.server. It must stay declared before fileList, since
     * static initializers run top to bottom and getFileList reads it.
     */
    public static String serverurl = System.getProperty("rwlauncher.server", "https://launcher.example/rimlauncher");
    /**
     * Fetched once at class load; after a network error it holds whatever text arrived before the
     * failure, possibly nothing.
     */
    public static String fileList = getFileList();
    /**
     * Ends with a separator when found, or is empty, which the download button treats as the cue
     * to ask the user for a folder.
     */
    public static String gamepath = rimgamepath();
    JFileChooser chooser;
    String choosertitle;
    /**
     * Deletes the archive only after extraction succeeds; a ZipException is logged and leaves the
     * archive in place.
     */
    public static void UNZIP (String file, String dir) {
        try {
            new ZipFile(file).extractAll(dir); 
            new File(file).delete();
        } catch (ZipException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    /**
     * Starts the program without waiting for it; a launch failure is only logged, so the caller
     * goes on to exit regardless.
     */
    public static void RUNEXE (String path){  
        
        try {
              Runtime.getRuntime().exec(new String[]{path});
        } catch (IOException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
        } 
    }
    /**
     * Reads the whole files.php response as UTF-8 in 4096-char chunks until read reports end of
     * stream. Errors are logged rather than thrown, so class initialization does not fail here.
     */
    public static String getFileList() {
            StringBuilder out = new StringBuilder();
            try {
                URL url = new URL(serverurl+"/files.php");
                InputStream inputStream = url.openStream();
                int bufferSize = 4096;
                char[] buffer = new char[bufferSize];
                Reader in = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                for (int numRead; (numRead = in.read(buffer, 0, buffer.length)) > 0; ) {
                    out.append(buffer, 0, numRead);
                }           
                in.close();
            } catch (MalformedURLException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IOException ex) {
                Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            }
            return out.toString();
    }
    
    public static String rimgamepath(){
        // Roots are searched in this order: Steam and GOG locations on the system drive (the
        // SYSTEMDRIVE value, such as "C:"), then broader folders, then the drive root. If the
        // variable is unset, concatenation yields paths like "null\Steam", which do not exist and
        // are passed over.
        List<String> candidates = Arrays.asList(
        (System.getenv("SYSTEMDRIVE")+File.separator+
                "Steam"+File.separator+
                "steamapps"+File.separator+
                "common"),
        (System.getenv("SYSTEMDRIVE")+File.separator+
                "steamapps"+File.separator+
                "common"),
        (System.getenv("SYSTEMDRIVE")+File.separator+
                "steamapps"),
        (System.getenv("SYSTEMDRIVE")+File.separator+
                "Program Files"+File.separator+
                "Steam"+File.separator+
                "steamapps"+File.separator+
                "common"),
         (System.getenv("SYSTEMDRIVE")+File.separator+
                "Program Files (x86)"+File.separator+
                "Steam"+File.separator+
                "steamapps"+File.separator+
                "common"),
         (System.getenv("SYSTEMDRIVE")+File.separator+
                "Program Files"+File.separator+
                "Steam"),
        (System.getenv("SYSTEMDRIVE")+File.separator+
                "Program Files (x86)"+File.separator+
                "Steam"),
         (System.getenv("SYSTEMDRIVE")+File.separator+
                "GOG Games"),
         (System.getenv("SYSTEMDRIVE")+File.separator+
                "GOG"),
         (System.getenv("SYSTEMDRIVE")+File.separator+
                 "Program Files"+File.separator+
                 "GOG"),
         (System.getenv("SYSTEMDRIVE")+File.separator+
                "Program Files (x86)"+File.separator+
                "GOG"),
         (System.getenv("SYSTEMDRIVE")+File.separator+
                "Program Files"+File.separator+
                "GOG Games"),
         (System.getenv("SYSTEMDRIVE")+File.separator+
                "Program Files (x86)"+File.separator+
                "GOG Games"),
         (System.getenv("SYSTEMDRIVE")+File.separator+
                 "Program Files"),
         (System.getenv("SYSTEMDRIVE")+File.separator+
                "Program Files (x86)"),
         (System.getenv("SYSTEMDRIVE")+File.separator+
                 "Games"),
         ("E:"+File.separator+
                 "Desktop"+File.separator+
                 "Games"+File.separator+
                 "Files"),
         (System.getenv("SYSTEMDRIVE")+File.separator)
    );
        String need = "RimWorld";  
        for (int j = 0; j < candidates.size(); j++) {
            File file = new File(candidates.get(j));

            if (file.exists()) {
                // Keeps only subdirectory names of the candidate root.
                String[] directories = file.list(new FilenameFilter() {
                  @Override
                  public boolean accept(File current, String name) {
                    return new File(current, name).isDirectory();
                  }
                });

                // A quick substring test on the joined listing. It also matches names such as
                // "RimWorld Mods", so the loop below still requires an exact case-insensitive
                // name; when none matches, the search moves on to the next root.
                if (Arrays.toString(directories).toLowerCase().contains(need.toLowerCase())) {
                    for (int i = 0; i != directories.length; i++) {
                        if (directories[i].toLowerCase().equalsIgnoreCase(need)) {
                            System.out.println("RIMWORLD FIND: "+candidates.get(j)+File.separator+directories[i]+File.separator);                            
                            // Returns root, separator, name and separator, such as "C:\GOG
                            // Games\RimWorld\", so callers append relative paths without adding
                            // their own separator.
                            return candidates.get(j)+File.separator+directories[i]+File.separator;
                        }
                    }
                }
            }
        }
        return "";
    }
    
    /**
     * Callable from the Download worker because the update is queued onto the event dispatch
     * thread. statusPane and panel must already exist, so initComponents has to run before any
     * call.
     */
    public static void changeStatus(String text){
        SwingUtilities.invokeLater(() -> {
            statusPane.setText(text);
            panel.updateUI();
        });
    }
    public void initComponents() {
        myWindow = new JFrame("Установка клиента");
        // Records where inside the strip the press landed and, while dragging, moves the window so
        // that point stays under the cursor. A press at (10,5) with the cursor at screen (300,200)
        // places the window at (290,195). It stands in for the title bar that setUndecorated
        // removes.
        MouseAdapter dragger = new MouseAdapter() {
                int x;
                int y;

                @Override
                public void mousePressed(MouseEvent e) {
                    x = e.getX();
                    y = e.getY();
                }

                @Override
                public void mouseDragged(MouseEvent e) {
                    myWindow.setLocation(e.getXOnScreen() - x, e.getYOnScreen() - y);
                }

        };
        myWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        myWindow.setSize(400, 300);
        myWindow.setUndecorated(true);
        myWindow.setVisible(true);
        statusPane = new JTextPane();
        downloadButton = new JButton("Скачать");
        downloadButton.setSize(100,30);
        downloadButton.setLocation(150,60);
        statusPane.setSize(350, 200);
        statusPane.setLocation(25, 100);
        statusPane.setEditable(false);
        panel = new JPanel();
        // With a null layout each child is placed only by its explicit setSize and setLocation
        // calls, so dragPanel, which gets no location, sits at the top-left corner.
        panel.setLayout(null);
        
        dragPanel = new JPanel();
        dragPanel.setLayout(null);
        dragPanel.setSize(400, 20);
        JTextArea titleArea = new JTextArea();
        titleArea.setText("Example RMLauncher");
        titleArea.setSize(400, 30);
        titleArea.setLocation(100, 20);
        titleArea.setEditable(false);
        
        statusPane.setText(".");
        // Applies centered alignment to the status pane's current paragraphs.
        StyledDocument doc = statusPane.getStyledDocument();
        SimpleAttributeSet center = new SimpleAttributeSet();
        StyleConstants.setAlignment(center, StyleConstants.ALIGN_CENTER);
        doc.setParagraphAttributes(0, doc.getLength(), center, false);
        Font f = new Font("SansSerif", 20, 20);
        titleArea.setFont(f);
        statusPane.setFont(f);
        panel.add(dragPanel);
        panel.add(titleArea);
        panel.add(statusPane);
        panel.add(downloadButton);
        panel.updateUI();
        dragPanel.addMouseMotionListener(dragger);
        dragPanel.addMouseListener(dragger);
        dragPanel.setBackground(Color.CYAN);
        panel.setBackground(Color.WHITE);
        myWindow.setBackground(Color.WHITE);
        myWindow.add(panel);
        myWindow.setLocationRelativeTo(null);
        myWindow.setVisible(true);
        statusPane.setText("Ожидание");
        
        downloadButton.addActionListener((ActionEvent event) -> {
            // An empty path means detection found no RimWorld folder, so the user must pick the
            // game directory. Cancelling returns here and leaves the button in place for another
            // try.
            if (gamepath.equalsIgnoreCase("")){
                chooser = new JFileChooser(); 
                chooser.setCurrentDirectory(new File("."));
                chooser.setDialogTitle(choosertitle);
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                chooser.setAcceptAllFileFilterUsed(false);
                if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) { 
                  // keep the trailing separator, as rimgamepath() does
                  gamepath = chooser.getSelectedFile().getAbsolutePath() + File.separator;
                }
                else {
                  System.out.println("No Selection ");
                  return;
                }
            }
            // Removing the button before starting keeps a second click from launching a second
            // worker over the same files.
            panel.remove(downloadButton);
            panel.updateUI();
            changeStatus("Загрузка");
            // execute runs doInBackground on a worker thread, which leaves the event thread free
            // to repaint status updates.
            new Download().execute();
            
        });
    }
    /**
     * Referencing Main here triggers static initialization first, so the file list fetch and the
     * folder scan finish before the window is built.
     */
    public static void main(String[] args) throws ZipException, IOException, InterruptedException {
        Main main = new Main();
        main.initComponents();
    }        
}
