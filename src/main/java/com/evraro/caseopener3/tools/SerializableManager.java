/*
 * Saves and loads single objects with Java serialization in files in the app's internal storage.
 * Errors are printed and swallowed: a failed save does nothing and a failed read returns null.
 */
package com.evraro.caseopener3.tools;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableManager
{
    public static <T extends Serializable> void saveSerializable(Context context, T object, String filename) {
        try (FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T readSerializable(Context context, String fileName) {
        T object = null;
        try (FileInputStream fis = context.openFileInput(fileName);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            // Any failure, including a missing file or a stream from a changed class, is caught
            // and leaves null. The unchecked cast does not check T, so a wrong type only fails
            // later in the caller.
            object = (T) is.readObject();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return object;
    }

    public static boolean exist (Context context, String fileName) {
        // Checks for an exact name match in the app's internal file list.
        String[] fileNames = context.fileList();
        for (String name : fileNames) {
            if (fileName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static void removeSerializable(Context context, String fileName) {
        context.deleteFile(fileName);
    }
}
