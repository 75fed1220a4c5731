/*
 * Hands each Banner image load to Glide, using the application context so the load is not tied to
 * the lifecycle of the passed-in context.
 */
package com.calmelin.remotecontrol.loader;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.youth.banner.loader.ImageLoader;

public class GlideImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        //Glide 加载图片简单用法
        Glide.with(context.getApplicationContext()).load(path).into(imageView);

    }

}
