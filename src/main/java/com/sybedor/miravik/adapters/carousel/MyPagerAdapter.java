/*
 * Supplies the carousel's pages and also serves as the pager's page transformer. There are
 * DataDetailActivity.colorCount pages, and each is a MyFragment given its wrapped position and
 * matching color. transformPage shrinks each page's root MyLinearLayout the farther the page sits
 * from the center.
 */
package com.sybedor.miravik.adapters.carousel;

import android.content.Context;
import android.view.View;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.sybedor.miravik.R;
import com.sybedor.miravik.activities.live.DataDetailActivity;
import com.sybedor.miravik.vehicle.BDPid;

public class MyPagerAdapter extends FragmentPagerAdapter implements
        ViewPager.PageTransformer {

    private Context context;
    private FragmentManager fragmentManager;
    private float pageScale;

    private MyLinearLayout primaryLayout = null;
    private MyLinearLayout secondaryLayout = null;

    private int currentPosition;

    private BDPid pid;
    int[] colors;

    public MyPagerAdapter(DataDetailActivity dataDetailActivity, FragmentManager fm, BDPid pid, int[] colors) {
        super(fm);
        this.fragmentManager = fm;
        this.context = dataDetailActivity;
        this.pid = pid;
        currentPosition = 0;
        this.colors = colors;
        setCurrentPosition(0);
    }

    @Override
    public void transformPage(View view, float position) {

        MyLinearLayout page = (MyLinearLayout) view
                .findViewById(R.id.root);

        // Both branches compute 1 - 0.67 * |position|: 0 gives 1, ±0.5 gives 0.665 and ±1 gives
        // 0.33; past about ±1.49 the result goes negative and is clamped to 0.
        float scale = 0;
        if (position > 0) {
            float distance = Math.abs(position);
            scale = 1 - distance * .67f;
        } else {
            float distance = Math.abs(position);
            scale = 1 + distance * (-.67f);
        }
        scale = (scale < 0) ? 0 : scale;
        page.setScaleBoth(scale);
    }


    @Override
    public Fragment getItem(int position) {
        /**
         * Get the current fragment
         */
        if (position == 0) {
            // The first page starts full size and the rest at .33, the scale transformPage gives a
            // page one step from the center.
            pageScale = 1;
        } else {
            pageScale = .33f;
        }

        // Position wraps by colorCount, so colors needs at least colorCount entries.
        return MyFragment.newInstance(context, (position % DataDetailActivity.colorCount),
                pageScale, colors[(position % DataDetailActivity.colorCount)]);
    }

    /**
     * Set the current index
     */
    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    @Override
    public int getCount() {
        return DataDetailActivity.colorCount;
    }

    @Override
    // Returning POSITION_NONE makes the pager recreate its fragments
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}
