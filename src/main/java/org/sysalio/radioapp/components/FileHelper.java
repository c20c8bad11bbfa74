package org.sysalio.radioapp.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Image downloads and the branding background kept in internal storage.
 */
public class FileHelper {

    private static final String BACKGROUND_FILE = "background.png";
    private static final int TIMEOUT = 10 * 1000;

    private Context context;

    public FileHelper(Context context) {
        this.context = context;
    }

    /**
     * Downloads and decodes an image. Returns null for an empty URL or on any failure. With a
     * cache, a URL already in it is not downloaded again, and a new bitmap is put in it.
     */
    public static Bitmap getImageBitmap(String url, HashMap<String, Bitmap> cache) {
        if (Utils.isEmptyString(url)) return null;
        if (cache != null && cache.containsKey(url)) return cache.get(url);

        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoInput(true);
            InputStream is = conn.getInputStream();
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception e) {
            Log.e("FileHelper", "Image download failed: " + url, e);
        } finally {
            if (conn != null) conn.disconnect();
        }

        if (cache != null && bitmap != null) cache.put(url, bitmap);
        return bitmap;
    }

    public File getInternalBackgroundFile() {
        return new File(context.getFilesDir(), BACKGROUND_FILE);
    }

    /**
     * A null bitmap leaves any stored background as it is.
     */
    public void saveBackgroundToInternalStorage(Bitmap bitmap) {
        if (bitmap == null) return;
        try {
            FileOutputStream fos = new FileOutputStream(getInternalBackgroundFile());
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (IOException e) {
            Log.e("FileHelper", "Background not saved", e);
        }
    }

    /**
     * Returns the bitmap rotated clockwise by the given degrees.
     */
    public static BitmapDrawable imageRotation(Context context, Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return new BitmapDrawable(context.getResources(), rotated);
    }
}
