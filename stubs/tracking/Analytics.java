// Stand-in for the maker's analytics kit: events are logged, not sent.
package tracking;

import android.util.Log;

public class Analytics {

    private static final Analytics instance = new Analytics();

    public static Analytics getInstance() {
        return instance;
    }

    public void sendSimpleEvent(String event) {
        Log.i("Analytics", event);
    }
}
