/*
 * Saves each PublicationDate as Gson JSON in the publication_dates preferences file under its date
 * key, so a repeated key keeps only the last save. Reading returns every stored date, in no fixed
 * order.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.PublicationDate;

/**
 * Downloaded magazines, kept as JSON by their publication date key.
 */
public class SavePublicationDate {

    private static final String PREFERENCES_NAME = "publication_dates";

    public static void savePublicationDateAsJson(PublicationDate publicationDate, Context context) {
        Utils.saveAsJson(context, PREFERENCES_NAME, publicationDate.getPublicationDateKey(), publicationDate);
    }

    public static ArrayList<PublicationDate> getAllPublicationDates(Context context) {
        return Utils.getAllFromJson(context, PREFERENCES_NAME, PublicationDate.class);
    }
}
