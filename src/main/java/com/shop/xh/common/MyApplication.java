/*
 * Initializes process-wide services once, when the application starts: the cloud SDK with the app
 * id and key, MainActivity as the default push target, crash reporting, and the shared ImageLoader
 * singleton that other code uses to show images.
 */
package com.shop.xh.common;

import android.app.Application;
import android.os.Environment;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.PushService;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.shop.xh.ui.MainActivity;

import java.io.File;

public class MyApplication extends Application {

    private String APP_ID ="YOUR_APP_ID";
    private String APP_KEY = "YOUR_APP_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any AVQuery, such as the ones GoodsCommentFragment makes;
        // Application.onCreate runs before any activity is created.
        AVOSCloud.initialize(this, APP_ID, APP_KEY);
        PushService.setDefaultPushCallback(this, MainActivity.class);
        AVAnalytics.enableCrashReport(this, true);

        //获取缓存地址
        File cacheDir = new File(Environment.getExternalStorageDirectory()
                .toString() + ConstValue.ROOT_PATH + "cache");

        // The disk cache lives in a cache folder under the same root that ConstValue.getRoot()
        // builds; LIFO order with two threads makes the most recently requested images load first,
        // and bitmaps in memory are held by weak references.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCache(new WeakMemoryCache())
                .memoryCacheExtraOptions(480, 600)
                .threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
                .diskCache(new UnlimitedDiscCache(cacheDir)).diskCacheFileNameGenerator(new Md5FileNameGenerator()).diskCacheSize(10 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO).threadPoolSize(2)
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }
}
