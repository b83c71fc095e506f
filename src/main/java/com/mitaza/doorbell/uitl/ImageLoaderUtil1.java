/*
 * Sets up universal-image-loader for the picture grids. getImageLoader returns the library's
 * shared ImageLoader and getImageLoaderConfiguration gives the set-up to init it with. The
 * getPhotoImageOption pair give the options for each displayImage call. A caller such as
 * NineGridTestLayout checks isInited before init, because the shared loader takes its
 * configuration only once.
 */
package com.mitaza.doorbell.uitl;

import android.content.Context;
import android.graphics.Bitmap;

import com.mitaza.doorbell.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * The app's one universal-image-loader set-up: the shared loader, its configuration and the
 * display options of the picture lists.
 */
public class ImageLoaderUtil1 {

    public static ImageLoader getImageLoader() {
        return ImageLoader.getInstance();
    }

    public static ImageLoaderConfiguration getImageLoaderConfiguration(Context context) {
        // The application context keeps the configuration from holding an activity. Loads run
        // below normal thread priority, the newest request first (LIFO), and only one size of each
        // image is kept in memory.
        return new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
    }

    /**
     * Scaled down to the view (EXACTLY).
     */
    public static DisplayImageOptions getPhotoImageOption() {
        return getPhotoImageOption(ImageScaleType.EXACTLY);
    }

    /**
     * Local pictures: the loading picture meanwhile and on failure, kept in memory only.
     */
    public static DisplayImageOptions getPhotoImageOption(ImageScaleType scaleType) {
        // Nothing is written to the disk cache, since the pictures are local files already.
        // RGB_565 takes two bytes a pixel, and EXIF orientation is applied.
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.album_default_loading_pic)
                .showImageForEmptyUri(R.mipmap.album_default_loading_pic)
                .showImageOnFail(R.mipmap.album_default_loading_pic)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(scaleType)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }
}
