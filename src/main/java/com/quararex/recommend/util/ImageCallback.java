package com.quararex.recommend.util;

import android.graphics.Bitmap;

/** Receives the bitmap an ImageLoadTask produced (null when loading failed). */
interface ImageCallback {
	void onLoaded(Bitmap result);
}
