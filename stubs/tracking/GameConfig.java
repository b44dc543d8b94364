// Stand-in for the maker's game configuration: the test network flag is the manifest's
// "test_network" meta-data, false when absent.
package tracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class GameConfig {

    public static boolean isTestNetwork(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData != null && metaData.getBoolean("test_network", false);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
