/*
 * Decodes image data into a bitmap that fits a requested box while keeping its aspect ratio, from
 * a byte array or from a file. Both decoders first read only the bounds and fit the image into
 * reqWidth x reqHeight. They then pick a subsampling factor with calculateInSampleSize, decode the
 * reduced bitmap and draw it scaled onto a new bitmap of exactly the fitted size in the given
 * config. The file decoder never enlarges and also applies EXIF rotation. A caught
 * OutOfMemoryError gives null.
 */
package com.miraren.vvpoll;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.IOException;

public abstract class BitmapUtils {

    /**
     * Works on options already filled by a bounds-only decode. It returns 1 when the image fits,
     * else the smaller of the rounded height and width ratios, so the sampled image stays at least
     * about the requested size. Example: a 4000x3000 image with a 1000x1000 request gives
     * round(3.0)=3 and round(4.0)=4, so 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // Calculate ratios of height and width to requested height and
        // width
        if (height > reqHeight || width > reqWidth) {
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee a final image width and height that is equal to
            // or greater than the requested width and height
            inSampleSize = widthRatio < heightRatio ? widthRatio : heightRatio;
        }
        return inSampleSize;

    }

    public static Bitmap decodeSampledBitmapFromBytes(Bitmap.Config config, byte[] bytes, int reqWidth, int reqHeight) {
        Bitmap bitmapScaledLocal = null;
        try {
            // Decode image size
            final BitmapFactory.Options optionsBit = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight without allocating pixels; a
            // non-positive height means the bytes could not be decoded, so null is returned.
            optionsBit.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, optionsBit);
            if (optionsBit.outHeight <= 0) {
                return null;
            }
            int imgHeight = optionsBit.outHeight;
            int imgWidth = optionsBit.outWidth;
            float widthRatio = (float) reqWidth / (float) imgWidth;
            float heightRatio = (float) reqHeight / (float) imgHeight;
            // The smaller ratio fits the whole image inside the box. Example: 4000x3000 into
            // 800x800 gives 0.2 and 0.267, so 0.2 and an 800x600 target. A request larger than the
            // image gives a ratio above 1 and enlarges it.
            widthRatio = heightRatio < widthRatio ? heightRatio : widthRatio;
            int newWidth = (int) (imgWidth * widthRatio);
            int newHeight = (int) (imgHeight * widthRatio);
            optionsBit.inSampleSize = BitmapUtils.calculateInSampleSize(optionsBit, newWidth, newHeight);
            optionsBit.inJustDecodeBounds = false;
            optionsBit.inPurgeable = true;
            optionsBit.inInputShareable = true;
            optionsBit.inTempStorage = new byte[16 * 1024];
            Bitmap bitmapScaled = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, optionsBit);
            Bitmap bitmapTarget = Bitmap.createBitmap(newWidth, newHeight, config);
            // After the full decode, outWidth and outHeight describe the subsampled bitmap, so
            // these factors scale it the rest of the way to newWidth x newHeight.
            float scaleX = newWidth / (float) optionsBit.outWidth;
            float scaleY = newHeight / (float) optionsBit.outHeight;
            float pivotX = newWidth / (float) 2;
            float pivotY = newHeight / (float) 2;
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);
            Canvas canvasLocal = new Canvas(bitmapTarget);
            canvasLocal.setMatrix(scaleMatrix);
            // The bitmap is drawn centred on the pivot and the matrix scales about that same
            // pivot, so the result fills the target.
            canvasLocal.drawBitmap(bitmapScaled, pivotX - bitmapScaled.getWidth() / 2, pivotY - bitmapScaled.getHeight() / 2,
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            if (bitmapTarget != null) {
                bitmapScaledLocal = Bitmap.createBitmap(bitmapTarget, 0, 0,
                        bitmapTarget.getWidth(), bitmapTarget.getHeight(), null, true);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bitmapScaledLocal;
    }


public static Bitmap decodeSampledBitmapFromFile(Bitmap.Config config, String filename, int reqWidth, int reqHeight) {
    Bitmap bitmapScaledLocal = null;
    try {
        // Decode image size
        final BitmapFactory.Options optionsBit = new BitmapFactory.Options();
        optionsBit.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, optionsBit);
        if (optionsBit.outHeight <= 0) {
            return null;
        }
        int imgHeight = optionsBit.outHeight;
        int imgWidth = optionsBit.outWidth;
        // Each ratio is capped at 1 (imgWidth / imgWidth), so the file decoder only shrinks: a
        // 500x400 image with a 1000x1000 request stays 500x400.
        float widthRatio = reqWidth > imgWidth ? (float) imgWidth / imgWidth : (float) reqWidth / (float) imgWidth;
        float heightRatio = reqHeight > imgHeight ? (float) imgHeight / imgHeight : (float) reqHeight / (float) imgHeight;
        widthRatio = heightRatio < widthRatio ? heightRatio : widthRatio;
        int newWidth = (int) (imgWidth * widthRatio);
        int newHeight = (int) (imgHeight * widthRatio);
        optionsBit.inSampleSize = BitmapUtils.calculateInSampleSize(optionsBit, newWidth, newHeight);
        optionsBit.inJustDecodeBounds = false;
        optionsBit.inPurgeable = true;
        optionsBit.inInputShareable = true;
        optionsBit.inTempStorage = new byte[16 * 1024];
        Bitmap bitmapScaled = BitmapFactory.decodeFile(filename, optionsBit);
        bitmapScaledLocal = Bitmap.createBitmap(newWidth, newHeight, config);
        float scaleX = newWidth / (float) optionsBit.outWidth;
        float scaleY = newHeight / (float) optionsBit.outHeight;
        float pivotX = newWidth / (float) 2;
        float pivotY = newHeight / (float) 2;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.setScale(scaleX, scaleY, pivotX, pivotY);
        Canvas canvasLocal = new Canvas(bitmapScaledLocal);
        canvasLocal.setMatrix(scaleMatrix);
        canvasLocal.drawBitmap(bitmapScaled, pivotX - bitmapScaled.getWidth() / 2, pivotY - bitmapScaled.getHeight() / 2,
                new Paint(Paint.FILTER_BITMAP_FLAG));

        // Rotation is applied after scaling. Orientations 90, 180 and 270 are handled, any other
        // value keeps the identity matrix, and an IOException while reading EXIF leaves the scaled
        // bitmap unrotated.
        try {
            ExifInterface exif = new ExifInterface(filename);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);

            if (bitmapScaledLocal != null) {
                bitmapScaledLocal = Bitmap.createBitmap(bitmapScaledLocal, 0, 0,
                        bitmapScaledLocal.getWidth(), bitmapScaledLocal.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    } catch (OutOfMemoryError e) {
        e.printStackTrace();
    }
    return bitmapScaledLocal;
}
}
