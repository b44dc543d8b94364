package installer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;

/**
 * Installs a downloaded file without the user's steps, each subclass for its file types.
 */
public abstract class AutoInstaller {

    protected final Context context;

    public AutoInstaller(Context context) {
        this.context = context;
    }

    public abstract void startAutoInstall(String filePath, String fileName);

    /** A content URI for the file, through the app's FileProvider, that other apps may read. */
    protected Uri contentUri(String filePath, String fileName) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                new File(filePath, fileName));
    }

    /** Starts the intent, or tells the user to install by hand when no app takes it. */
    protected void start(Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            toast("No app can open this file. Please use the manual install.");
        }
    }

    protected void toast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}
