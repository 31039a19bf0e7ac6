/*
 * Starts MainActivity through a full Robolectric setup, writes one user log entry, and checks that
 * the About page shows version 1.0 and that the Log page's list holds the entry; what both pages
 * show is also printed to standard output.
 */
package com.fentavik.autobluetooth;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.autobluetooth.database.LogEntry;
import com.fentavik.autobluetooth.donate.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: MainActivity comes up with its About and Log pages, and prints what they show.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so that state held by the app's singletons does not carry over
        // from another test.
        TestSupport.resetSingletons();
    }

    @Test
    public void showsAboutAndLogPages() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        BluetoothHelper.writeUserLog(activity, "some text");
        // Runs what the log write posted to the main looper, so the entry is stored before the
        // pages are read.
        TestSupport.idleMain();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        TextView version = (TextView) pager.findViewById(R.id.version);
        TextView email = (TextView) pager.findViewById(R.id.emailLink);
        assertEquals("Version : 1.0", version.getText().toString());
        System.out.println("About page: " + version.getText() + " | " + email.getText()
                + " | settings button shown: " + (pager.findViewById(R.id.buttonSettings).getVisibility() == View.VISIBLE));

        pager.setCurrentItem(1);
        // Pausing and resuming after switching to the Log page, followed by an idle, gives the
        // page its chance to reload and pick up the entry written after setup.
        controller.pause().resume();
        TestSupport.idleMain();
        ListView logList = (ListView) pager.findViewById(R.id.logList);
        StringBuilder shown = new StringBuilder();
        // Collects each row's text, one per line, so the check below can search them all.
        for (int i = 0; i < logList.getAdapter().getCount(); i++)
            shown.append(((LogEntry) logList.getAdapter().getItem(i)).getText()).append('\n');
        System.out.println("Log page:\n" + shown);
        assertTrue(shown.toString().contains("some text"));
    }
}
