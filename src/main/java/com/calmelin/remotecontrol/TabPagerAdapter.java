/*
 * Adapter for a RecyclerView that shows exactly one row: a holder containing a MyViewPager and a
 * ColorTrackTabLayout linked to it. The holder sizes its content layout to the screen height minus
 * the toolbar, status bar and navigation bar heights, so the pages fill the space left by those
 * bars. Each bind creates a new MyViewPagerAdapter over the page titles and sets it on the pager.
 * On detach the adapter drops its activity and clears the titles, so detaching must come after all
 * creating and binding.
 */
package com.calmelin.remotecontrol;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.calmelin.display.ScreenUtils;
import com.quanma.smarthome.R;
import com.zhy.view.ColorTrackTabLayout;

import java.util.List;

/**
 * 分页适配器
 */
public class TabPagerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private FragmentActivity activity;
    /**
     * Held by reference; onDetachedFromRecyclerView clears it, which empties the caller's list
     * too.
     */
    private List<String> pageTitles;

    public TabPagerAdapter(FragmentActivity activity, List<String> pageTitles)
    {
        super();
        this.activity = activity;
        this.pageTitles = pageTitles;
    }

    public class TabPagerViewHolder extends RecyclerView.ViewHolder
    {
        public MyViewPager viewPager;
        public ColorTrackTabLayout tabLayout;

        public TabPagerViewHolder(View viewItem)
        {
            super(viewItem);

            RelativeLayout layoutContent = (RelativeLayout)viewItem.findViewById(R.id.layout_content);
            // 动态设置根布局的高度
            ViewGroup.LayoutParams params = layoutContent.getLayoutParams();

            // 获取屏幕高度
            int screenHeight = ScreenUtils.getScreenSize(TabPagerAdapter.this.activity).height;

            // getDimension gives pixels as a float; the cast truncates, so 56.7 becomes 56.
            int toolbarHeight = (int)TabPagerAdapter.this.activity.getResources().getDimension(R.dimen.toolbar_hei);
            // 获取状态栏高度
            int statusBarHeight = ScreenUtils.getStatusBarHeight((Context)TabPagerAdapter.this.activity);
            
            // 获取导航栏高度
            int navigationBarHeight = ScreenUtils.getNavigationBarHeight(TabPagerAdapter.this.activity);

            // 设置根布局的高度为屏幕高度减去工具栏、状态栏和导航栏高度
            params.height = screenHeight - toolbarHeight - statusBarHeight;
            // For a 1920 px screen with a 168 px toolbar, 72 px status bar and 144 px navigation
            // bar, the content gets 1536 px.
            params.height -= navigationBarHeight;

            // 应用新的高度
            layoutContent.setLayoutParams(params);

            viewPager = (MyViewPager)viewItem.findViewById(R.id.view_pager);
            tabLayout = (ColorTrackTabLayout)viewItem.findViewById(R.id.colortrack);
            // Both are set to tab 0 before setupWithViewPager links tabs and pager; the pager gets
            // its adapter only later, in onBindViewHolder.
            tabLayout.setLastSelectedTabPosition(0);
            tabLayout.setCurrentItem(0);

            tabLayout.setupWithViewPager(viewPager);

            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
            {
                @Override
                public void onTabSelected(TabLayout.Tab tab)
                {
                    // The byte cast keeps positions 0 to 127 unchanged; a position of 128 or more
                    // wraps to a negative value and takes the error branch.
                    byte pos = (byte) tab.getPosition();
                    if (pos < 0 )
                    {
                        Toast.makeText(TabPagerAdapter.this.activity, R.string.error_page_outofrange, Toast.LENGTH_SHORT)
                                .show();
                    }
                    else
                    {
                        tabLayout.setSelectedView(pos);  // 设置当前选中标签的位置
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab)
                {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab)
                {

                }
            });
        }
    }

    @Override
    public int getItemCount()
    {
        // Always one row, so onCreateViewHolder and onBindViewHolder serve this single tab page
        // holder.
        return 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // A new pager adapter is built on every bind, given the activity's support FragmentManager
        // and the shared titles list.
        MyViewPagerAdapter pagerAdapter = new MyViewPagerAdapter(activity,
                activity.getSupportFragmentManager(), pageTitles);
        TabPagerViewHolder viewHolder = (TabPagerViewHolder)holder;
        viewHolder.viewPager.setAdapter(pagerAdapter);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View viewItem = inflater.inflate(R.layout.viewpage_layout, parent, false);
        return new TabPagerViewHolder(viewItem);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView)
    {
        super.onDetachedFromRecyclerView(recyclerView);
        // After this, activity is null and the shared titles list is empty, so creating or binding
        // a holder would no longer work.
        activity = null;
        if(pageTitles != null)
        {
            pageTitles.clear();
            pageTitles = null;
        }
    }
}
