package com.evraro.caseopener3.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a view as a picture and shares it with other apps.
 */
public class CommonUtils {
    private static final String TAG = CommonUtils.class.getSimpleName();

    /**
     * Draws the view into a PNG in the app's cache folder and returns its path, or null when it
     * can't (for example a view that is not laid out yet). Each call overwrites the last picture.
     */
    public static String saveImage(View view) {
        File file = new File(view.getContext().getCacheDir(), "share.png");
        FileOutputStream out = null;
        try {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                    Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) return null;
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "Can't save the picture: " + e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return file.getAbsolutePath();
    }

    /**
     * Opens a chooser titled title to send the picture with the text. The picture goes out as a
     * content Uri of the app's FileProvider (a file Uri would throw for apps that target API 24
     * and up), readable by the chosen app.
     */
    public static void share(String imagePath, String title, String text, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context,
                context.getPackageName() + ".fileprovider", new File(imagePath)));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
