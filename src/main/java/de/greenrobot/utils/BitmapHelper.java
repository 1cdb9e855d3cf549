package de.greenrobot.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapHelper {
    private final Context context;
    private final BitmapFactory.Options options;

    /** options may be null for the decoder's defaults. */
    public BitmapHelper(Context context, BitmapFactory.Options options) {
        this.context = context;
        this.options = options;
    }

    /** Decodes the drawable resource and returns it turned clockwise by the given degrees. */
    public Drawable getRotatedDrawable(int resId, float degrees) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, options);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return new BitmapDrawable(context.getResources(), rotated);
    }
}
