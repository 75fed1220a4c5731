/* Stand-in for the banner widget's click listener (com.youth.banner, 1.4 API): told the tapped position. */
package com.youth.banner.listener;

public interface OnBannerListener {
    void OnBannerClick(int position);
}
