/*
 * Saves each special Publication as Gson JSON in the extra_publications preferences file under its
 * publication key, so saving a key again replaces the earlier entry. Reading returns every entry,
 * in no fixed order.
 */
package net.ralleria.roularta.rmgmagazine.utils;

import android.content.Context;

import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.Publication;

/**
 * Downloaded specials, kept as JSON by their publication key.
 */
public class SaveExtraPublication {

    private static final String PREFERENCES_NAME = "extra_publications";

    public static void savePublicationAsJson(Publication publication, Context context) {
        Utils.saveAsJson(context, PREFERENCES_NAME, publication.getPublicationKey(), publication);
    }

    public static ArrayList<Publication> getAllExtraPublications(Context context) {
        return Utils.getAllFromJson(context, PREFERENCES_NAME, Publication.class);
    }
}
