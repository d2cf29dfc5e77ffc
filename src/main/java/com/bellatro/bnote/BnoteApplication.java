package com.bellatro.bnote;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import cn.jpush.android.api.JPushInterface;

import com.bellatro.bnote.util.LogUtil;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.squareup.otto.Bus;

public class BnoteApplication extends Application {
	/**
	 * Shared event bus. MainActivity registers on it to receive push message count events.
	 */
	public static Bus bus = new Bus();
	
	@Override
	public void onCreate() {
		super.onCreate();
		Context context = getApplicationContext();
		initImageLoader(context);
		//极光推送
		JPushInterface.setDebugMode(LogUtil.isBebug());
		JPushInterface.init(context);
		
	}
	
	private void initImageLoader(Context context) {
		int memoryCacheSize;  
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {  
		    int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();  
		    // The cache is one eighth of the per-app memory class, divided first as an integer.
		    // For example, 64 MB gives 8 MB and 24 MB gives 3 MB.
		    memoryCacheSize = (memClass / 8) * 1024 * 1024;
		} else {
			memoryCacheSize = 2 * 1024 * 1024;
		}
		// Reduced thread priority keeps decoding from competing with the UI. LIFO serves the most
		// recent display request first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context) 
			        .threadPriority(Thread.NORM_PRIORITY - 2) 
			        .memoryCacheSize(memoryCacheSize)
			        .denyCacheImageMultipleSizesInMemory()
			        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
			        .tasksProcessingOrder(QueueProcessingType.LIFO) 
			        .build();
		ImageLoader.getInstance().init(config);
	}
	
}
