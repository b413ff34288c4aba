/*
 * Loads the app's JSON data lists from the private "files" directory and builds lookup maps from
 * them, and computes MD5 hex digests of files and strings. Each typed getter asks Preferences for
 * a file name under its FILE_* key, then getObjectsFromFile reads the file through
 * getStringFromFile and convertStreamToString and parses it with Gson. Nothing is cached: every
 * getter, and every find or prepare method that calls one, reads and parses its file again.
 */
package com.evraro.caseopener3.tools;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evraro.caseopener3.CasesApp;
import com.evraro.caseopener3.model.Case;
import com.evraro.caseopener3.model.CaseConfig;
import com.evraro.caseopener3.model.Rank;
import com.evraro.caseopener3.model.SpecialConfig;
import com.evraro.caseopener3.model.WeaponClass;
import com.evraro.caseopener3.model.WeaponQuality;
import com.evraro.caseopener3.model.WeaponState;
import com.evraro.caseopener3.model.WeaponType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FileTools
{
    private static final String TAG = FileTools.class.getSimpleName();

    /**
     * Callers build objectType with an anonymous TypeToken so Gson gets the full generic list
     * type. Any read failure, such as a missing file, is printed and turns into an empty ArrayList
     * instead of an exception.
     */
    public static <T> List<T> getObjectsFromFile(String fileName,
                                                 Type objectType)
    {
        File dir = CasesApp.getInstance().getDir("files", Context.MODE_PRIVATE);
        File file = new File(dir, fileName);
        String json = null;
        try
        {
            json = getStringFromFile(file);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // json is null only when reading threw; an existing file with no lines yields "" and still
        // goes on to Gson.
        if (json == null)
        {
            return new ArrayList<>();
        }
        return new Gson().fromJson(json, objectType);
    }

    @Nullable
    public static String calcMD5(@NonNull File file)
    {
        // The buffer is sized from file.length(), and the whole buffer is passed to the digest.
        byte[] b = new byte[(int) file.length()];
        BufferedInputStream bis = null;
        try
        {
            bis = new BufferedInputStream(new FileInputStream(file));
            bis.read(b, 0, b.length);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The 16 digest bytes become 32 lowercase hex characters; null is returned on a read
            // error or when MD5 is unavailable.
            return byteArrayToHex(md5.digest(b));
        } catch (IOException e)
        {
            Log.e(TAG, "file: " + file.getName() + " " + e.getMessage());
            return null;
        } catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            // bis stays null if opening the file threw, so only an opened stream is closed, and a
            // close failure does not change the returned value.
            if (bis != null)
            {
                try
                {
                    bis.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Hashes the text encoded in the platform default charset; unlike calcMD5, it lets
     * NoSuchAlgorithmException reach the caller.
     */
    public static String calcMD5FromString(String text) throws NoSuchAlgorithmException
    {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        return byteArrayToHex(md5.digest(text.getBytes()));
    }

    /**
     * Считывает все строки из файла
     *
     * @param file файл
     * @return строка со всеми строками из файла
     * @throws Exception все исключения
     */
    public static String getStringFromFile(File file) throws Exception
    {
        FileInputStream fin = null;
        String result;
        try
        {
            fin = new FileInputStream(file);
            result = convertStreamToString(fin);
        } finally
        {
            // fin is null only when opening failed; otherwise it is closed here whether or not
            // reading threw, and a read exception still propagates.
            if (fin != null)
            {
                try
                {
                    fin.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Читает из потока все строки
     *
     * @param is InputStream
     * @return все строки
     * @throws Exception все исключения
     */
    private static String convertStreamToString(InputStream is)
            throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null)
        {
            // Every line, including the last, gets "\n", so "a\r\nb" becomes "a\nb\n"; an empty
            // stream gives "".
            sb.append(line).append("\n");
        }
        // Closing the reader also closes the passed stream; if readLine throws, this is skipped
        // and the caller's finally closes it.
        reader.close();
        return sb.toString();
    }

    public static String byteArrayToHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            // Masking with 0xff maps the signed byte into 0..255, so byte -1 prints as "ff", and
            // %02x pads 10 to "0a".
            sb.append(String.format("%02x", b & 0xff));
        }

        return sb.toString();
    }

    public static List<Case> getCases()
    {
        String file = getPrefs().get(Preferences.FILE_CASES);

        return getObjectsFromFile(file, new TypeToken<List<Case>>()
        {
        }.getType());
    }

    /**
     * Returns the first case with a matching id, or null when none matches or the list is empty.
     */
    public static Case findCaseById(long id, List<Case> cases)
    {
        for (Case _case : cases)
        {
            if (_case.id == id)
            {
                return _case;
            }
        }
        return null;
    }

    public static List<CaseConfig> getConfig()
    {
        String file = getPrefs().get(Preferences.FILE_CASES_CONFIG);

        return FileTools.getObjectsFromFile(file, new TypeToken<List<CaseConfig>>()
        {
        }.getType());
    }

    public static List<SpecialConfig> getSpecialConfig()
    {
        String file = getPrefs().get(Preferences.FILE_SPECIAL_CASES_CONFIG);

        return FileTools.getObjectsFromFile(file, new TypeToken<List<SpecialConfig>>()
        {
        }.getType());
    }

    /**
     * Converts the first config whose id matches, wrapping each raw chance in a TypedChance at the
     * same index. Returns null when no id matches; a config with zero chances gives an empty
     * array.
     */
    public static SpecialConfig.TypedChance[] getSpecialConfigById(long id)
    {
        for (SpecialConfig config : getSpecialConfig())
        {
            if (config.id == id)
            {
                SpecialConfig.TypedChance[] typedChances = new SpecialConfig.TypedChance[config.chances.length];
                for (int i = 0; i < config.chances.length; i++)
                {
                    typedChances[i] = new SpecialConfig.TypedChance(config.chances[i]);
                }
                return typedChances;
            }
        }
        return null;
    }

    public static List<WeaponType> getWeaponTypes()
    {
        String file = getPrefs().get(Preferences.FILE_WEAPON_TYPES);

        return getObjectsFromFile(file, new TypeToken<List<WeaponType>>()
        {
        }.getType());
    }

    /**
     * Keeps only the types whose qualityId matches, in file order; no match gives an empty list.
     */
    public static List<WeaponType> getWeaponTypes(long qualityId)
    {
        List<WeaponType> types = new ArrayList<>();
        for (WeaponType type : FileTools.getWeaponTypes())
        {
            if (type.qualityId == qualityId)
            {
                types.add(type);
            }
        }
        return types;
    }

    public static List<WeaponQuality> getWeaponQualities()
    {
        String file = getPrefs().get(Preferences.FILE_WEAPON_QUALITIES);

        return getObjectsFromFile(file, new TypeToken<List<WeaponQuality>>()
        {
        }.getType());
    }

    public static WeaponQuality findQualityById(List<WeaponQuality> weaponQualities, long qualityId)
    {
        for (WeaponQuality quality : weaponQualities)
        {
            if (quality.id == qualityId)
            {
                return quality;
            }
        }
        return null;
    }

    public static List<WeaponState> getStates()
    {
        String file = getPrefs().get(Preferences.FILE_WEAPON_STATES);

        return getObjectsFromFile(file, new TypeToken<List<WeaponState>>()
        {
        }.getType());
    }

    public static List<Rank> getRanks()
    {
        String file = getPrefs().get(Preferences.FILE_RANKS);

        return getObjectsFromFile(file, new TypeToken<List<Rank>>()
        {
        }.getType());
    }

    public static List<WeaponClass> getWeaponClasses()
    {
        String file = getPrefs().get(Preferences.FILE_WEAPON_CLASSES);

        return getObjectsFromFile(file, new TypeToken<List<WeaponClass>>()
        {
        }.getType());
    }

    /**
     * When types is non-null, the loaded types are appended to it, after any entries it already
     * holds, so the caller also gets the list. The returned map is filled from the loaded list by
     * CasesAppTools.fillTypesMap.
     */
    public static Map<Long, WeaponType> prepareTypesMap(List<WeaponType> types)
    {
        List<WeaponType> typesFromFile = getWeaponTypes();
        if (types != null)
        {
            types.addAll(typesFromFile);
        }

        Hashtable<Long, WeaponType> types_map = new Hashtable<>();
        CasesAppTools.fillTypesMap(typesFromFile, types_map);

        return types_map;
    }

    @SuppressWarnings("WeakerAccess")
    public static Map<Long, WeaponQuality> prepareQualitiesMap(List<WeaponType> types)
    {
        return prepareQualitiesMap(types, null);
    }

    /**
     * Appends the loaded qualities to qualities when it is non-null, then builds the map from the
     * given types and the loaded list.
     */
    public static Map<Long, WeaponQuality> prepareQualitiesMap(List<WeaponType> types, List<WeaponQuality> qualities)
    {
        List<WeaponQuality> qualities_list = FileTools.getWeaponQualities();
        if (qualities != null)
        {
            qualities.addAll(qualities_list);
        }
        return CasesAppTools.getQualitiesByWeapons(types, qualities_list);
    }

    public static Map<Long, WeaponState> prepareStatesMap(List<WeaponState> states)
    {
        List<WeaponState> statesFromFile = getStates();
        if (states != null)
        {
            states.addAll(statesFromFile);
        }

        // Keyed by state id; if two states share an id, the later one in the file wins.
        Map<Long, WeaponState> weaponStateById = new Hashtable<>();
        for (WeaponState state : statesFromFile)
            weaponStateById.put(state.id, state);

        return weaponStateById;
    }

    public static Map<Long, WeaponState> prepareStatesMap()
    {
        List<WeaponState> statesFromFile = getStates();

        Map<Long, WeaponState> weaponStateById = new Hashtable<>();
        for (WeaponState state : statesFromFile)
            weaponStateById.put(state.id, state);

        return weaponStateById;
    }

    public static Map<Long, WeaponClass> prepareWeaponClasses(List<WeaponType> weaponTypes,
                                                              List<WeaponClass> weaponClasses)
    {
        // Creating weapon_id : weapon_class hash-map.
        Map<Long, WeaponClass> weaponClassesById = new Hashtable<>();
        for (WeaponType weaponType : weaponTypes)
        {
            // The class name is the text before the first "|", trimmed: "AK-47 | Redline" gives
            // "AK-47", and a name with no "|" is used whole.
            String weaponClassName = weaponType.name.split("\\|")[0].trim();
            // If several classes share the name, the last one in weaponClasses stays in the map; a
            // type with no matching class gets no entry.
            for (WeaponClass weaponClass : weaponClasses)
            {
                if (weaponClass.weaponClassName.equals(weaponClassName))
                {
                    weaponClassesById.put(weaponType.id, weaponClass);
                }
            }
        }

        return weaponClassesById;
    }

    /**
     * Builds a fresh Preferences wrapper per call, bound to the CasesApp instance.
     */
    private static Preferences getPrefs()
    {
        return Preferences.with(CasesApp.getInstance());
    }
}
