/*
 * Creates the three pages once, in the constructor, and keeps them in comm, then serves them by
 * position. Because getItem never builds a new fragment, any code holding comm.myFragment1..3 sees
 * the same objects the pager shows.
 */
package com.draletro;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The three tab pages of MainActivity. The pages are kept in comm.myFragment1..3, and getItem
 * hands back those same instances, so MainActivity's timer can ask getItem(PAGE1) whether page 1
 * is showing.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private static final int PAGER_COUNT = 3;

    public MyFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        comm.myFragment1 = new MyFragment1();
        comm.myFragment2 = new MyFragment2();
        comm.myFragment3 = new MyFragment3();
    }

    @Override
    public int getCount() {
        return PAGER_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case MainActivity.PAGE1:
                return comm.myFragment1;
            case MainActivity.PAGE2:
                return comm.myFragment2;
            // Every position other than PAGE1 and PAGE2, out-of-range ones included, falls to page
            // 3.
            default:
                return comm.myFragment3;
        }
    }
}
