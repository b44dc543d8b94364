/*
 * Unpacks a zip file from filePath into a world folder under external storage and reports the
 * result in a toast. Each entry is written at its relative path, and missing folders are created
 * along the way.
 */
package installer;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zipped world into the game's worlds folder on external storage, in a folder named as
 * the file without ".zip".
 */
public class ZipInstaller extends AutoInstaller {

    public ZipInstaller(Context context) {
        super(context);
    }

    @Override
    public void startAutoInstall(String filePath, String fileName) {
        // Drops the last four characters, the ".zip" suffix, so sky.zip becomes the folder sky.
        File world = new File(Environment.getExternalStorageDirectory(),
                "games/com.mojang/minecraftWorlds/" + fileName.substring(0, fileName.length() - 4));
        // A missing file throws FileNotFoundException here, which the catch turns into the "Could
        // not unpack" toast.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(filePath, fileName)))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(world, entry.getName());
                // Directory entries carry no data, so they only create folders.
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // An archive may list a file without its folder, as db/CURRENT alone does in the
                // tests, so parent folders are made before writing.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    // zip.read returns -1 at the end of the current entry, so each file receives
                    // only its own bytes.
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            toast(fileName + " is installed into " + world.getAbsolutePath());
        } catch (IOException e) {
            toast("Could not unpack " + fileName + ". Please use the manual install.");
        }
    }
}
