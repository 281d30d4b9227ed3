/*
 * Static helpers shared by the screens. Images are displayed through Universal Image Loader's
 * singleton, with caching switched by a flag and an optional callback when loading completes;
 * local paths are first wrapped as file URIs. Camera and gallery images shrink in two stages.
 * sampleSize picks a power-of-two decode factor from a bounds-only pass, and writeScaled then
 * scales the decoded bitmap to fit MAX_WIDTH by MAX_HEIGHT and writes it as JPEG at quality 90.
 * The remaining helpers convert dp and sp to pixels, sum a prefix of an int array and write a
 * bitmap under the app's root folder.
 */
package com.shop.xh.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.shop.xh.common.ConstValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 常用工具：提示、图片显示与压缩、尺寸换算
 */
public class MainUtils {

    /**
     * 图片加载完成后的回调
     */
    public interface CompleteListener {
        void doSomething();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * cache 为 true 时（网络图片）缓存到内存和磁盘；本地文件传 false，每次重新读取
     */
    public static void showImage(ImageView imageView, String uri, boolean cache) {
        showImage(imageView, uri, cache, null);
    }

    public static void showImage(ImageView imageView, String uri, boolean cache, final CompleteListener listener) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(cache).cacheOnDisk(cache).build();
        // Only onLoadingComplete is overridden, so the listener is not called when loading fails
        // or is cancelled.
        ImageLoader.getInstance().displayImage(uri, imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (listener != null) {
                    listener.doSomething();
                }
            }
        });
    }

    // 显示本地路径的图片
    public static void showFileImage(ImageView imageView, String path, boolean cache) {
        showImage(imageView, ImageDownloader.Scheme.FILE.wrap(path), cache);
    }

    /**
     * 相机拍照写入 file 后，压缩到 MAX_WIDTH x MAX_HEIGHT 以内写回原文件；没有照片时返回 null
     */
    public static File saveImage(File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = sampleSize(options);
        // Must be reset to false, or the second decode would return no bitmap.
        options.inJustDecodeBounds = false;
        // The second decode reads the same file, and the result overwrites it. A failed decode
        // yields null, which writeScaled returns unchanged.
        return writeScaled(BitmapFactory.decodeFile(file.getAbsolutePath(), options), file);
    }

    /**
     * 把相册选中的图片（content: 或 file: Uri）压缩后存到 target
     */
    public static File photoImage(Context context, Intent data, File target) {
        if (data == null || data.getData() == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream is opened twice because the bounds pass consumes the first one.
            InputStream in = resolver.openInputStream(data.getData());
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = sampleSize(options);
            options.inJustDecodeBounds = false;
            in = resolver.openInputStream(data.getData());
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            return writeScaled(bitmap, target);
        } catch (IOException e) {
            // Also reached when the Uri cannot be opened, since FileNotFoundException is an
            // IOException; the caller then gets null.
            e.printStackTrace();
            return null;
        }
    }

    // 最大的 2 的幂，使采样后的图仍不小于最终尺寸
    private static int sampleSize(BitmapFactory.Options options) {
        // Keeps doubling while one more halving would still meet either limit. For a 4000 by 3000
        // photo against limits of 1000 by 1000, sizes 1 and 2 pass because 2000 and 1000 are at
        // least 1000. At size 4, 500 and 375 both fall short, so the result is 4 and the decode is
        // 1000 by 750.
        int size = 1;
        while (options.outWidth / (size * 2) >= ConstValue.MAX_WIDTH
                || options.outHeight / (size * 2) >= ConstValue.MAX_HEIGHT) {
            size *= 2;
        }
        return size;
    }

    // 等比缩放到 MAX_WIDTH x MAX_HEIGHT 以内，存为 JPEG
    private static File writeScaled(Bitmap bitmap, File target) {
        if (bitmap == null) {
            return null;
        }
        // The smaller ratio keeps the aspect ratio while fitting both limits. A 1000 by 750 bitmap
        // against 800 by 800 gives min(0.8, 1.067) = 0.8, so it becomes 800 by 600.
        float scale = Math.min((float) ConstValue.MAX_WIDTH / bitmap.getWidth(),
                (float) ConstValue.MAX_HEIGHT / bitmap.getHeight());
        // Bitmaps already within the limits are never enlarged.
        if (scale < 1) {
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
        }
        // Creates the target's folder before the stream is opened.
        target.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(target);
            bitmap.compress(CompressFormat.JPEG, 90, out);
            out.close();
            return target;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before truncating rounds positive values to nearest: 3 dp at density 1.5 is
        // 4.5, plus 0.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, int sp) {
        // Same rounding, using scaledDensity, which also follows the user's font-size setting.
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    // counts 前 n 项之和
    public static int sum(int[] counts, int n) {
        int total = 0;
        for (int i = 0; i < n; i++) {
            total += counts[i];
        }
        return total;
    }

    /**
     * 保存到 根目录/folder/name.png
     */
    public static void saveToSDCard(String folder, Bitmap bitmap, String name, CompressFormat format) throws IOException {
        // folder is appended to the root with no separator, so it must carry its own.
        File dir = new File(ConstValue.getRoot() + folder);
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
        try {
            bitmap.compress(format, 100, out);
        } finally {
            // Runs in finally so the file is closed even when compress throws.
            out.close();
        }
    }
}
