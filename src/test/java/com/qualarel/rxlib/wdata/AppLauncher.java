/*
 * Runs the app as a JUnit test so its startup can be inspected by hand. It prints the drawer
 * titles and every list row, then saves a PNG screenshot under target. The gameid system property
 * is passed on, and it is null when unset.
 */
package com.qualarel.rxlib.wdata;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric; Surefire's default patterns leave this class out of `mvn test`.
 * Run: mvn -q test -Dtest=AppLauncher [-Dgameid=ID]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        RxPlayerActivity activity = AppDriver.start(System.getProperty("gameid"));
        // The condition is never true, so the looper runs for the full 1.5 s and work posted after
        // the list appears has time to finish.
        AppDriver.idleUntil(() -> false, 1500);
        System.out.println("Drawer menu:");
        for (String title : AppDriver.menuTitles(activity)) {
            System.out.println("  " + title);
        }
        System.out.println("List rows:");
        TocFragment list = (TocFragment) AppDriver.content(activity);
        RecyclerView recycler = list.getView().findViewById(R.id.recycler);
        // Rows are built and bound through the adapter rather than read from the RecyclerView, so
        // rows outside the visible area are printed too.
        for (int i = 0; i < list.adapter.getItemCount(); i++) {
            int type = list.adapter.getItemViewType(i);
            RecyclerView.ViewHolder row = list.adapter.onCreateViewHolder(recycler, type);
            list.adapter.onBindViewHolder(row, i);
            TextView title = row.itemView.findViewById(R.id.title_tocitem);
            // View type 2 is an ad row with no title view, so it prints as [ad].
            System.out.println("  " + (type == 2 ? "[ad]" : title.getText()));
        }
        System.out.println("Screenshot: " + AppDriver.screenshot(activity, "launch.png").getAbsolutePath());
    }
}
