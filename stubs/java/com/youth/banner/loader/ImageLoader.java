/* Stand-in for the banner widget's image loader (com.youth.banner, 1.4 API): the app's class puts one image
 * into an ImageView of the banner. */
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
