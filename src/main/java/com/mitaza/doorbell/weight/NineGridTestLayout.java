/*
 * Shows the pictures of one log record as square cells in rows of three. setUrlList and
 * setIsShowAll rebuild the child ImageViews through showPictures. onMeasure then derives the
 * height from the child count, and onLayout places each child by its index. Children are made in
 * mUrlList order, so a cell's position and its click index match the list. The shared image loader
 * is initialised lazily the first time pictures are shown.
 */
package com.mitaza.doorbell.weight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mitaza.doorbell.uitl.ImageLoaderUtil1;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of one log record in a grid of three columns, each cell square. Shows up to nine
 * pictures, or every one with setIsShowAll(true). A tap on a picture goes to the
 * OnClickImageInterface with its index, its url and the whole list.
 */
public class NineGridTestLayout extends ViewGroup {
    private static final int MAX_COUNT = 9;
    private static final int COLUMNS = 3;

    private final int mSpacing;
    private boolean mIsShowAll = false;
    private final List<String> mUrlList = new ArrayList<String>();
    private OnClickImageInterface mOnClickImageInterface;
    private DisplayImageOptions mOptions;

    public NineGridTestLayout(Context context) {
        this(context, null);
    }

    public NineGridTestLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NineGridTestLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The gap between cells is 3 dp in pixels, e.g. 9 px at density 3.0.
        mSpacing = (int) (3 * context.getResources().getDisplayMetrics().density);
    }

    public void setIsShowAll(boolean isShowAll) {
        if (mIsShowAll != isShowAll) {
            mIsShowAll = isShowAll;
            showPictures();
        }
    }

    /**
     * Shows the given pictures ("file://" or other universal-image-loader addresses); null or an
     * empty list shows none. The list is copied, so later additions show at the next call.
     */
    public void setUrlList(List<String> urlList) {
        List<String> list = urlList == null ? new ArrayList<String>() : urlList;
        // An equal list (same urls in the same order) keeps the current views, so setting the same
        // pictures again does not reload them.
        if (list.equals(mUrlList)) {
            return;
        }
        mUrlList.clear();
        mUrlList.addAll(list);
        showPictures();
    }

    public void setOnClickImageInterface(OnClickImageInterface onClickImageInterface) {
        mOnClickImageInterface = onClickImageInterface;
    }

    private void showPictures() {
        removeAllViews();
        // For example, 12 urls give 9 cells, or 12 once show-all is on.
        int count = mIsShowAll ? mUrlList.size() : Math.min(mUrlList.size(), MAX_COUNT);
        if (count == 0) {
            // With no children, onMeasure yields height 0; requestLayout makes that take effect.
            requestLayout();
            return;
        }
        ImageLoader imageLoader = ImageLoaderUtil1.getImageLoader();
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderUtil1.getImageLoaderConfiguration(getContext()));
        }
        if (mOptions == null) {
            mOptions = ImageLoaderUtil1.getPhotoImageOption();
        }
        for (int i = 0; i < count; i++) {
            final int index = i;
            final String url = mUrlList.get(i);
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnClickImageInterface != null) {
                        // The copy is taken at tap time, so the receiver cannot change this view's
                        // list.
                        mOnClickImageInterface.onClickImage(index, url, new ArrayList<String>(mUrlList));
                    }
                }
            });
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            imageLoader.displayImage(url, imageView, mOptions);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int cell = getCellSize(width);
        // Rows round up: 4 children give (4 + 2) / 3 = 2 rows.
        int rows = (count + COLUMNS - 1) / COLUMNS;
        // For a width of 300 px with no padding and 9 px spacing, the cell is (300 - 18) / 3 = 94
        // and 2 rows are 2 * 94 + 9 = 197 px tall.
        int height = rows == 0 ? 0 : rows * cell + (rows - 1) * mSpacing + getPaddingTop() + getPaddingBottom();
        // Every child is forced to exactly cell by cell, which keeps it square whatever its
        // LayoutParams say.
        int cellSpec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cell = getCellSize(r - l);
        for (int i = 0; i < getChildCount(); i++) {
            // With the 94 px cell, index 4 is column 1, row 1: left = paddingLeft + 103 and top =
            // paddingTop + 103.
            int left = getPaddingLeft() + (i % COLUMNS) * (cell + mSpacing);
            int top = getPaddingTop() + (i / COLUMNS) * (cell + mSpacing);
            getChildAt(i).layout(left, top, left + cell, top + cell);
        }
    }

    private int getCellSize(int width) {
        int inner = width - getPaddingLeft() - getPaddingRight() - (COLUMNS - 1) * mSpacing;
        // Clamped at 0 when the padding and gaps exceed the width.
        return Math.max(inner / COLUMNS, 0);
    }

    /**
     * urlList holds every url, including those beyond the nine shown.
     */
    public interface OnClickImageInterface {
        void onClickImage(int i, String url, List<String> urlList);
    }
}
