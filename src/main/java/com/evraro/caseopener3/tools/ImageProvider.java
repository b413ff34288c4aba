/*
 * Shows case and weapon images in an ImageView. It prefers a copy in the app's private "files"
 * directory and otherwise loads the image from Firebase Storage. One lazily created instance holds
 * both local subdirectories and the matching Storage references; show picks the pair by type and
 * loads the image with Glide.
 */
package com.evraro.caseopener3.tools;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.Constants;

import java.io.File;

public class ImageProvider
{
    public final static int TYPE_CASES = 1;
    public final static int TYPE_WEAPONS = 2;

    private final String TAG = getClass().getSimpleName();

    private static ImageProvider mInstance;

    private final File mBaseDir;
    private final File mCasesDir;
    private final File mWeaponDir;

    private final StorageReference mStorage;
    private final StorageReference mCasesReference;
    private final StorageReference mWeaponsReference;

    private ImageProvider()
    {
        mBaseDir = CasesApp.getInstance().getDir("files", Context.MODE_PRIVATE);
        mCasesDir = new File(mBaseDir, "cases");
        mWeaponDir = new File(mBaseDir, "weapons");

        // Create a storage reference from our app
        mStorage = FirebaseStorage.getInstance().getReferenceFromUrl(Constants.FIREBASE_STORAGE_URL);
        mCasesReference = mStorage.child("images").child("cases");
        mWeaponsReference = mStorage.child("images").child("weapons");
    }

    /**
     * Created on the first call and reused afterwards, so the directories and Storage references
     * are built once.
     */
    public static ImageProvider getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new ImageProvider();
        }
        return mInstance;
    }

    public void show(final Context context, final String externalPath, final int type,
                     final ImageView imageView)
    {
        File dir;
        StorageReference ref;
        switch (type)
        {
            case TYPE_CASES:
                dir = mCasesDir;
                ref = mCasesReference;
                break;

            case TYPE_WEAPONS:
                dir = mWeaponDir;
                ref = mWeaponsReference;
                break;

            // An unknown type returns before touching the view, which keeps whatever it already
            // showed.
            default:
                return;
        }
        File localFile = new File(dir, externalPath);

        if (localFile.exists())
        {
            Glide.with(context).load(localFile).dontAnimate().into(imageView);
        } else
        {
            // The URL lookup is asynchronous and only success is handled, so on failure the view
            // stays unchanged. show never writes the image into the local directories.
            ref.child(externalPath)
                    .getDownloadUrl()
                    .addOnSuccessListener(uri -> {
                        // Glide errors raised in the later callback are printed rather than
                        // thrown.
                        try
                        {
                            Glide.with(context).load(uri).dontAnimate().into(imageView);
                        } catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                    });
        }
    }
}
