/*
 * Runs HomeActivity under Robolectric against real files and preferences to check the first-launch
 * move of the old app's magazines and the listing on later launches. Each conversion test fills
 * the old cover table through MySQLiteHelper and writes old files whose content is their own path.
 * It then launches once, waits for the converter to post the restart, and launches the restart
 * intent. Results are checked as relative paths under the cache folder and as the strings in the
 * home list.
 */
package net.ralleria.roularta.rmgmagazine.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.ralleria.roularta.rmgmagazine.R;
import net.ralleria.roularta.rmgmagazine.RMGApplication;
import net.ralleria.roularta.rmgmagazine.models.Constants;
import net.ralleria.roularta.rmgmagazine.models.Publication;
import net.ralleria.roularta.rmgmagazine.models.PublicationDate;
import net.ralleria.roularta.rmgmagazine.stubs.StandInBillingClient;
import net.ralleria.roularta.rmgmagazine.utils.SaveExtraPublication;
import net.ralleria.roularta.rmgmagazine.utils.SavePublicationDate;
import net.ralleria.roularta.rmgmagazine.utils.Utils;
import net.ralleria.roularta.rmgmagazine.utils.compatibility.MySQLiteHelper;
import net.ralleria.roularta.rmgmagazine.utils.compatibility.OldAppMagazinesConverter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app as its launcher does: HomeActivity inside RMGApplication, both from the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The old app's download folder, read from the converter's static field.
     */
    private String oldDirectory;
    /**
     * The folder the converted magazines land in: one subfolder per new key, with MAGAZINE_LAYOUT
     * and TWIXL_LAYOUT inside.
     */
    private String cacheDirectory;

    @Before
    public void useTheFoldersTheConverterComputed() throws Exception {
        // The converter's folders are statics, computed from the external storage of the first
        // test that loaded them; point this test's external storage there too.
        Field field = OldAppMagazinesConverter.class.getDeclaredField("OLD_DOWNLOAD_DIRECTORY");
        field.setAccessible(true);
        oldDirectory = (String) field.get(null);
        cacheDirectory = Constants.CACHE_FOLDER_NAME + "/pdf/";
        // Strips the old app's fixed relative path from the converter's folder to get the storage
        // root that folder was built on.
        String root = oldDirectory.replace("/Android/data/be.appsolution.krant.tablet/.KW/pdf/", "");
        // Deletes whatever an earlier test left under that root, so each test starts without old
        // files.
        Utils.deleteRecursive(new File(root));
        // From here on, Environment reports the same root that the static folder was computed
        // from.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(root));
    }

    @Test
    public void firstLaunchMovesTheOldMagazinesAndTheRestartListsThem() throws Exception {
        // The application Robolectric built for this test. The helper opens the old database that
        // the converter reads.
        SQLiteDatabase kwdb = new MySQLiteHelper(RMGApplication.getInstance()).getWritableDatabase();
        // With aantalTar 0 the old folder holds unzipped files; with 2 it holds zip parts 1 and 2
        // plus twixl.zip, as the files written below show.
        insertOldCover(kwdb, "KW", "20210315", "KW20210315", 0);
        insertOldCover(kwdb, "KW", "20210322", "KW20210322", 2);
        // Specials sit in the old table under lowercase keys with an underscore; they come out as
        // KWSPECIALS followed by the date.
        insertOldCover(kwdb, "KWSPECIALS", "20210401", "kwspecials_20210401", 0);
        insertOldCover(kwdb, "KWSPECIALS", "20210412", "kwspecials_20210412", 2);
        kwdb.close();
        writeOldFiles("KW20210315/pdfmerged.pdf", "KW20210315/JPG/1.jpg", "KW20210315/twixl/index.html",
                "KW20210322/1.zip", "KW20210322/2.zip", "KW20210322/twixl.zip",
                "kwspecials_20210401/pdfmerged.pdf", "kwspecials_20210412/1.zip", "kwspecials_20210412/2.zip");

        // setup() runs onCreate through resume. With the flag unset, this first instance only
        // starts the conversion.
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeActivity restarted = restartAfterConversion(first);

        // Unzipped magazines get .end_download and .end_extraction markers, plus .end_fusion for
        // MAGAZINE_LAYOUT. Zipped ones get only .end_download, with their parts copied as they
        // are.
        assertEquals(Arrays.asList(
                "KW20210315/MAGAZINE_LAYOUT/.end_download.txt",
                "KW20210315/MAGAZINE_LAYOUT/.end_extraction.txt",
                "KW20210315/MAGAZINE_LAYOUT/.end_fusion.txt",
                "KW20210315/MAGAZINE_LAYOUT/JPG/1.jpg",
                "KW20210315/MAGAZINE_LAYOUT/pdfmerged.pdf",
                "KW20210315/TWIXL_LAYOUT/.end_download.txt",
                "KW20210315/TWIXL_LAYOUT/.end_extraction.txt",
                "KW20210315/TWIXL_LAYOUT/twixl/index.html",
                "KW20210322/MAGAZINE_LAYOUT/.end_download.txt",
                "KW20210322/MAGAZINE_LAYOUT/1.zip",
                "KW20210322/MAGAZINE_LAYOUT/2.zip",
                "KW20210322/TWIXL_LAYOUT/.end_download.txt",
                "KW20210322/TWIXL_LAYOUT/twixl.zip",
                "KWSPECIALS20210401/MAGAZINE_LAYOUT/.end_download.txt",
                "KWSPECIALS20210401/MAGAZINE_LAYOUT/.end_extraction.txt",
                "KWSPECIALS20210401/MAGAZINE_LAYOUT/.end_fusion.txt",
                "KWSPECIALS20210401/MAGAZINE_LAYOUT/pdfmerged.pdf",
                "KWSPECIALS20210412/MAGAZINE_LAYOUT/.end_download.txt",
                "KWSPECIALS20210412/MAGAZINE_LAYOUT/1.zip",
                "KWSPECIALS20210412/MAGAZINE_LAYOUT/2.zip"), copiedFiles());
        // The copy holds its source's path, so this 2.zip came from the right old part.
        assertEquals("KW20210322/2.zip",
                new String(Files.readAllBytes(Paths.get(cacheDirectory, "KW20210322/MAGAZINE_LAYOUT/2.zip"))));
        // After a full conversion, the folder above the old download folder is gone as well.
        assertFalse(new File(oldDirectory).getParentFile().exists());
        // The real billing client has no Play Store to connect to here, so no prices are listed.
        assertEquals(new HashSet<>(Arrays.asList("20210315", "20210322", "KWSPECIALS20210401", "KWSPECIALS20210412")), new HashSet<>(rows(restarted)));
    }

    @Test
    public void withoutOldFolderTheFirstLaunchRestartsAtOnceAndLaterLaunchesConvertNothing() {
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no old folder, the first instance is already finishing after setup, without any
        // waiting.
        assertTrue(first.isFinishing());
        // The dialog was created and is already dismissed, so the field is set but not showing.
        assertFalse(first.progressDialogOldMagazines.isShowing());

        HomeActivity restarted = Robolectric.buildActivity(HomeActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        // The flag is now set, so the restarted instance creates no dialog and stays open.
        assertNull(restarted.progressDialogOldMagazines);
        assertFalse(restarted.isFinishing());
        // Nothing was stored and the real client gives no answers here, so the list is empty.
        assertEquals(0, rows(restarted).size());
    }

    @Test
    public void zipSetWhoseLastPartIsMissingIsNotCopied() throws Exception {
        SQLiteDatabase kwdb = new MySQLiteHelper(RMGApplication.getInstance()).getWritableDatabase();
        // Three zip parts are expected, but only two are written below.
        insertOldCover(kwdb, "KW", "20210329", "KW20210329", 3);
        kwdb.close();
        writeOldFiles("KW20210329/1.zip", "KW20210329/2.zip", "KW20210329/twixl.zip");

        restartAfterConversion(Robolectric.buildActivity(HomeActivity.class).setup().get());

        // Only the twixl layout is copied; the incomplete zip set yields no MAGAZINE_LAYOUT files.
        assertEquals(Arrays.asList("KW20210329/TWIXL_LAYOUT/.end_download.txt", "KW20210329/TWIXL_LAYOUT/twixl.zip"), copiedFiles());
        // The old folder is removed even though part of it was not copied.
        assertFalse(new File(oldDirectory).exists());
    }

    @Test
    public void layoutEntryThatFailsToCopyLeavesItsMagazineUnmarkedAndTheOldFolderInPlace() throws Exception {
        SQLiteDatabase kwdb = new MySQLiteHelper(RMGApplication.getInstance()).getWritableDatabase();
        insertOldCover(kwdb, "KW", "20210405", "KW20210405", 0);
        kwdb.close();
        writeOldFiles("KW20210405/pdfmerged.pdf", "KW20210405/JPG/1.jpg");
        // A folder where the pdf is to go makes its copy fail.
        Files.createDirectories(Paths.get(cacheDirectory, "KW20210405/MAGAZINE_LAYOUT/pdfmerged.pdf"));

        restartAfterConversion(Robolectric.buildActivity(HomeActivity.class).setup().get());

        // The JPG folder is still copied, but no marker files are written for a layout whose entry
        // failed.
        assertEquals(Arrays.asList("KW20210405/MAGAZINE_LAYOUT/JPG/1.jpg"), copiedFiles());
        // The old pdf stays, because the old folder is kept when a copy fails.
        assertTrue(new File(oldDirectory, "KW20210405/pdfmerged.pdf").exists());
    }

    @Test
    public void launchListsCoverPricesSpecialsPricesAndBoughtProducts() throws Exception {
        // No old folder exists, so this instance restarts at once and serves only as the context
        // for saving.
        HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ArrayList<Publication> covers = new ArrayList<>();
        covers.add(new Publication("KW", "20210315", "20210315", "KW20210315", 0, null));
        // Stored the way a conversion stores them: the date key for a regular cover, the
        // publication key for a special.
        SavePublicationDate.savePublicationDateAsJson(new PublicationDate("20210315", covers), first);
        SaveExtraPublication.savePublicationAsJson(new Publication("KWSPECIALS", "20210401", "20210401", "KWSPECIALS20210401", 0, null), first);
        StandInBillingClient store = new StandInBillingClient();
        // The cover price 2,99 € is expected back as 2.99, while the special's €4,99 is expected
        // unchanged.
        store.addProduct("{\"productId\":\"kw20210315\",\"type\":\"inapp\",\"price\":\"2,99 \u20ac\"}");
        store.addProduct("{\"productId\":\"kwspecials20210401\",\"type\":\"inapp\",\"price\":\"\u20ac4,99\"}");
        // One purchase holding two product ids gives two rows, even though one id has no stored
        // cover.
        store.addPurchase("{\"productIds\":[\"kw20210308\",\"kw20210315\"]}");
        // Swapped in before the restart, so the restarted instance's billing calls reach
        // StandInBillingClient.
        RMGApplication.getInstance().mBillingClient = store;

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();

        // Expected order: stored date, stored special, purchases, the cover price row keyed by the
        // upper-cased product id, then the special price row keyed by the product id as given.
        assertEquals(Arrays.asList("20210315", "KWSPECIALS20210401", "kw20210308", "kw20210315",
                "KW20210315 2.99", "kwspecials20210401 \u20ac4,99"), rows(home));
    }

    /**
     * Writes only the columns the conversion reads. Price is left unset and aantal_tar is stored
     * as text.
     */
    private static void insertOldCover(SQLiteDatabase kwdb, String editionCode, String date, String publicationKey, int aantalTar) {
        ContentValues cover = new ContentValues();
        cover.put("editionCode", editionCode);
        cover.put("date", date);
        cover.put("publicationDate", date);
        cover.put("publicationKey", publicationKey);
        cover.put("aantal_tar", String.valueOf(aantalTar));
        kwdb.insert("cover_tbl", null, cover);
    }

    /** Each old file holds its own path, so a copy shows where it came from. */
    private void writeOldFiles(String... paths) throws Exception {
        for (String path : paths) {
            Path file = Paths.get(oldDirectory, path);
            // Creates the key folder and any subfolder in the path, such as JPG or twixl.
            Files.createDirectories(file.getParent());
            Files.write(file, path.getBytes());
        }
    }

    private List<String> copiedFiles() throws Exception {
        // Returns sorted relative paths of regular files only, so empty folders and walk order do
        // not affect the comparison.
        try (Stream<Path> files = Files.walk(Paths.get(cacheDirectory))) {
            return files.filter(Files::isRegularFile).map(file -> Paths.get(cacheDirectory).relativize(file).toString())
                    .sorted().collect(Collectors.toList());
        }
    }

    /** Waits for the converter's thread to post the dismissal and restart, then starts the restart. */
    private static HomeActivity restartAfterConversion(HomeActivity first) throws InterruptedException {
        // Ten-second limit, so a conversion that never restarts fails at the assertions below
        // instead of hanging.
        long deadline = System.currentTimeMillis() + 10000;
        while (!first.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            // Runs the tasks the converter's thread posted to the main looper; without idling they
            // would stay queued.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(first.progressDialogOldMagazines.isShowing());
        Intent restart = shadowOf(first).getNextStartedActivity();
        // The restart must target HomeActivity again.
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        // The new instance is built from the restart intent, so it sees the flag set and lists the
        // converted data.
        return Robolectric.buildActivity(HomeActivity.class, restart).setup().get();
    }

    private static List<String> rows(HomeActivity activity) {
        // Rows are read back through the ListView's adapter, as they are displayed.
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list_magazines)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }
}
