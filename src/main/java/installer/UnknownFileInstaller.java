/*
 * Opens a downloaded file through a system chooser, with a MIME type guessed from its extension
 * and read access granted on a FileProvider content URI.
 */
package installer;

import android.content.Context;
import android.content.Intent;
import android.webkit.MimeTypeMap;

/**
 * Opens the file with whatever app the user picks for its type.
 */
public class UnknownFileInstaller extends AutoInstaller {

    public UnknownFileInstaller(Context context) {
        super(context);
    }

    @Override
    public void startAutoInstall(String filePath, String fileName) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(fileName));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri(filePath, fileName), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(Intent.createChooser(intent, fileName));
    }
}
