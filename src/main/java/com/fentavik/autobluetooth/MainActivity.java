/*
 * Sets up the main screen as a two-page pager: page 0 is the About fragment and page 1 the Log
 * fragment, and the adapter builds both on demand.
 */
package com.fentavik.autobluetooth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.fentavik.autobluetooth.donate.R;
import com.fentavik.autobluetooth.ui.AboutFragment;
import com.fentavik.autobluetooth.ui.LogFragment;

/**
 * Main screen: the About page and the Log page in a pager.
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The support fragment manager owns the pages, so FragmentPagerAdapter can reuse fragments
        // it has already created instead of calling getItem again.
        pager.setAdapter(new PagesAdapter(getSupportFragmentManager()));
    }

    private class PagesAdapter extends FragmentPagerAdapter {

        PagesAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 gives the Log page; getCount keeps the positions to 0 and
            // 1.
            if (position == 0)
                return AboutFragment.newInstance(position, getString(R.string.page_about));
            return LogFragment.newInstance(getString(R.string.page_log));
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The titles use the same strings that are handed to the fragments, so the tab labels
            // and the fragment titles agree.
            return getString(position == 0 ? R.string.page_about : R.string.page_log);
        }
    }
}
