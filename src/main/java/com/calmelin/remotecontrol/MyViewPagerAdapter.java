/*
 * Supplies PageFragment pages to a ViewPager, one per title in the list, and records each live
 * page in mPageFragments at its position. instantiateItem fills that list, and destroyItem nulls
 * the slot instead of removing it, so later indices stay aligned with page positions.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MyViewPagerAdapter extends FragmentPagerAdapter {
    private static final boolean DEBUG = false;
    private static final String TAG = "MyViewPagerAdapter";
    private List<String> mTitleList;
    /**
     * Indexed by page position; slots are null for pages never created or already destroyed.
     */
    public ArrayList<PageFragment> mPageFragments;
    private Context mContext;

    public MyViewPagerAdapter(Context context, FragmentManager fm, List<String> list) {
        super(fm);
        if (list == null) {
            new IllegalArgumentException("The list cannot be null");
            return;
        }
        mTitleList = list;
        mPageFragments = new ArrayList<PageFragment>();
        mContext = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Setting null keeps the list size and indices unchanged; the slot was created earlier by
        // instantiateItem for this position.
        mPageFragments.set(position, null);
    }

    @Override
    public int getCount() {
    
        // The title list fixes the page count, so it must not change without notifying the
        // adapter.
        return mTitleList.size();
    }

    @Override
    public Fragment getItem(int position) {
        Bundle b = new Bundle();
        // The position is stored as a byte, so it is carried unchanged only for 0 through 127;
        // position 200 would arrive as -56.
        b.putByte("PageIndex", (byte) position);
        return Fragment.instantiate(mContext, PageFragment.class.getName(), b);
    }

    @Override
    public CharSequence getPageTitle(int position) {
    
        return mTitleList.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass reuses a fragment the FragmentManager already holds for this position and
        // calls getItem only otherwise.
        PageFragment createdFragment = (PageFragment) super.instantiateItem(container, position);

        if (createdFragment.getView() != null) {
            if (createdFragment.getView().getParent() == null) {
                container.addView(createdFragment.getView());
            }
        }
        Bundle b = new Bundle();
        b.putByte("PageIndex", (byte) position);
        // Fragments made by getItem already carry PageIndex, so this only fills in a fragment that
        // has no arguments.
        if (createdFragment.getArguments() == null) {
            createdFragment.setArguments(b);
        }
        // Gaps before position are filled with null, so list index equals
        // position. Example: size 1 and position 3 fill 1 and 2, then add 3.
        if (position >= mPageFragments.size()) {
            for (int n = mPageFragments.size(); n < position; n++) {
                mPageFragments.add(n, null);
            }
            mPageFragments.add(position, createdFragment);
        } else {
            mPageFragments.set(position, createdFragment);
        }
        return createdFragment;
    }
}
