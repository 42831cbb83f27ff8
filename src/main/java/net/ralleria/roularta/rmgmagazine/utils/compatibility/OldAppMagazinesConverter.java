/*
 * Migrates magazines downloaded into an old external folder, whose subfolder names are publication
 * keys, into the current cache layout. convertAllOldMagazines matches those folder names against
 * covers read through the database handler and splits them into extra publications and normal ones
 * grouped by the last 8 characters of their key. On a worker thread it then saves their JSON,
 * copies each folder's files through the copy helpers and writes marker files, before dismissing
 * the activity's progress dialog and restarting the activity on the UI thread. The activity given
 * to the constructor is the only state an instance keeps.
 */
package net.ralleria.roularta.rmgmagazine.utils.compatibility;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.ui.activities.HomeActivity;
import net.ralleria.roularta.rmgmagazine.utils.SaveExtraPublication;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.Utils;

/**
 * Moves magazines stored under the old external folder into the current cache layout. It saves
 * their metadata as JSON, deletes the old folder once every copy succeeded and restarts the
 * activity.
 */
public class OldAppMagazinesConverter {

    /**
     * Each entry directly under this folder is one downloaded magazine named by its publication
     * key; its parent ".KW" folder is what gets deleted at the end.
     */
    private static String OLD_DOWNLOAD_DIRECTORY = Environment.getExternalStorageDirectory() + "/Android/data/be.appsolution.krant.tablet/.KW/pdf/";
    /**
     * Names ending in a slash are folders and the rest single files, but copyFileorDirectoryTo
     * decides by what is on disk, so either kind works for any entry.
     */
    private static final String[] FOLDERS_TO_COPY_FOR_MAGAZINE_LAYOUT = {
            "appArticles/",
            "JPG/",
            "asset.xml",
            "PIMG/",
            "content.xml",
            "pdfmerged.pdf",
            "INTERSTITIAL_JPG",
    };
    /**
     * Used for the database handler, the JSON savers, and the progress dialog and restart at the
     * end.
     */
    private HomeActivity activity;

    public OldAppMagazinesConverter(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns at once when the copy thread is started; when the old folder is absent it deletes,
     * dismisses and restarts on the calling thread instead.
     */
    public void convertAllOldMagazines() {
        final ArrayList<String> publicationKeys = new ArrayList<>();
        ArrayList<Publication> publications = new ArrayList<>();
        DatabaseHandler db = new DatabaseHandler(activity);

        final File oldDirectory = new File(OLD_DOWNLOAD_DIRECTORY);
        final File[] oldDirectoryFiles = oldDirectory.listFiles();

        // listFiles returns null when the path is not a readable directory, so both checks send
        // that case to the else branch.
        if (oldDirectory.exists() && oldDirectoryFiles != null) {
            for (int i = 0; i < oldDirectoryFiles.length; i++) {
                publicationKeys.add(oldDirectoryFiles[i].getName());
            }
            Log.d("DFEA", "all publicationkeys: " + publicationKeys.toString());

            ArrayList<Publication> allPublications = db.getAllOldCovers();

            // Publications are collected in folder order; a folder with no matching cover adds
            // nothing, and a key present twice in the database adds both rows.
            for (String key : publicationKeys) {
                for (Publication p : allPublications) {
                    if (p.getPublicationKey().equals(key)) {
                        publications.add(p);
                    }
                }
            }
            Log.d("DFEA", "all publications: " + publications.toString());

            // create a list of PublicationDates, with in each PublicationDate the coverList linked with that day
            final ArrayList<PublicationDate> publicationDatesContainingDownloadedCovers = new ArrayList<>();
            final ArrayList<Publication> oldExtraPublications = new ArrayList<>();
            for (Publication publication : publications) {
                // Only the all-lowercase or all-uppercase form of "specials" is recognised, so a
                // mixed-case key is handled as a normal publication.
                if (publication.getPublicationKey().contains("specials") ||
                        publication.getPublicationKey().contains("SPECIALS")) {
                    // the current iterated publication is detected as an extra publication
                    publication.setPublicationKey(publication.getEditionCode() + publication.getDate());
                    oldExtraPublications.add(publication);
                } else {
                    // the current iterated publication is detected as a normal publication
                    // only make the last 8 characters of the covers publication key the publication date
                    String publicationDateKey = publication.getPublicationKey().substring(publication.getPublicationKey().length() - 8);
                    PublicationDate pdate = new PublicationDate(publicationDateKey, new ArrayList<Publication>());
                    // Each date collects every database cover with that suffix, not only
                    // downloaded ones, and two downloaded covers sharing a suffix yield two
                    // separate date entries with equal lists.
                    for (Publication p : allPublications) {
                        if (p.getPublicationKey().substring(p.getPublicationKey().length() - 8).equals(publicationDateKey)) {
                            pdate.getPublicationList().add(p);
                        }
                    }
                    publicationDatesContainingDownloadedCovers.add(pdate);
                }
            }

            // File copying runs off the UI thread; nothing waits for this thread, so the caller
            // sees completion only through the runnable posted at its end.
            Thread t1 = new Thread(new Runnable() {
                public void run() {
                    for (PublicationDate pDate : publicationDatesContainingDownloadedCovers) {
                        SavePublicationDate.savePublicationDateAsJson(pDate, activity);
                    }
                    for (Publication p : oldExtraPublications) {
                        SaveExtraPublication.savePublicationAsJson(p, activity);
                    }
                    boolean allCopied = true;
                    // Every listed folder is processed, including ones that matched no database
                    // cover.
                    for (int i = 0; i < oldDirectoryFiles.length; i++) {
                        // destination key, starts as the old folder name and is renamed for extra publications
                        String publicationKey = oldDirectoryFiles[i].getName();
                        // old folder name, used as the copy source
                        String currentPublicationName = oldDirectoryFiles[i].getName();

                        Publication extraPublication = null;
                        if (publicationKey.contains("specials") || publicationKey.contains("SPECIALS")) {
                            // Matching is by the last 8 characters of the folder name; when no
                            // extra matches, the destination keeps the old folder name.
                            extraPublication = getExtraPublication(oldExtraPublications, oldDirectoryFiles[i].getName());
                            if (extraPublication != null) {
                                publicationKey = extraPublication.getEditionCode() + extraPublication.getDate();
                            }
                        }

                        // A folder holding pdfmerged.pdf is copied entry by entry with three
                        // markers; any other folder goes through the numbered zip-part copy.
                        if (new File(OLD_DOWNLOAD_DIRECTORY + currentPublicationName + "/pdfmerged.pdf").exists()) {
                            allCopied &= copyAllMagazineFiles(currentPublicationName, publicationKey);
                        } else {
                            // An extra's parts are counted by its matched cover, a normal
                            // publication's by the cover whose key equals the folder name.
                            allCopied &= copyAllMagazineZipFiles(currentPublicationName, publicationKey, extraPublication != null ? extraPublication
                                    : getPublicationFromPublicationKey(publicationDatesContainingDownloadedCovers, currentPublicationName));
                        }

                        // A twixl folder and a twixl.zip are alternatives; when neither exists
                        // copyTwixlZip still returns true.
                        if (new File(OLD_DOWNLOAD_DIRECTORY + currentPublicationName + "/twixl/").exists()) {
                            allCopied &= copyAllTwixlFiles(currentPublicationName, publicationKey);
                        } else {
                            allCopied &= copyTwixlZip(currentPublicationName, publicationKey);
                        }

                    }
                    // The old tree is removed only when every copy succeeded; otherwise it stays,
                    // so that no magazine is lost.
                    if (allCopied) {
                        // The deleted path is the parent of the old download folder, so everything
                        // else stored under it is removed too.
                        Utils.deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/be.appsolution.krant.tablet/.KW"));
                    }

                    // Dismissing the dialog and restarting touch views, so they are posted to the
                    // UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.progressDialogOldMagazines.dismiss();
                            activity.restartActivity();
                        }
                    });
                }
            });
            t1.start();
        } else {
            // Reached when the old folder is missing or unlistable; the old tree is still deleted
            // and the activity restarted, all on the calling thread.
            Utils.deleteRecursive(new File(Environment.getExternalStorageDirectory() + "/Android/data/be.appsolution.krant.tablet/.KW"));
            activity.progressDialogOldMagazines.dismiss();
            activity.restartActivity();
        }
    }

    /**
     * A failed entry is printed and skipped, and the remaining entries are still copied. An entry
     * that the old folder lacks is no failure; one that failed leaves the layout unmarked and
     * returns false.
     */
    private boolean copyAllMagazineFiles(String sourcePublicationKey, String destinationPublicationKey) {
        boolean copied = true;
        for (int i = 0; i < FOLDERS_TO_COPY_FOR_MAGAZINE_LAYOUT.length; i++) {
            try {
                copyFileorDirectoryTo(
                        new File(OLD_DOWNLOAD_DIRECTORY + sourcePublicationKey + "/" + FOLDERS_TO_COPY_FOR_MAGAZINE_LAYOUT[i]),
                        new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + destinationPublicationKey + "/MAGAZINE_LAYOUT/" + FOLDERS_TO_COPY_FOR_MAGAZINE_LAYOUT[i]));
            } catch (IOException e) {
                e.printStackTrace();
                // A missing source makes FileInputStream throw, and copied stays true because that
                // entry does not exist; an existing entry that failed sets it to false. An old
                // folder without PIMG/, for example, still counts as fully copied.
                copied &= !new File(OLD_DOWNLOAD_DIRECTORY + sourcePublicationKey + "/" + FOLDERS_TO_COPY_FOR_MAGAZINE_LAYOUT[i]).exists();
            }
        }
        if (!copied) {
            return false;
        }

        // The layout gets download, extraction and fusion markers, unlike the zip path, which
        // writes only the download one.
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + destinationPublicationKey + "/MAGAZINE_LAYOUT/", ".end_download.txt"));
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + destinationPublicationKey + "/MAGAZINE_LAYOUT/", ".end_extraction.txt"));
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + destinationPublicationKey + "/MAGAZINE_LAYOUT/", ".end_fusion.txt"));
        return true;
    }

    /**
     * The last part, named after getAantalTar, must exist before any part is copied; with a count
     * of 3 it checks 3.zip and then copies 1.zip, 2.zip and 3.zip. A null publication or a missing
     * last part copies nothing and still returns true, and the first failed part returns false
     * with no marker.
     */
    private boolean copyAllMagazineZipFiles(String sourcePublicationKey, String destinationPublicationKey, Publication publication) {
        if (publication != null &&
                new File(OLD_DOWNLOAD_DIRECTORY + sourcePublicationKey + "/" + publication.getAantalTar() + ".zip").exists()) {
            for (int i = 1; i <= publication.getAantalTar(); i++) {
                try {
                    copyFileorDirectoryTo(
                            new File(OLD_DOWNLOAD_DIRECTORY + sourcePublicationKey + "/" + i + ".zip"),
                            new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + destinationPublicationKey + "/MAGAZINE_LAYOUT/" + i + ".zip"));
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + destinationPublicationKey + "/MAGAZINE_LAYOUT/", ".end_download.txt"));
        }
        return true;
    }

    /**
     * A twixl folder gets download and extraction markers, while twixl.zip gets only the download
     * one. Each returns false, with no marker, when its copy fails.
     */
    private boolean copyAllTwixlFiles(String sourcePublicationKey, String destinationPublicationKey) {
        try {
            copyFileorDirectoryTo(
                    new File(OLD_DOWNLOAD_DIRECTORY + sourcePublicationKey + "/twixl/"),
                    new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + destinationPublicationKey + "/TWIXL_LAYOUT/twixl/"));
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + destinationPublicationKey + "/TWIXL_LAYOUT/", ".end_download.txt"));
        Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + destinationPublicationKey + "/TWIXL_LAYOUT/", ".end_extraction.txt"));
        return true;
    }

    /**
     * A missing twixl.zip counts as success: nothing is copied and true is returned.
     */
    private boolean copyTwixlZip(String sourcePublicationKey, String destinationPublicationKey) {
        if (new File(OLD_DOWNLOAD_DIRECTORY + sourcePublicationKey + "/twixl.zip").exists()) {
            try {
                copyFileorDirectoryTo(
                        new File(OLD_DOWNLOAD_DIRECTORY + sourcePublicationKey + "/twixl.zip"),
                        new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + destinationPublicationKey + "/TWIXL_LAYOUT/twixl.zip"));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            Utils.createEmptyFile(new File(Constants.CACHE_FOLDER_NAME + "/pdf/" + destinationPublicationKey + "/TWIXL_LAYOUT/", ".end_download.txt"));
        }
        return true;
    }


    /**
     * Recurses into directories, creating each destination folder, and copies files with a channel
     * transfer; a directory whose listing fails takes the file branch, where opening it throws
     * IOException to the caller.
     */
    private static void copyFileorDirectoryTo(File src, File dest) throws IOException {
        if (src.isDirectory() && src.listFiles() != null) {

            if (!dest.exists()) {
                dest.mkdirs();
            }

            // list() supplies the names while the loop bound comes from listFiles(), both read
            // from the same directory.
            String files[] = src.list();
            for (int i = 0; i < src.listFiles().length; i++) {
                File srcFile = new File(src, files[i]);
                File destFile = new File(dest, files[i]);
                copyFileorDirectoryTo(srcFile, destFile);
            }

        } else {

            // Parent folders are created so a single file can be copied into a layout that does
            // not exist yet.
            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs();
            }

            FileChannel inputChannel = new FileInputStream(src).getChannel();
            FileChannel outputChannel = null;

            // A failed transfer reaches the caller, so a partial file is never taken as copied.
            try {
                outputChannel = new FileOutputStream(dest).getChannel();
                inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            } finally {
                // Both channels are closed even when opening the output or the transfer throws.
                if (inputChannel != null) {
                    inputChannel.close();
                }
                if (outputChannel != null) {
                    outputChannel.close();
                }
            }
        }
    }

    /**
     * Returns the first cover across all dates whose key equals the folder name, or null, in which
     * case the zip copy does nothing.
     */
    private Publication getPublicationFromPublicationKey(ArrayList<PublicationDate> publicationDatesList, String publicationKey) {
        for (PublicationDate pdate : publicationDatesList) {
            for (Publication p : pdate.getPublicationList()) {
                if (p.getPublicationKey().equals(publicationKey)) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Compares the folder name's last 8 characters with those of each extra's rewritten key and
     * returns the first match, or null; both strings need at least 8 characters.
     */
    private Publication getExtraPublication(ArrayList<Publication> extraPublications, String oldFolderName) {
        String oldFolderDate = oldFolderName.substring(oldFolderName.length() - 8);
        for (Publication p : extraPublications) {
            String currentDate = p.getPublicationKey().substring(p.getPublicationKey().length() - 8);
            if (currentDate.equals(oldFolderDate)) {
                return p;
            }
        }
        return null;
    }
}
