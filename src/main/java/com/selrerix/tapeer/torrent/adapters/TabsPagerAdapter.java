/*
 * Holds pager tabs as two parallel lists, fragments and titles, which addFragment fills together
 * so that index i in both refers to the same tab. makeSwitcherTag builds the tag
 * FragmentPagerAdapter uses, so callers can find an attached fragment by tag: viewId 7 and
 * position 2 give "android:switcher:7:2".
 */
package com.selrerix.tapeer.torrent.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<String> titles = new ArrayList<>();

    public TabsPagerAdapter(FragmentManager childFragmentManger) {
        super(childFragmentManger);
    }

    /**
     * Appends to both lists before notifying, so getCount and getPageTitle stay aligned.
     */
    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    // Tag that FragmentPagerAdapter gives to the fragments it adds
    public static String makeSwitcherTag(int viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }
}
