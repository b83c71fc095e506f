/*
 * Reads the extras, titles the toolbar by log type, and pages through the paths with an inner
 * PagerAdapter. The adapter builds one ImageView per page and has the shared ImageLoader fill it.
 * The loader is initialised here if it has not been already, and mImgList is filled before the
 * adapter is attached, because the adapter reads it for its count and pages.
 */
package com.mitaza.doorbell;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaza.doorbell.uitl.ImageLoaderUtil1;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

/**
 * Shows the pictures of one call (logType 1) or alarm (logType 2) record full size, one page
 * each, starting at the tapped one. Extras: logImg (the "file://" paths), pos, logType.
 */
public class LogImgViewActivity extends AppCompatActivity {
    private ViewPager mViewPager;
    private ArrayList<String> mImgList;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log_img_view);

        Bundle bundle = getIntent().getExtras();
        // These are the defaults when there are no extras: the first page, the call-log title and
        // an empty list.
        int pos = 0;
        int logType = 1;
        if (bundle != null) {
            mImgList = bundle.getStringArrayList("logImg");
            pos = bundle.getInt("pos", 0);
            logType = bundle.getInt("logType", 1);
        }
        // getStringArrayList returns null for a missing key, so an empty list is used instead and
        // the pager shows no pages.
        if (mImgList == null) {
            mImgList = new ArrayList<>();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        // Any logType other than 2 gets the call-log title.
        title.setText(logType == 2 ? R.string.alarm_log_record : R.string.call_log_record);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_ab_up_white);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mImageLoader = ImageLoaderUtil1.getImageLoader();
        // The check avoids initialising the shared loader a second time when it is already set up.
        if (!mImageLoader.isInited()) {
            mImageLoader.init(ImageLoaderUtil1.getImageLoaderConfiguration(this));
        }
        // EXACTLY_STRETCHED decodes each picture scaled to the view's size, upscaling small ones,
        // and FIT_CENTER keeps the aspect ratio on screen.
        mOptions = ImageLoaderUtil1.getPhotoImageOption(ImageScaleType.EXACTLY_STRETCHED);

        mViewPager = (ViewPager) findViewById(R.id.log_img_pager);
        mViewPager.setAdapter(new ImgPagerAdapter());
        // pos 0 is already the first page, and an out-of-range pos is ignored; with 3 paths and
        // pos 5, the pager stays on page 0.
        if (pos > 0 && pos < mImgList.size()) {
            mViewPager.setCurrentItem(pos, false);
        }
    }

    private class ImgPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mImgList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the ImageView that instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(LogImgViewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The page must be added to the container before it is returned, or the pager shows
            // nothing for it.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mImageLoader.displayImage(mImgList.get(position), imageView, mOptions);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // This removes the view that instantiateItem added, so a page that is revisited is
            // rebuilt and its picture loaded again.
            container.removeView((View) object);
        }
    }
}
