/*
 * Builds the settings pages on demand: FragmentPagerAdapter calls getItem only for a page it holds
 * no fragment for yet. The count given at construction sets how many indexes are asked for.
 */
package de.selnetor.gps.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import de.selnetor.gps.SettingsBreachFragment;
import de.selnetor.gps.SettingsLoginFragment;

/**
 * The settings screen's pages: 0 the login (Zugangsdaten), 1 the alarm thresholds (Alarmierung).
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    private int count;

    public TabsPagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int index) {
        switch (index) {
            case 0:
                return new SettingsLoginFragment();
            case 1:
                return new SettingsBreachFragment();
        }
        return null;
    }

    @Override
    public int getCount() {
        // With a count of 2, the pager asks for indexes 0 and 1.
        return count;
    }
}
