/*
 * Gallery adapter for the screenshot strip of the app detail screen, with one item per entry of
 * the given path array. Each item is a new ImageView that ImageLoader fills from a fixed server
 * prefix plus the path, with the storage image directory passed along. Items are a fixed width and
 * fill the gallery's height.
 */
package com.quararex.recommend.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.quararex.recommend.util.ImageLoader;
import com.quararex.recommend.helper.StoragePaths;

class ScreenshotGalleryAdapter extends BaseAdapter {
    private Context context;
    private float density;
    private String[] imageUrls;

    /**
     * Converted to pixels with the screen density, so at density 2.0 an item is 280 px wide.
     */
    private final int ITEM_WIDTH_DP = 140;

    final AppDetailActivity activity;

    ScreenshotGalleryAdapter(
            AppDetailActivity activity,
            Context context,
            String[] imageUrls) {
        this.activity = activity;
        this.context = context;
        this.imageUrls = imageUrls;
        // Read once at construction, so every item uses the same width.
        this.density = this.context.getResources().getDisplayMetrics().density;
    }

    public int getCount() {
        return imageUrls.length;
    }

    public Object getItem(int position) {
        return imageUrls[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView img = new ImageView(context);
        String itemUrl = imageUrls[position];
        // A null or empty path shows a blank image and makes no load request.
        if (itemUrl == null || "".equals(itemUrl)) {
            img.setImageDrawable(null);
        } else {
            ImageLoader.display(context, img,
                    "http://res.m.example" + itemUrl,
                    StoragePaths.getImageDir());
        }

        img.setAdjustViewBounds(true);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        // The width is cast to int, which truncates: 140 × 1.5 gives exactly 210 px.
        img.setLayoutParams(new Gallery.LayoutParams((int) (ITEM_WIDTH_DP * density),
                Gallery.LayoutParams.FILL_PARENT));
        return img;
    }

}
