/*
 * Gives a fragment pager three fixed tabs, scan, live and more, each with a title. The fragments
 * are built once in the constructor, and getItem returns those same instances. useCameraScan is
 * already true from its initializer when the constructor reads it, so the scan tab gets
 * ScanFragmentNewCamera.
 */
package com.sybedor.miravik.adapters;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.sybedor.miravik.R;
import com.sybedor.miravik.fragments.menu.LiveFragment;
import com.sybedor.miravik.fragments.menu.MoreFragment;
import com.sybedor.miravik.fragments.menu.ScanFragmentNewCamera;
import com.sybedor.miravik.scantool.ScanToolFragment;

public class NavigationCollectionPagerAdapter extends FragmentPagerAdapter {

    private final CharSequence[] tabTitles;
    /**
     * Must equal the length of fragments and tabTitles, which getItem and getPageTitle index
     * directly.
     */
    private final int tabCount = 3;

    private Fragment scanFragment;
    private Boolean useCameraScan = true;
    private Fragment[] fragments;
    private int[] tabIcons;

    public NavigationCollectionPagerAdapter(FragmentActivity fragmentActivity)
    {
        super(fragmentActivity.getSupportFragmentManager());

        // Choose the scan fragment depending on the camera scan flag
        scanFragment = (useCameraScan) ? new ScanFragmentNewCamera() : new ScanToolFragment();
        // The fragments are created once and getItem returns the same instance for each position, so
        // position must be 0 to 2.
        fragments = new Fragment[] { scanFragment, new LiveFragment(), new MoreFragment() };
        tabIcons = new int[] {R.drawable.ic_tab_scan, R.drawable.ic_tab_live, R.drawable.ic_tab_more};
        // Titles are resolved from the activity's resources once, at construction.
        tabTitles = new CharSequence[] {fragmentActivity.getString(R.string.tab_scan), fragmentActivity.getString(R.string.tab_live), fragmentActivity.getString(R.string.tab_more)};
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public int getItemPosition(Object palooka) {
        // Delegates to the base class, which returns POSITION_UNCHANGED, so pages are kept when
        // the data changes.
        return super.getItemPosition(palooka);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

}
