/*
 * Opens the SQLite file KWDB.db at schema version 12 and, on first creation, makes a single cover
 * table; no table or row is changed when the stored version differs.
 */
package net.ralleria.roularta.rmgmagazine.utils.compatibility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "KWDB.db";
    private static final int DATABASE_VERSION = 12;

    private static final String COVER_TBL = "cover_tbl";

    /**
     * Flags such as isBought or isDownloaded are INTEGER columns, everything else, price included,
     * is TEXT; IF NOT EXISTS lets the statement run on a database that already has the table.
     */
    private static final String STR_CREATE_COVER_TABLE = "CREATE TABLE IF NOT EXISTS "
            + COVER_TBL
            + "( id INTEGER PRIMARY KEY, "
            + "editionCode TEXT, "
            + "year TEXT, "
            + "nr TEXT, "
            + "cover TEXT, "
            + "coverHD TEXT, "
            + "date TEXT, "
            + "publicationDate TEXT, "
            + "publicationKey TEXT, "
            + "publicationKey2 TEXT, "
            + "pdf TEXT, "
            + "otl TEXT, "
            + "aantal_tar TEXT, "
            + "path TEXT, "
            + "lastupdate TEXT, "
            + "title TEXT, "
            + "summary TEXT, "
            + "isPrimary INTEGER, "
            + "isOtlDownloaded INTEGER, "
            + "isPdfDownloaded INTEGER, "
            + "isCurrent INTEGER, "
            + "isBought INTEGER, "
            + "isESingles INTEGER,  "
            + "isDemo INTEGER, "
            + "isDownloaded INTEGER, "
            + "fkCoverId TEXT, "
            + "price TEXT );";


    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(STR_CREATE_COVER_TABLE);
    }

    /**
     * Empty, so a database from an older version keeps its existing schema and rows as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
