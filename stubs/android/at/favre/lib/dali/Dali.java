/*
 * Stand-in for the Dali blur library, which no registry here serves: a small working replacement
 * with the calls NurburgFragment makes. It takes the bitmap the source view shows (nothing
 * happens when it shows none), scales it down by the downScale factor, box-blurs it with the
 * given radius, scales it back to the source's size when reScale was asked and sets it into the
 * target view. concurrent() does the work off the main thread and sets the result on it; no
 * cache is ever kept, so skipCache() has nothing to skip.
 */
package at.favre.lib.dali;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

public class Dali {

    public static Dali create(Context context) {
        return new Dali();
    }

    public BlurBuilder load(ImageView source) {
        return new BlurBuilder(source);
    }

    public static class BlurBuilder {
        private final ImageView mSource;
        private int mRadius = 1;
        private int mDownScale = 1;
        private boolean mConcurrent;
        private boolean mReScale;

        BlurBuilder(ImageView source) {
            mSource = source;
        }

        public BlurBuilder blurRadius(int radius) {
            mRadius = radius;
            return this;
        }

        public BlurBuilder downScale(int factor) {
            mDownScale = factor;
            return this;
        }

        public BlurBuilder concurrent() {
            mConcurrent = true;
            return this;
        }

        public BlurBuilder reScale() {
            mReScale = true;
            return this;
        }

        public BlurBuilder skipCache() {
            return this;
        }

        public void into(final ImageView target) {
            Drawable drawable = mSource.getDrawable();
            if (!(drawable instanceof BitmapDrawable)
                    || ((BitmapDrawable) drawable).getBitmap() == null) {
                return;
            }
            final Bitmap source = ((BitmapDrawable) drawable).getBitmap();
            if (!mConcurrent) {
                target.setImageBitmap(blur(source));
                return;
            }
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap blurred = blur(source);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            target.setImageBitmap(blurred);
                        }
                    });
                }
            }).start();
        }

        private Bitmap blur(Bitmap source) {
            int w = Math.max(1, source.getWidth() / mDownScale);
            int h = Math.max(1, source.getHeight() / mDownScale);
            Bitmap small = Bitmap.createScaledBitmap(source, w, h, true)
                    .copy(Bitmap.Config.ARGB_8888, true);
            int[] pixels = new int[w * h];
            small.getPixels(pixels, 0, w, 0, 0, w, h);
            pixels = boxBlur(pixels, w, h, 1, w);
            pixels = boxBlur(pixels, h, w, w, 1);
            small.setPixels(pixels, 0, w, 0, 0, w, h);
            return mReScale
                    ? Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true)
                    : small;
        }

        /**
         * Averages each pixel with its neighbours up to mRadius along one direction: length
         * pixels a line, step apart, and lines lineStep apart.
         */
        private int[] boxBlur(int[] in, int length, int lines, int step, int lineStep) {
            int[] out = new int[in.length];
            for (int line = 0; line < lines; line++) {
                for (int i = 0; i < length; i++) {
                    int a = 0, r = 0, g = 0, b = 0, n = 0;
                    for (int k = Math.max(0, i - mRadius); k <= Math.min(length - 1, i + mRadius); k++) {
                        int p = in[line * lineStep + k * step];
                        a += p >>> 24;
                        r += (p >> 16) & 0xff;
                        g += (p >> 8) & 0xff;
                        b += p & 0xff;
                        n++;
                    }
                    out[line * lineStep + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
                }
            }
            return out;
        }
    }
}
