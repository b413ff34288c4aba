/*
 * Wraps the app's private SharedPreferences file "PREFS" with typed getters and setters for
 * settings, rate-us counters and the data file names that FileTools reads. Every setter writes
 * with apply() and returns this, so calls can be chained. String and float entries pass their
 * keys, and string values, through encrypt and decrypt. Boolean, long and int entries use the raw
 * key.
 */
package com.evraro.caseopener3.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.util.Log;

public class Preferences
{
    private static final String TAG = Preferences.class.getSimpleName();

    /**
     * Keys under which the data file names are stored; FileTools passes them to get.
     */
    static final String FILE_CASES = "cases";
    static final String FILE_CASES_CONFIG = "cases_config";
    static final String FILE_SPECIAL_CASES_CONFIG = "special_cases_config";
    static final String FILE_WEAPON_TYPES = "weapon_types";
    static final String FILE_WEAPON_QUALITIES = "weapon_qualities";
    static final String FILE_WEAPON_STATES = "weapon_states";
    static final String FILE_RANKS = "ranks";
    static final String FILE_WEAPON_CLASSES = "weapon_classes";

    static final String KEY_CASES_COUNT_FOR_REVIEW = "KEY_CASES_COUNT_FOR_REVIEW";
    static final String KEY_RATE_US_IS_NEVER_SHOW = "KEY_RATE_US_IS_NEVER_SHOW";
    static final String KEY_RATE_US_SOWN_LAST_TIME = "KEY_RATE_US_SOWN_LAST_TIME";
    private static final String KEY_LAST_TIME_FROM_INTERNET = "KEY_LAST_TIME_FROM_INTERNET";
    static final String KEY_SOUND = "KEY_SOUND";
    static final String KEY_IS_SHOW_ADS = "KEY_IS_SHOW_ADS";
    static final String KEY_LAST_KNOWN_NAME = "KEY_LAST_KNOWN_NAME";
    static final String KEY_IS_PRIVACY_ACCEPTED = "KEY_IS_PRIVACY_ACCEPTED";

    /**
     * Set by with and not null once it returns.
     */
    private SharedPreferences preferences;

    private Preferences()
    {
    }

    /**
     * Each call builds a new wrapper, but all wrappers use the same "PREFS" file, so they share
     * values.
     */
    public static Preferences with(@NonNull Context context)
    {
        Preferences instance = new Preferences();
        instance.preferences = getPrefs(context);

        return instance;
    }

    private static SharedPreferences getPrefs(@NonNull Context context)
    {
        return context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
    }

    public Preferences put(String key_raw, float value)
    {
        String key_bytes = encrypt(key_raw);

        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // getFloat right after already sees the value.
        preferences.edit().putFloat(key_bytes, value).apply();
        return this;
    }

    public Preferences put(String key_raw, String value_raw)
    {
        String key = encrypt(key_raw);
        String value = encrypt(value_raw);

        Log.d(TAG, "put " + key_raw + " " + key + " " + value_raw + " " + value);
        preferences.edit().putString(key, value).apply();
        return this;
    }

    /**
     * Stored under the raw key. Read it with getBool, because reading a key through another type's
     * getter throws ClassCastException.
     */
    public Preferences put(String key, boolean value)
    {
        preferences.edit().putBoolean(key, value).apply();
        return this;
    }

    public float getFloat(String key_raw)
    {
        String key = encrypt(key_raw);

        // 0 when the key was never stored.
        return preferences.getFloat(key, 0);
    }

    public String get(String key_raw)
    {
        String key = encrypt(key_raw);

        // Returns null when the key was never stored; otherwise it returns the stored string after
        // decrypt.
        String value = preferences.getString(encrypt(key_raw), null);
        if (value == null)
            return null;

        String decrypted = decrypt(value);

        Log.d(TAG, "get " + key_raw + " " + key + " " + decrypted + " " + value);

        return decrypted;
    }

    public boolean getBool(String key, boolean defaultValue)
    {
        return preferences.getBoolean(key, defaultValue);
    }

    public boolean isExist(String key_raw)
    {
        String key = encrypt(key_raw);

        boolean exist = preferences.contains(key);
        Log.d(TAG, "isExist " + key_raw + " " + key + " " + exist);

        return exist;
    }

    public Preferences setLastTimeFromInternet(long lastTimeFromInternet)
    {
        preferences.edit().putLong(KEY_LAST_TIME_FROM_INTERNET, lastTimeFromInternet).apply();
        return this;
    }

    public long getLastTimeFromInternet()
    {
        // 0 means no time has been stored yet.
        return preferences.getLong(KEY_LAST_TIME_FROM_INTERNET, 0);
    }

    public boolean isSoundEnabled()
    {
        // Sound and ads default to on and privacy acceptance to off until a setter stores a value.
        return preferences.getBoolean(KEY_SOUND, true);
    }

    public Preferences setSoundEnabled(boolean enabled)
    {
        preferences.edit().putBoolean(KEY_SOUND, enabled).apply();
        return this;
    }

    public boolean isShowAds()
    {
        return preferences.getBoolean(KEY_IS_SHOW_ADS, true);
    }

    public Preferences setShowAds(boolean showAds)
    {
        preferences.edit().putBoolean(KEY_IS_SHOW_ADS, showAds).apply();
        return this;
    }

    public boolean isPrivacyAccepted()
    {
        return preferences.getBoolean(KEY_IS_PRIVACY_ACCEPTED, false);
    }

    public Preferences setPrivacyAccepted(boolean privacyAccepted)
    {
        preferences.edit().putBoolean(KEY_IS_PRIVACY_ACCEPTED, privacyAccepted).apply();
        return this;
    }

    public Preferences setLastKnownName(String displayName)
    {
        preferences.edit().putString(KEY_LAST_KNOWN_NAME, displayName).apply();
        return this;
    }

    /**
     * The parameter is only the fallback returned when no name has been stored.
     */
    public String getLastKnownName(String displayName)
    {
        return preferences.getString(KEY_LAST_KNOWN_NAME, displayName);
    }

    public Preferences setLastTimeRateUsDialog(long time)
    {
        preferences.edit().putLong(KEY_RATE_US_SOWN_LAST_TIME, time).apply();
        return this;
    }

    public long getLastTimeRateUsDialog()
    {
        return preferences.getLong(KEY_RATE_US_SOWN_LAST_TIME, 0);
    }

    public Preferences setNeverShowRateUsDialog(boolean neverShow)
    {
        preferences.edit().putBoolean(KEY_RATE_US_IS_NEVER_SHOW, neverShow).apply();
        return this;
    }

    public boolean isNeverShowRateUsDialog()
    {
        return preferences.getBoolean(KEY_RATE_US_IS_NEVER_SHOW, false);
    }

    public int getCasesCountForRateUs()
    {
        return preferences.getInt(KEY_CASES_COUNT_FOR_REVIEW, 0);
    }

    public Preferences incrementCasesCountForRateUs()
    {
        // Read-modify-write: a count of 4 becomes 5, and because apply() updates memory at once, a
        // second call right after gives 6.
        int newValue = getCasesCountForRateUs() + 1;
        preferences.edit().putInt(KEY_CASES_COUNT_FOR_REVIEW, newValue).apply();
        return this;
    }

    /**
     * decrypt and encrypt both return their input unchanged, so stored keys and values equal the
     * raw ones, and put, get and isExist agree on key names.
     */
    private String decrypt(String key_bytes)
    {
        return key_bytes;
    }

    private String encrypt(String key_raw)
    {
        return key_raw;
    }

}
