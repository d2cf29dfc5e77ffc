/*
 * Universal Image Loader listener that fades in an image the first time its URI is shown after a
 * load that started with no cached copy. onLoadingStarted records whether the URI was then in the
 * memory or disk cache. onLoadingComplete reads that record to choose between fading in, setting
 * the bitmap directly, or purging the caches and redisplaying. Both collections are synchronized
 * because they are shared across load callbacks.
 */
package com.bellatro.bnote.widget;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/** 
 * 图片显示动画类
 * @ClassName: AnimateFirstDisplayListener 
 *  
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	/**
	 * A list, so every completed load appends the URI again, duplicates included.
	 */
	final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

	private boolean clearCache = false;

	/**
	 * The URIs whose load started with the image in a cache, read in onLoadingComplete.
	 */
	private final Set<String> cacheFoundImages = Collections.synchronizedSet(new HashSet<String>());

	private ImageLoader imageLoader = null;

	public AnimateFirstDisplayListener() {
		imageLoader = ImageLoader.getInstance();
	}

	public AnimateFirstDisplayListener(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public AnimateFirstDisplayListener(boolean clearCache, ImageLoader imageLoader) {
		this.clearCache = clearCache;
		this.imageLoader = imageLoader;
	}

	@Override
	public void onLoadingStarted(String imageUri, View view) {
		// Memory is checked first, and the disk cache only when memory holds nothing.
		List<String> memCache = MemoryCacheUtils.findCacheKeysForImageUri(imageUri, imageLoader.getMemoryCache());
		boolean cacheFound = !memCache.isEmpty();
		if (!cacheFound) {
			File discCache = DiskCacheUtils.findInCache(imageUri, imageLoader.getDiskCache());
			if (discCache != null) {
				cacheFound = discCache.exists();
			}
		}
		if (cacheFound) {
			cacheFoundImages.add(imageUri);
		} else {
			// Removal clears a cache-hit mark left by an earlier load of the same URI.
			cacheFoundImages.remove(imageUri);
		}
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage != null) {
			ImageView imageView = (ImageView) view;
			// For example, the first uncached load of a URI fades in over 500 ms, while a later
			// uncached load of it sets the bitmap with no animation.
			if (!cacheFoundImages.contains(imageUri)) {
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					// **** animate ****
					FadeInBitmapDisplayer.animate(imageView, 500/* 500毫秒 */);
				} else {
					imageView.setImageBitmap(loadedImage);
				}

			} else if (clearCache) {
				// With clearCache set, a cached image is removed from both caches before
				// displayImage runs again. With it off, this method leaves the view untouched.
				MemoryCacheUtils.removeFromCache(imageUri, imageLoader.getMemoryCache());
				DiskCacheUtils.removeFromCache(imageUri, imageLoader.getDiskCache());
				imageLoader.displayImage(imageUri, (ImageView) view);
			}
			// Recorded after every load with a non-null bitmap, whether or not it came from a
			// cache.
			displayedImages.add(imageUri);
		}
	}

}
