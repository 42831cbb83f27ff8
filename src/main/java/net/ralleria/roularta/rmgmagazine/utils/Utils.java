package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Utils {

    /**
     * Deletes a file, or a folder with everything in it. A missing file is left alone.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    public static void createEmptyFile(File file) {
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the object as JSON under the key in the named SharedPreferences file.
     */
    static void saveAsJson(Context context, String preferencesName, String key, Object object) {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit()
                .putString(key, new Gson().toJson(object)).apply();
    }

    static <T> ArrayList<T> getAllFromJson(Context context, String preferencesName, Class<T> type) {
        Gson gson = new Gson();
        ArrayList<T> objects = new ArrayList<>();
        for (Object json : context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getAll().values()) {
            objects.add(gson.fromJson((String) json, type));
        }
        return objects;
    }
}
