/*
 * Reads every row of the old app's cover_tbl through MySQLiteHelper and turns each row into one
 * Publication, in the order the cursor returns them.
 */
package net.ralleria.roularta.rmgmagazine.utils.compatibility;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.Publication;

/**
 * Reads the covers that the old app kept in KWDB.db.
 */
public class DatabaseHandler {

    private final MySQLiteHelper helper;

    public DatabaseHandler(Context context) {
        helper = new MySQLiteHelper(context);
    }

    public ArrayList<Publication> getAllOldCovers() {
        ArrayList<Publication> covers = new ArrayList<>();
        // The indexes read below follow this column array, from 0 for editionCode to 5 for price,
        // with aantal_tar read as an int.
        Cursor cursor = helper.getReadableDatabase().query("cover_tbl",
                new String[]{"editionCode", "date", "publicationDate", "publicationKey", "aantal_tar", "price"},
                null, null, null, null, null);
        while (cursor.moveToNext()) {
            covers.add(new Publication(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getInt(4), cursor.getString(5)));
        }
        cursor.close();
        // The helper is closed after each call, so a later call opens the database again.
        helper.close();
        return covers;
    }
}
