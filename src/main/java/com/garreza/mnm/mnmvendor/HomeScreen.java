/*
 * Sets up the home screen after login: onCreate fills a ViewPager with the three order tabs from
 * TabsAdapter and starts NotificationService, and the options menu opens the other screens or logs
 * out. The tab count and titles both come from the titles array in TabsAdapter, while getItem maps
 * positions to fragments, so the two must change together.
 */
package com.garreza.mnm.mnmvendor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.garreza.mnm.mnmvendor.api.models.User;
import com.garreza.mnm.mnmvendor.pushnotification.NotificationService;

/**
 * Home screen after login: the employee's orders in three tabs (today, tomorrow, all), a menu to
 * the other screens and logout. It starts the service that polls for new-order notifications.
 */
public class HomeScreen extends AppCompatActivity {

    private ViewPager viewpager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_screen);

        viewpager = (ViewPager) findViewById(R.id.viewpager);
        // FragmentPagerAdapter needs the support FragmentManager, which holds the tab fragments
        // the adapter creates.
        viewpager.setAdapter(new TabsAdapter(getSupportFragmentManager()));

        // This runs on every onCreate, so recreating the activity asks for the service again;
        // Android delivers another start command to a service that is already running instead of
        // creating a second one.
        startService(new Intent(getApplicationContext(), NotificationService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; ids not listed fall through to the superclass.
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.action_profile:
                startActivity(new Intent(getApplicationContext(), ProfileAcitivity.class));
                break;
            case R.id.action_passbook:
                startActivity(new Intent(getApplicationContext(), PassbookActivity.class));
                break;
            case R.id.action_reviews:
                startActivity(new Intent(getApplicationContext(), ReviewActivity.class));
                break;
            case R.id.action_hub_locator:
                startActivity(new Intent(getApplicationContext(), HubLocatorScreen.class));
                break;
            // The stored user is cleared before the login screen opens, and finish() removes this
            // activity so Back from login does not return to the orders.
            case R.id.action_logout:
                User.removeUser(getApplicationContext());
                startActivity(new Intent(getApplicationContext(), LoginScreenVendor.class));
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Positions 0 and 1 give Today and Tomorrow; any other position, in practice 2, gives AllTab,
     * and getCount limits positions to the three titles.
     */
    private class TabsAdapter extends FragmentPagerAdapter {

        private final String[] titles = {"Today", "Tomorrow", "All"};

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new TodayTab();
                case 1:
                    return new TomorrowTab();
                default:
                    return new AllTab();
            }
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The pager asks only for positions below getCount, 0 to 2, so the index stays within
            // titles.
            return titles[position];
        }
    }
}
