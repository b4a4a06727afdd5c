/*
 * Installs the client files listed in Main.fileList into either the game folder or the RimWorld
 * config folder, then unpacks the queued archives and starts the game. doInBackground runs off the
 * UI thread and walks the ';;'-separated list. For each entry it maps the server path onto a local
 * base, creates any missing directories, streams the file down and reports progress through
 * Main.changeStatus. Zip archives bound for the game folder are collected in Main.toUnzip as
 * 'dir::file' pairs and extracted after the loop ends; the process then launches the executable
 * and exits.
 */
package moda84.rwlauncher.main;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;

import javax.swing.SwingWorker;

/**
 * Runs as a SwingWorker started by execute() from the download button; it publishes nothing, and
 * all feedback goes through Main.changeStatus, which queues onto the event thread.
 */
public class Download extends SwingWorker {
     @Override
    protected Object doInBackground() throws Exception {
        // Windows config folder for RimWorld, ending in a separator so relative segments can be
        // appended directly; entries whose relative path begins with /AppData go here instead of
        // the game folder.
        String appData = System.getProperty("user.home")+File.separator+"AppData"+File.separator+"LocalLow"
                +File.separator+"Ludeon Studios"+File.separator+"RimWorld by Ludeon Studios"+File.separator
                +"Config"+File.separator;
        System.out.println(appData);
        Main.changeStatus(appData);
        
        // Index 0 is never processed, and the check below stops before the last index, so only
        // inner entries are installed: for "a;;b;;c;;d" (length 4) only i=1 and i=2 run. An empty
        // list splits into one element, so the body never runs.
        for (int i=1;i<Main.fileList.split(";;").length;i++){
            if (!(i+1<Main.fileList.split(";;").length)) {
                break;
            } 
            // strip the server-side prefix to get the path relative to the client root
            String pth = Main.fileList.split(";;")[i].replace("/home/user/domains/launcher.example/public_html/rimlauncher/clients/default", "");
            String base = pth.startsWith("/AppData") ? appData : Main.gamepath;
            // Both paths are canonicalized, so an entry whose ".." segments resolve outside the
            // chosen base is skipped with no download and no progress update.
            if (!isInside(base, base+pth.replace("/AppData", ""))) {
                continue;
            }
            // An entry is fetched only when the local file is absent. The .zip suffix is dropped,
            // so an archive counts as present once its extracted folder of the same name exists;
            // the replace chain folds mixed slashes into the platform separator.
            if (!new File((base+pth.replace("/AppData", "")).replace("/\\", "\\").replace("\\/", "\\").replace("/", "\\").replace("\\\\", "\\").replace("\\", File.separator).replace(".zip", "")).exists()) {
            // Creates each directory along the path except the final segment, which is the file
            // name. Because the path starts with "/", segment 0 is empty: for "/Mods/A/x.zip" the
            // passes are j=0 (base itself), j=1 (base + Mods) and j=2 (base + Mods + A), while j=3
            // is skipped.
            for (int j=0;j<Main.fileList.split(";;")[i].replace("/home/user/domains/launcher.example/public_html/rimlauncher/clients/default", "").split("/").length;j++){
                if (j+1!=Main.fileList.split(";;")[i].replace("/home/user/domains/launcher.example/public_html/rimlauncher/clients/default", "").split("/").length){
                    if (j>0){
                        String path = "";
                        if (Main.fileList.split(";;")[i].replace("/home/user/domains/launcher.example/public_html/rimlauncher/clients/default", "").startsWith("/AppData")){
                            path=appData;
                        } else {
                            path=Main.gamepath;
                        }
                        for (int y = 0; y < j; y++) { 
                            path +=Main.fileList.split(";;")[i].replace("/home/user/domains/launcher.example/public_html/rimlauncher/clients/default", "").split("/")[y]+File.separator;
                        }
                        if (!new File ((path+Main.fileList.split(";;")[i].replace("/home/user/domains/launcher.example/public_html/rimlauncher/clients/default", "").split("/")[j])).exists()) {
                            new File((path+Main.fileList.split(";;")[i].replace("/home/user/domains/launcher.example/public_html/rimlauncher/clients/default", "").split("/")[j])).mkdirs();
                        }
                    } else {
                        String path="";
                        if (Main.fileList.split(";;")[i].replace("/home/user/domains/launcher.example/public_html/rimlauncher/clients/default", "").startsWith("/AppData")){
                            path=appData;
                        } else {
                            path=Main.gamepath;
                        }
                        path+=Main.fileList.split(";;")[i].replace("/home/user/domains/launcher.example/public_html/rimlauncher/clients/default", "").split("/")[j];
                        if (!new File ((path)).exists()) new File((path)).mkdirs();
                    }
                }
          
            }
             if (!Main.fileList.split(";;")[i].replace("/home/user/domains/launcher.example/public_html/rimlauncher/clients/default", "").isEmpty()){
                        String path = Main.gamepath;
                        if (Main.fileList.split(";;")[i].replace("/home/user/domains/launcher.example/public_html/rimlauncher/clients/default", "").startsWith("/AppData")){
                            path=appData;
                        }
                         // The server URL keeps the /AppData prefix while the local target drops
                         // it; try-with-resources closes both streams even when the copy fails
                         // midway.
                         try (BufferedInputStream in = new BufferedInputStream(new URL(Main.serverurl+"/clients/default"+pth).openStream());
                                 FileOutputStream fileOutputStream = new FileOutputStream((path+pth.replace("/AppData", "")))) {
                             byte dataBuffer[] = new byte[1024];
                             int bytesRead;
                             while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
                                 fileOutputStream.write(dataBuffer, 0, bytesRead);
                             }
                         } catch (IOException e) {
                             // On an I/O failure the partly written file is removed and the entry
                             // is abandoned, which skips zip queueing and progress output; a later
                             // run fetches it again because the file is still missing.
                             System.err.println("LOST CONNECTION!!!");
                             Main.changeStatus("Потеря соединения!!!");
                             new File(path+pth.replace("/AppData", "")).delete();
                             continue;
                         }

                          // Only archives outside AppData are queued. The folder part comes from
                          // removing the last segment: path "C:\G\RimWorld\" with "/Mods/x.zip"
                          // gives "C:\G\RimWorld\/Mods/::C:\G\RimWorld\/Mods/x.zip", and the mixed
                          // slashes are normalized when the queue is drained.
                          if ((!(path+pth).toLowerCase().contains("appdata")) && (path+pth).toLowerCase().contains(".zip")){
                                  Main.toUnzip.add(path+pth.replace(pth.split("/")[pth.split("/").length-1], "")+"::"+path+pth);
                              }
                         
                        
                         // Progress is the index over the full list length, so i=2 of 4 gives
                         // 50.00; it never reaches 100 inside the loop because the last index is
                         // skipped.
                         double percent = ((i*1.) / Main.fileList.split(";;").length)*100;
                         System.out.println((path+pth).replace("/\\", "\\").replace("\\/", "\\").replace("/", "\\").replace("\\\\", "\\").replace("\\", File.separator));
                         System.out.println(String.format("%.2f", percent)+"% / 100%");
                         Main.changeStatus((path+pth).replace("/\\", "\\").replace("\\/", "\\").replace("/", "\\").replace("\\\\", "\\").replace("\\", File.separator)+"\n"+String.format("%.2f", percent)+"% / 100%");
                        }
        }
        
        // Runs for each index that gets past both continue statements, including entries already
        // present on disk, and rounds the same ratio to a whole percent.
        double percent = ((i*1.) / Main.fileList.split(";;").length)*100;
                 System.out.println("Loading... Please wait...");
                 System.out.println(String.format("%.0f", percent)+"% / 100%");
                 Main.changeStatus("Загрузка... Пожалуйста, подождите...\n"+String.format("%.0f", percent)+"% / 100%");
                 System.out.println(Main.gamepath);
    }
        Main.changeStatus("100% / 100%");
         // Drains the queue in insertion order once every download is done; Main.UNZIP extracts
         // each archive into its folder and then deletes it.
         for (int i=0; i<Main.toUnzip.size();i++){
             Main.changeStatus("Распаковка..."+"\n"+(i+1)+"/"+Main.toUnzip.size());
             // Each entry is "dir::file", with index 1 the archive and index 0 the target folder,
             // both folded to the platform separator: on Windows "C:\G\RimWorld\/Mods/x.zip"
             // becomes "C:\G\RimWorld\Mods\x.zip".
             String file = Main.toUnzip.get(i).split("::")[1].replace("/\\", "\\").replace("\\/", "\\").replace("/", "\\").replace("\\\\", "\\").replace("\\", File.separator);
             String dir = Main.toUnzip.get(i).split("::")[0].replace("/\\", "\\").replace("\\/", "\\").replace("/", "\\").replace("\\\\", "\\").replace("\\", File.separator);
             Main.UNZIP(file , dir);
         }
         // Because gamepath ends in a separator, the executable name appends directly; System.exit
         // then closes the launcher without waiting for the started game.
         Main.RUNEXE(Main.gamepath+"RimWorldWin64.exe");
        System.exit(0);
        return null;
    }

    /**
     * Canonical paths resolve ".." and links before the comparison, and Path.startsWith compares
     * whole name elements, so "/a/bc" is not inside "/a/b". A canonicalization failure throws
     * IOException out of doInBackground.
     */
    private static boolean isInside(String base, String target) throws IOException {
        Path baseDir = new File(base).getCanonicalFile().toPath();
        Path file = new File(target).getCanonicalFile().toPath();
        return file.startsWith(baseDir);
    }
}
