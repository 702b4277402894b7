/*
 * The start of the app in its host, Robolectric (README: "Start"). Android's part only: it serves
 * the sample data of stubs/sample with the stand-in server, lets Robolectric create the app
 * (CsoecApplication), points the app's settings at the server, opens HomeActivity, runs the
 * services the app starts, and prints what the screens show.
 */
package com.selvara.stubs;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.selvara.csoec.R;
import com.selvara.csoec.ui.HomeActivity;
import com.selvara.csoec.ui.details.ItemDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(new File("stubs/sample"));
        try {
            server.pointAppAtServer();
            ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
            HomeActivity home = controller.get();
            AndroidHost.settle(() -> rows(list(home, 0)) > 0 && rows(list(home, 1)) > 0, 10000);

            ActionBar actionBar = home.getSupportActionBar();
            System.out.println("== Home screen");
            for (int i = 0; i < actionBar.getTabCount(); i++) {
                System.out.println("tab " + i + ": " + actionBar.getTabAt(i).getText()
                        + (actionBar.getSelectedNavigationIndex() == i ? "  (selected)" : ""));
            }
            printRows("alerts", list(home, 0));
            printRows("news", list(home, 1));

            ListView alerts = list(home, 0);
            alerts.performItemClick(alerts.getAdapter().getView(0, null, alerts), 0, 0);
            Intent details = shadowOf(home).getNextStartedActivity();
            // Robolectric only records the started intent, so the details screen is built here by
            // hand, where Android would launch it.
            ItemDetailsActivity detailsActivity = Robolectric.buildActivity(ItemDetailsActivity.class, details).setup().get();
            AndroidHost.settle(2000);
            System.out.println("== Details of the first alert");
            for (int id : new int[] {R.id.title, R.id.theme, R.id.date, R.id.description}) {
                System.out.println(home.getResources().getResourceEntryName(id) + ": "
                        + ((TextView) detailsActivity.findViewById(id)).getText());
            }
        } finally {
            server.stop();
        }
    }

    private static ListView list(HomeActivity home, int tab) {
        return (ListView) home.getFragment(tab).getView().findViewById(android.R.id.list);
    }

    private static int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    private static void printRows(String name, ListView list) {
        ListAdapter adapter = list.getAdapter();
        System.out.println(name + " list, " + adapter.getCount() + " rows:");
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView content = (TextView) adapter.getView(i, null, list).findViewById(R.id.content);
            System.out.println("  " + content.getText());
        }
    }
}
