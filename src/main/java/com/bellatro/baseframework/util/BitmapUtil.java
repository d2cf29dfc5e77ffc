/*
 * Static helpers that transform Android bitmaps: size-driven compression, greyscale conversion,
 * scaling and rotation, rounded corners and a mirrored reflection. Both compressBitmap overloads
 * first encode into an in-memory ByteArrayOutputStream to measure the output size and then pick a
 * quality from it. The stream overload downsizes through redefineImage2Bitmap first, and
 * redefineImage2Drawable wraps that method's result in a BitmapDrawable. Calls share no state
 * apart from constants.
 */
package com.bellatro.baseframework.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmap相关的工具类
 * 
 */
public class BitmapUtil {
    private static final String TAG = BitmapUtil.class.getSimpleName();

    /**
     * 最高画质
     */
    private static final int MAX_QUALITY = 100;
    /**
     * Default size limit in kilobytes, used by compressBitmap when maxSize is zero or negative.
     */
    private static final int IMAGE_SIZE = 100;

    /**
     * Compress the bitmap image to the given compressFormat, quality.
     * 
     * @param bitmap
     * @param compressFormat
     * @param maxSize
     * @return
     */
    public static Bitmap compressBitmap(final Bitmap bitmap, final CompressFormat compressFormat, int maxSize) {
        if (null == bitmap) {
            throw new IllegalArgumentException("Parameter bitmap cannot be null!");
        }

        if (maxSize <= 0) {
            maxSize = IMAGE_SIZE;
        }

        Bitmap result = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, MAX_QUALITY, baos);
        // The loop compares whole kilobytes, and integer division rounds down, e.g. 102,399 bytes
        // counts as 99 KB and already passes a 100 KB limit.
        int oriSize = baos.toByteArray().length;

        int quality = MAX_QUALITY;
        int lastSize = 0;

        // Lower the quality step by step until the size fits or stops shrinking
        while (oriSize / 1024 > maxSize) {
            // Each pass lowers quality by 10 from 100 (90, 80 … 0) and re-encodes into the emptied
            // buffer.
            lastSize = oriSize;
            baos.reset();

            quality = quality - 10;
            if (quality < 0) {
                quality = 0;
            }

            bitmap.compress(compressFormat, quality, baos);
            oriSize = baos.toByteArray().length;
            // Stops when the new encoding is no smaller than the previous one. Once quality is
            // clamped at 0 the size repeats, so this also ends the loop when the limit cannot be
            // reached.
            if (lastSize <= oriSize && lastSize != 0) {
                break;
            }
        }
        // Decodes the last encoding tried. The result is a new Bitmap with the same pixel size and
        // the lossy artefacts; only the encoded size was reduced.
        final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        result = BitmapFactory.decodeStream(bais);

        return result;
    }

    /**
     * Compress the bitmap image to the given compressFormat and write it to the stream.
     * 
     * @param bitmap
     * @param compressFormat
     * @param os
     */
    public static void compressBitmap(final Bitmap bitmap, final CompressFormat compressFormat, final OutputStream os) {
        // Writes to os at a quality chosen from the size at full quality. os is not closed here.
        // A failure is thrown on as an IllegalStateException, so os may hold only part of the data.
        if (null == bitmap) {
            throw new IllegalArgumentException("Parameter bitmap cannot be null!");
        }

        Bitmap result = null;
        ByteArrayOutputStream baos = null;
        ByteArrayInputStream bais = null;
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        int wid;
        int hig;
        // wid is set to the longer side so that the 1280 cap applies to whichever dimension is
        // larger.
        if (width >= height) {
            wid = width;
            hig = height;
        }
        else {
            wid = height;
            hig = width;
        }

        float scale = 1.0f;
        if (wid < 1280) {
            // do not change scale
        }
        else {
            // The longer side becomes 1280 and both sides use the same factor, e.g. 2560x1440
            // gives scale 0.5 and 1280x720.
            scale = 1280f / wid;
        }

        // wid and hig now mean target width and height, not longer and shorter side; the int cast
        // truncates.
        wid = (int) (width * scale);
        hig = (int) (height * scale);

        try {
            // With scale 1 the sizes equal the source and rotate is 0, so this returns the
            // caller's bitmap itself rather than a copy.
            result = redefineImage2Bitmap(bitmap, wid, hig, 0);
            baos = new ByteArrayOutputStream();
            result.compress(compressFormat, MAX_QUALITY, baos);
            // The full-quality size, in KB, only chooses the final quality. This encoding is then
            // discarded.
            final int oriSize = baos.toByteArray().length / 1024;

            int rate;
            // E.g. 1500 KB at full quality lies in the 1024–2047 band and is written at 60; 2048
            // and above gives 40, under 1024 gives 80.
            if (oriSize >= 2048) {
                rate = 40;
            }
            else if (oriSize >= 1024) {
                rate = 60;
            }
            else {
                rate = 80;
            }

            baos.reset();
            if (!result.compress(compressFormat, rate, os)) {
                throw new IOException("Bitmap could not be compressed");
            }
        } catch (Exception e) {
            // the bitmap is recycled below
            throw new IllegalStateException(e);
        } finally {
            // Only one bitmap is recycled. That is the resized result when there is one, which is
            // the caller's own bitmap when no scaling happened; otherwise it is the input, when
            // resizing failed before result was set.
            if (null != result) {
                result.recycle();
            }
            else {
                bitmap.recycle();
            }
            try {
                if (null != baos) {
                    baos.flush();
                    baos.close();
                }
                if (null != bais) {
                    bais.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 转换为灰度图片
     * 
     * @return
     */
    public static Bitmap convertGreyBitmap(Bitmap image) {
        // Reads all pixels into one row-major array (index width*i+j), replaces each with a grey
        // value and writes them to a new bitmap. The source is not modified.
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        int alpha = 0xFF << 24; // 不透明
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int grey = pixels[width * i + j];
                int red = ((grey & 0x00FF0000) >> 16);
                int greenVal = ((grey & 0x0000FF00) >> 8);
                int blueVal = ((grey & 0x000000FF));
                // Weights add to 1.0, e.g. red 200, green 100, blue 50 gives 60+59+5.5 = 124.5,
                // truncated to 124. The source alpha is ignored.
                grey = (int) ((float) red * 0.3 + (float) greenVal * 0.59 + (float) blueVal * 0.11);
                grey = alpha | (grey << 16) | (grey << 8) | grey;
                pixels[width * i + j] = grey;
            }
        }
        // RGB_565 has no alpha and 5–6 bits per channel, so the 8-bit grey is quantized when
        // stored.
        Bitmap result = Bitmap.createBitmap(width, height, Config.RGB_565);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    public static Drawable convertGreyDrawble(Context ctx, int id) {
        Drawable drawble = ctx.getResources().getDrawable(id);
        return convertGreyDrawble(drawble);
    }

    public static Drawable convertGreyDrawble(Drawable drawble) {
        // mutate() gives this drawable its own state, so the filter does not also grey other
        // drawables loaded from the same resource. The passed drawable itself is changed and
        // returned.
        drawble.mutate();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 maps every color to its grey equivalent.
        cm.setSaturation(0);
        ColorMatrixColorFilter cmcFilter = new ColorMatrixColorFilter(cm);
        drawble.setColorFilter(cmcFilter);
        return drawble;
    }

    /**
     * 改变Bitmap图片的大小与角度
     * 
     * @param bitmap
     *        原Bitmap
     * @param newWidth
     *        新宽度
     * @param newHeight
     *        新高度
     * @param rotate
     *        旋转角度
     * @return 新Bitmap
     * @throws IllegalArgumentException
     */
    public static Bitmap redefineImage2Bitmap(final Bitmap bitmap, final int newWidth, final int newHeight,
        final int rotate) throws IllegalArgumentException {
        if (null == bitmap) {
            throw new IllegalArgumentException("Parameter bitmap cannot be null!");
        }

        final int width = bitmap.getWidth(); // 取得图片的宽
        final int height = bitmap.getHeight(); // 取得图片的高

        Log.v(TAG, "original bitmap width:" + width + ", height:" + height + ", new bitmap width:" + newWidth
            + ", height:" + newHeight + ", rotate:" + rotate);

        // Returns the input instance when nothing changes, so recycling the result also recycles
        // the input in that case.
        if (width == newWidth && height == newHeight && rotate == 0) {
            return bitmap;
        }

        // 创建操作图片用的矩阵对象
        Matrix matrix = new Matrix();
        // 缩放图片动作，计算缩放率，新尺寸除原始尺寸
        if (newWidth > 0 && newHeight > 0) {
            // Per-axis factors, e.g. 200x100 to 100x100 gives 0.5 and 1.0. If either new size is
            // zero or negative, scaling is skipped and only rotation applies, still producing a
            // new bitmap.
            float scaleWidth = ((float) newWidth / width);
            float scaleHeight = ((float) newHeight / height);
            matrix.postScale(scaleWidth, scaleHeight);
        }
        // 旋转图片动作
        if (rotate != 0) {
            // Rotation is applied after scaling. createBitmap sizes the output to the transformed
            // bounds, so a 90-degree turn swaps width and height.
            matrix.postRotate(rotate);
        }

        // 创建新的图片
        final Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        return newBitmap;
    }

    /**
     * 得到重定义尺寸的bitmap转换为drawable
     * 
     * @param context
     *        上下文
     * @param bitmap
     *        原bitmap
     * @param newWidth
     *        新宽度
     * @param newHeight
     *        新高度
     * @param rotate
     *        旋转角度
     * @return Drawable
     * @throws IllegalArgumentException
     */
    public static Drawable redefineImage2Drawable(final Context context, final Bitmap bitmap, final int newWidth,
        final int newHeight, final int rotate) throws IllegalArgumentException {
        if (null == context) {
            throw new IllegalArgumentException("Parameter context cannot be null");
        }

        // 重定义bitmap
        final Bitmap redefinedBitmap = redefineImage2Bitmap(bitmap, newWidth, newHeight, rotate);

        // Passing the Resources lets the drawable scale to the display density.
        return new BitmapDrawable(context.getResources(), redefinedBitmap);
    }

    private static final int COLOR_WHITE = 255;
    private static final int COLOR_ALPHA = 0xFF000000;
    private static final int COLOR_ALPHA_RED = 0xFF0000;
    private static final int COLOR_ALPHA_GREEN = 0xFF00;
    private static final int COLOR_ALPHA_BLUE = 0xFF;

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPx) {
        // ARGB_8888 keeps an alpha channel, so the cut-off corners can stay transparent.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only the opaque alpha of this color matters; it marks the mask for SRC_IN.
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps the bitmap's pixels only where the rounded mask was drawn, which removes
        // the corners.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**  
    * 创建指定参数的倒影图片  
    * @param bitmap 原图  
    * @param gap 原图与倒影之间的间隔  
    */
    public static Bitmap createBitmapWithShadow(Bitmap bitmap, int gap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrixReflect = new Matrix(); // 实例一矩阵对象  
        matrixReflect.preScale(1, -1); // 垂直翻转  
        // Takes height/2 rows starting at row height/2, flipped vertically. For odd heights the
        // last row is left out, e.g. height 201 takes rows 100–199.
        Bitmap shadowImage = Bitmap.createBitmap(bitmap, 0, height / 2, width, height / 2, matrixReflect, false); // 取出一半  
        // The output is height + height/2 tall and the gap is not added. For 100x200 with gap 10,
        // the canvas is 300 tall, the reflection starts at 210 and its last 10 rows fall outside.
        Bitmap shadowBitmap = Bitmap.createBitmap(width, height / 2 + height, Config.ARGB_8888); // 创建另一张图的对象，该图宽原来图片的宽，高是原来图片的一半加原来图片的高
        Canvas canvas = new Canvas(shadowBitmap); // 创建一画布，画布大小希望是shadowBitmap  
        canvas.drawBitmap(bitmap, 0, 0, null); // 把原图画上去  
        Paint pGap = new Paint(); // 颜色，画笔特征对象  
        // A default Paint is opaque black, so the gap shows as a black band.
        canvas.drawRect(0, height, width, height + gap, pGap); // 涂上颜色，看得出来的间隔效果  
        canvas.drawBitmap(shadowImage, 0, height + gap, null); // 画上倒影图  
        Paint paint2 = new Paint();
        // Runs from the bottom of the original to past the canvas edge, fading alpha from 0x70 to
        // 0.
        LinearGradient shader2 = new LinearGradient(0, bitmap.getHeight(), 0, shadowBitmap.getHeight() + gap, 0x70FFFFFF, 0x00FFFFFF,
                Shader.TileMode.CLAMP);
        paint2.setShader(shader2);
        // DST_IN keeps what is already drawn, scaled by the gradient's alpha. The gap and the
        // reflection therefore fade toward transparent, while the original above stays unchanged.
        paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, bitmap.getHeight(), width, shadowBitmap.getHeight() + gap, paint2);
        return shadowBitmap; // 返回大的倒影图  
    }
}
