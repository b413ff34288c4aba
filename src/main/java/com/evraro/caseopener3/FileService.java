/*
 * Bound service that keeps the app's data files and their images in step with a list read from the
 * remote database. checkOrUpdateFiles reads the config node once. checkFiles then compares each
 * entry with the file name stored in preferences and with the local file's MD5, and queues a
 * download for missing, renamed or changed files. Each file download removes its key from the
 * pending list when it succeeds or fails, and the last one to end calls finishDownload to report
 * to the listener. For the cases and weapon types files, the images named inside the file are
 * fetched one at a time per directory as batches tracked in a map. The service stops itself when
 * no file downloads and no image batches remain.
 */
package com.evraro.caseopener3;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.reflect.TypeToken;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.FileConfig;
import com.evraro.caseopener3.model.WeaponType;
import com.evraro.caseopener3.tools.FileTools;
import com.evraro.caseopener3.tools.Preferences;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FileService extends Service {

    public static final String CASES_IMAGES_PATH = "cases";
    public static final String WEAPONS_IMAGES_PATH = "weapons";

    /**
     * Static; set in onCreate and cleared in onDestroy, so isRunning tells whether an instance
     * exists in this process.
     */
    private static boolean IS_RUNNING;
    private static final int WEAPONS_DOWNLOAD_NOTIFY_ID = 1;

    private final String TAG = getClass().getSimpleName();
    private final IBinder mBinder = new LocalBinder();
    private final StorageReference mStorage = FirebaseStorage.getInstance().getReferenceFromUrl(Constants.FIREBASE_STORAGE_URL);
    /**
     * Keys of the file downloads still pending in the current run. When it becomes empty, the run
     * finishes.
     */
    private final List<String> mOwnDownloadList = new ArrayList<>();
    /**
     * Image batches in progress, keyed by image directory. A present key means that directory is
     * already being filled, so a second batch for it is not started.
     */
    private final Map<String, ImagesDownloadListener> mImageDownloadListeners = new Hashtable<>();

    private File mInternalFileDir;
    private OnFilesCheckListener mOnFilesCheckListener;
    private NotificationManager mNotifyManager;
    private Preferences preferences;

    /**
     * Blocks a second check while one is running. It is cleared by finishDownload or by a config
     * read error.
     */
    private boolean isCheckOrUpdateFilesStarted = false;
    /** A download of this run failed with no earlier copy on hand, so the run ends without success. */
    private boolean isFileMissing = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The downloaded files and the image subdirectories live under this app-private directory.
        mInternalFileDir = getDir(Constants.INTERNAL_FILES_PATH, Context.MODE_PRIVATE);
        preferences = Preferences.with(this);
        Log.d(TAG, "Service created");
        IS_RUNNING = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand " + flags + " " + startId);
        // The system does not recreate the service after killing it; the work is started through
        // bound clients instead.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Later callbacks from downloads still running then reach no client.
        mOnFilesCheckListener = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Service destroyed");
        // Removes the weapons download notification if one is still shown.
        mNotifyManager.cancel(WEAPONS_DOWNLOAD_NOTIFY_ID);
        IS_RUNNING = false;
    }

    public static boolean isRunning() {
        return IS_RUNNING;
    }

    public void setOnFilesCheckListener(OnFilesCheckListener listener) {
        this.mOnFilesCheckListener = listener;
    }

    /**
     * While a run is in progress, only the listener is replaced and false is returned; the new
     * listener then gets that run's remaining callbacks.
     */
    public boolean checkOrUpdateFiles(OnFilesCheckListener listener) {
        mOnFilesCheckListener = listener;

        if (!isCheckOrUpdateFilesStarted) {
            isCheckOrUpdateFilesStarted = true;
        } else {
            return false;
        }

        DatabaseReference filesRef = FirebaseDatabase.getInstance().getReference("config");
        // Keeps this node synchronized in the local cache, so the single read can be answered from
        // it.
        filesRef.keepSynced(true);
        filesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Maps each child key to its config, which gives the expected file name and MD5.
                Map<String, FileConfig> configMap = new HashMap<>();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                    FileConfig config = snapshot.getValue(FileConfig.class);
                    configMap.put(snapshot.getKey(), config);
                }
                checkFiles(configMap);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Resets the flag so the caller can try again. No finishDownload runs, so the
                // service is not stopped here.
                isCheckOrUpdateFilesStarted = false;
                if (mOnFilesCheckListener != null)
                    mOnFilesCheckListener.onErrorGetConfig(databaseError);
            }
        });

        // Returns the started flag, which is true unless the read has already finished and cleared
        // it.
        return isCheckOrUpdateFilesStarted;
    }

    private void checkFiles(Map<String, FileConfig> configMap) {

        for (Map.Entry<String, FileConfig> itemConfig : configMap.entrySet()) {
            String fileKey = itemConfig.getKey();
            String fileName = itemConfig.getValue().file;

            // Preferences map each file key to the name of the file last downloaded for it; no
            // entry means the key was never downloaded.
            if (preferences.isExist(fileKey)) {

                String nameInPrefs = preferences.get(fileKey);
                File file = new File(mInternalFileDir, nameInPrefs);

                // The name is known but the file is gone from disk, so it is downloaded again
                // under the configured name.
                if (!file.exists()) {
                    Log.d(TAG, "File not exists " + nameInPrefs);
                    downloadFile(fileKey, fileName);
                    continue;
                }

                String newMd5 = itemConfig.getValue().md5;

                // A new name or a different MD5 triggers a download. For example, a stored
                // "cases_a.json" against a configured "cases_b.json" fetches the new file, and its
                // success deletes the old one. The same name with a different MD5 overwrites the
                // file in place.
                if (!fileName.equals(nameInPrefs) || !newMd5.equals(FileTools.calcMD5(file))) {
                    Log.d(TAG, "File not equals " + nameInPrefs);
                    file.deleteOnExit();
                    downloadFile(fileKey, fileName);
                } else if (fileKey.equals("weapon_types") || fileKey.equals("cases")) {
                    Log.d(TAG, "check and download images");
                    downloadImages(fileKey);
                }

            } else {
                Log.d(TAG, "File not known by key " + fileKey);
                downloadFile(fileKey, fileName);
            }
        }

        // Nothing was queued, so the run finishes now. Otherwise the last file download to end,
        // successful or not, calls finishDownload.
        if (mOwnDownloadList.isEmpty()) {
            finishDownload();
        }
    }

    private void downloadFile(String fileKey, String fileName) {
        // Saved under the configured name, so a renamed entry sits next to the old file until
        // onSuccess deletes the old one.
        File localFile = new File(mInternalFileDir, fileName);

        FileDownloadListener downloadListener = new FileDownloadListener(fileKey, fileName);
        // The key is queued before the download starts, so the check at the end of checkFiles sees
        // it. The download's success or failure removes it.
        mOwnDownloadList.add(fileKey);
        mStorage.child(fileName).getFile(localFile)
                .addOnSuccessListener(downloadListener)
                .addOnFailureListener(downloadListener);
    }

    /**
     * Clears the started flag so a later checkOrUpdateFiles can run, and reports success unless a
     * file is missing. The service stops only if no image batch is still in progress.
     */
    private void finishDownload() {
        isCheckOrUpdateFilesStarted = false;
        if (mOnFilesCheckListener != null && !isFileMissing)
            mOnFilesCheckListener.onSuccess();
        isFileMissing = false;
        if (mImageDownloadListeners.isEmpty()) {
            stopSelf();
        }
    }

    /**
     * Queues only the images not yet on disk; existing images are not checked for content. Returns
     * without a batch when the key has no images, when all of them exist, or when a batch for the
     * same directory is already running.
     */
    private void downloadImages(String fileKey) {
        List<String> allImageNames = new ArrayList<>();
        String imagesPath = fillImageNamesByFileKey(fileKey, allImageNames);
        if (imagesPath == null || allImageNames.isEmpty()) {
            return;
        }

        File imagesDir = new File(mInternalFileDir, imagesPath);
        // The return value is ignored, since an existing directory is fine.
        imagesDir.mkdir();

        List<String> imageForDownload = new ArrayList<>();
        for (String imageName : allImageNames) {
            File imageFile = new File(imagesDir, imageName);
            if (!imageFile.exists())
                imageForDownload.add(imageName);
        }

        if (imageForDownload.isEmpty()) {
            return;
        }

        Log.d(TAG, imageForDownload.size() + " images for download");

        // If a batch for this directory is already running, this call returns and leaves that
        // batch to finish its own list.
        if (mImageDownloadListeners.containsKey(imagesPath)) {
            Log.d(TAG, "already download");
            return;
        }

        ImagesDownloadListener imagesDownloadListener = new ImagesDownloadListener(imageForDownload, imagesPath);
        mImageDownloadListeners.put(imagesPath, imagesDownloadListener);
        downloadImage(imageForDownload.get(0), imagesDownloadListener);
    }

    /**
     * Starts one image download and records it as the batch's current image, so the listener knows
     * which name to remove. Returns false if the name is no longer pending.
     */
    private boolean downloadImage(String imageName, ImagesDownloadListener imagesDownloadListener) {

        List<String> imageForDownload = imagesDownloadListener.mImagesForDownload;
        String imagesPath = imagesDownloadListener.mImagesPath;

        if (!imageForDownload.contains(imageName)) {
            return false;
        }

        File imagesDir = new File(mInternalFileDir, imagesPath);
        File imageFile = new File(imagesDir, imageName);

        imagesDownloadListener.setCurImage(imageName);
        // The remote path images/<dir>/<name> mirrors the local <dir>/<name> under the files
        // directory.
        mStorage.child("images")
                .child(imagesPath)
                .child(imageName)
                .getFile(imageFile)
                .addOnSuccessListener(imagesDownloadListener)
                .addOnFailureListener(imagesDownloadListener);

        return true;
    }

    /**
     * Reads the data file whose name preferences store for the key, adds each entry's image name,
     * and returns the image directory name, or null for keys without images. The name must be
     * stored before this runs.
     */
    private String fillImageNamesByFileKey(String fileKey, List<String> images) {

        if ("cases".equals(fileKey)) {
            Type caseListType = new TypeToken<List<Case>>() {
            }.getType();
            List<Case> caseList = FileTools.getObjectsFromFile(preferences.get(fileKey), caseListType);
            for (Case aCase : caseList) {
                images.add(aCase.icon);
            }
            return CASES_IMAGES_PATH;
        } else if ("weapon_types".equals(fileKey)) {
            Type weaponTypeListType = new TypeToken<List<WeaponType>>() {
            }.getType();
            List<WeaponType> weaponTypeList = FileTools.getObjectsFromFile(preferences.get(fileKey), weaponTypeListType);
            for (WeaponType type : weaponTypeList) {
                images.add(type.image);
            }
            return WEAPONS_IMAGES_PATH;
        }

        return null;
    }

    /**
     * Handles one file download. Both callbacks remove the key from the pending list, and
     * whichever callback empties the list calls finishDownload.
     */
    private class FileDownloadListener implements OnFailureListener, OnSuccessListener<FileDownloadTask.TaskSnapshot> {

        private final String fileKey;
        private final String fileName;

        private FileDownloadListener(String fileKey, String fileName) {
            this.fileKey = fileKey;
            this.fileName = fileName;
        }

        @Override
        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
            Log.d(TAG, fileKey + " downloaded " + fileName);
            // The copy under the old name is no longer read once the new name is stored.
            if (preferences.isExist(fileKey) && !fileName.equals(preferences.get(fileKey)))
                new File(mInternalFileDir, preferences.get(fileKey)).delete();
            // Stored before downloadImages runs, because the image names are read from the file
            // stored under this key.
            preferences.put(fileKey, fileName);
            mOwnDownloadList.remove(fileKey);
            if (mOnFilesCheckListener != null)
                mOnFilesCheckListener.onDownloadedFile(fileKey, mOwnDownloadList.size());
            // Images are checked for a freshly downloaded data file here, because checkFiles
            // skipped them for any key it sent for download.
            if (fileKey.equals("cases") || fileKey.equals("weapon_types")) {
                downloadImages(fileKey);
            }
            if (mOwnDownloadList.isEmpty())
                finishDownload();
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            Log.e(TAG, "Error download: " + fileKey + " " + fileName + "\n" + e.getMessage());
            mOwnDownloadList.remove(fileKey);
            // The copy downloaded earlier serves on; without one the app cannot go on.
            if (!preferences.isExist(fileKey) || !new File(mInternalFileDir, preferences.get(fileKey)).exists())
                isFileMissing = true;
            if (mOnFilesCheckListener != null)
                mOnFilesCheckListener.onFailDownload(fileKey, e);
            if (mOwnDownloadList.isEmpty())
                finishDownload();
        }
    }

    /**
     * Downloads one directory's images one after another and serves as the listener for each of
     * them. mCurImage tells the callbacks which name just finished. downloadImage reads the
     * pending list from this object.
     */
    private class ImagesDownloadListener implements OnFailureListener, OnSuccessListener<FileDownloadTask.TaskSnapshot> {

        private final boolean isShowProgress = false;

        private final int mAllImagesSize;
        private final List<String> mImagesForDownload;
        private final String mImagesPath;
        private NotificationCompat.Builder mNotifyBuilder;
        private String mCurImage;

        private ImagesDownloadListener(List<String> imagesForDownload, String imagesPath) {
            // The total at creation, used for progress; for example, 10 queued with 7 left gives a
            // progress of 3.
            this.mAllImagesSize = imagesForDownload.size();
            this.mImagesForDownload = imagesForDownload;
            this.mImagesPath = imagesPath;

            if (WEAPONS_IMAGES_PATH.equals(imagesPath)) {
                Log.d(TAG, "notify 1 build");
            }
        }

        void setCurImage(String imageName) {
            this.mCurImage = imageName;
        }

        @Override
        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
            mImagesForDownload.remove(mCurImage);
            int progress = mAllImagesSize - mImagesForDownload.size();

            Log.d(TAG, mImagesPath + " progress " + progress + " from " + mAllImagesSize);

            if (WEAPONS_IMAGES_PATH.equals(mImagesPath)) {
                Log.d(TAG, "notify 1 set progress " + progress);
                if (mImageDownloadListeners.isEmpty()) {
                    mNotifyManager.cancel(WEAPONS_DOWNLOAD_NOTIFY_ID);
                    Log.d(TAG, "notify 1 cancel");
                }
            }

            // Starts the next pending image and returns. The first remaining name always starts,
            // since every name iterated is still in the list.
            for (String imageName : mImagesForDownload) {
                if (downloadImage(imageName, this)) {
                    return;
                }
            }

            // The batch leaves the map only once every image has arrived. The service stops when
            // no batches and no file downloads remain.
            if (mImagesForDownload.isEmpty()) {
                mImageDownloadListeners.remove(mImagesPath);
            }

            if (mImageDownloadListeners.isEmpty() && mOwnDownloadList.isEmpty()) {
                stopSelf();
            }
        }

        @Override
        public void onFailure(@NonNull Exception e) {
            Log.e(TAG, "Error download: " + mImagesPath + "\n" + e.getMessage());
            // One failed image ends the whole batch. The images left undownloaded stay missing
            // until a later downloadImages call finds them absent and queues them again.
            mImageDownloadListeners.remove(mImagesPath);
            if (mImageDownloadListeners.isEmpty()) {
                mNotifyManager.cancel(WEAPONS_DOWNLOAD_NOTIFY_ID);
                Log.d(TAG, "notify 1 cancel");
                if (mOwnDownloadList.isEmpty())
                    stopSelf();
            }
        }
    }

    /**
     * Callbacks for one check run, made from the service's download and database callbacks.
     */
    public interface OnFilesCheckListener {
        void onErrorGetConfig(DatabaseError databaseError);

        void onSuccess();

        void onFailDownload(String fileKey, Exception e);

        void onDownloadedFile(String fileKey, int remCount);
    }

    /**
     * Empty implementations, so a client overrides only the callbacks it needs.
     */
    public abstract static class BaseOnFilesCheckListener implements OnFilesCheckListener {

        @Override
        public void onErrorGetConfig(DatabaseError databaseError) {

        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onFailDownload(String fileKey, Exception e) {

        }

        @Override
        public void onDownloadedFile(String fileKey, int remCount) {

        }
    }

    /**
     * Returned from onBind, so clients in the same process reach the service object directly.
     */
    public class LocalBinder extends Binder {
        public FileService getService() {
            return FileService.this;
        }
    }
}
