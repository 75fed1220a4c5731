/* Stand-in for the banner widget (com.youth.banner.Banner, 1.4 API): one ImageView per image, filled by the
 * ImageLoader, shown one at a time; auto play turns to the next every 3 s; a tap reports the shown position. */
package com.youth.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private final List<Object> mImages = new ArrayList<>();
    private ImageLoader mImageLoader;
    private OnBannerListener mListener;
    private int mCurrent;
    private final Runnable mTurn = new Runnable() {
        @Override
        public void run() {
            show(mCurrent + 1);
            postDelayed(this, 3000);
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (mListener != null && getChildCount() > 0) mListener.OnBannerClick(mCurrent);
        });
    }

    public Banner setImages(List<?> images) {
        mImages.clear();
        mImages.addAll(images);
        return this;
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        mListener = listener;
        return this;
    }

    public Banner start() {
        removeAllViews();
        for (Object image : mImages) {
            // Images are switched by changing which view is visible, with no swipe or transition,
            // where the real banner pages through them in a ViewPager.
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            if (mImageLoader != null) mImageLoader.displayImage(getContext(), image, view);
        }
        // Unlike the real banner, start() does not begin auto play here, so startAutoPlay has to
        // be called for the images to turn.
        show(0);
        return this;
    }

    public void update(List<?> images) {
        setImages(images).start();
    }

    public void startAutoPlay() {
        removeCallbacks(mTurn);
        postDelayed(mTurn, 3000);
    }

    public void stopAutoPlay() {
        removeCallbacks(mTurn);
    }

    private void show(int position) {
        mCurrent = getChildCount() == 0 ? 0 : position % getChildCount();
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setVisibility(i == mCurrent ? VISIBLE : GONE);
    }
}
