package net.ralleria.roularta.rmgmagazine.models;

import android.os.Environment;

public class Constants {

    /**
     * Downloaded magazines are kept under CACHE_FOLDER_NAME + "/pdf/" + their key.
     */
    public static final String CACHE_FOLDER_NAME = Environment.getExternalStorageDirectory() + "/Android/data/net.ralleria.roularta.rmgmagazine/cache";
}
