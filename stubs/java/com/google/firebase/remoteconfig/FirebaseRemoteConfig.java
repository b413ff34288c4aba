// Stand-in for Firebase Remote Config: defaults from an XML resource, and the server's values
// (SERVER_VALUES, empty unless a test sets some) fetched and then activated; activated values win.
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final String TAG = "FirebaseRemoteConfig";

    /**
     * The server's values by key, e.g. "availability" -> "false".
     */
    public static final Map<String, String> SERVER_VALUES = new HashMap<>();

    private static FirebaseRemoteConfig sInstance;

    private final FirebaseApp mApp;
    private final Map<String, String> mDefaults = new HashMap<>();
    private Map<String, String> mActivated = new HashMap<>();
    private Map<String, String> mFetched;
    private long mFetchTime;

    private FirebaseRemoteConfig(FirebaseApp app) {
        mApp = app;
    }

    public static FirebaseRemoteConfig getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (sInstance == null || sInstance.mApp != app) {
            sInstance = new FirebaseRemoteConfig(app);
        }
        return sInstance;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        // Settings are only logged here; in Firebase they are kept, and developer mode lifts the
        // fetch throttling.
        Log.d(TAG, "developer mode " + settings.isDeveloperModeEnabled());
    }

    /**
     * Reads &lt;entry&gt;&lt;key&gt;..&lt;/key&gt;&lt;value&gt;..&lt;/value&gt;&lt;/entry&gt; from an XML resource.
     */
    public void setDefaults(int resourceId) {
        mDefaults.clear();
        XmlResourceParser parser = mApp.getApplicationContext().getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = "";
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    tag = null;
                    if ("entry".equals(parser.getName())) {
                        mDefaults.put(key, value);
                        value = "";
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "defaults not read", e);
        } finally {
            parser.close();
        }
    }

    /**
     * Asks the server for its values unless those fetched last are younger than the given
     * seconds.
     */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        // No network request is made here. The fetch copies SERVER_VALUES on the main thread and
        // always succeeds.
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            long now = System.currentTimeMillis();
            if (mFetched == null || now - mFetchTime >= cacheExpirationSeconds * 1000) {
                mFetched = new HashMap<>(SERVER_VALUES);
                mFetchTime = now;
            }
            source.setResult(null);
        });
        return source.getTask();
    }

    /**
     * False when nothing was fetched or the fetched values are already active.
     */
    public boolean activateFetched() {
        if (mFetched == null || mFetched == mActivated) {
            return false;
        }
        mActivated = mFetched;
        return true;
    }

    public String getString(String key) {
        String value = mActivated.get(key);
        if (value == null) {
            value = mDefaults.get(key);
        }
        return value != null ? value : "";
    }

    public boolean getBoolean(String key) {
        return getString(key).matches("(?i)1|true|t|yes|y|on");
    }

    public long getLong(String key) {
        String value = getString(key);
        // A value that is not a whole number throws NumberFormatException here. Firebase instead
        // falls back to the default value, then to 0.
        return value.isEmpty() ? 0 : Long.parseLong(value.trim());
    }
}
