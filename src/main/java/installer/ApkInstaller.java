package installer;

import android.content.Context;
import android.content.Intent;

/**
 * Hands a .mcworld, .mcaddon or .mcpack file to the game, which imports it.
 */
public class ApkInstaller extends AutoInstaller {

    public ApkInstaller(Context context) {
        super(context);
    }

    @Override
    public void startAutoInstall(String filePath, String fileName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, contentUri(filePath, fileName));
        intent.setPackage("com.mojang.minecraftpe");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(intent);
    }
}
