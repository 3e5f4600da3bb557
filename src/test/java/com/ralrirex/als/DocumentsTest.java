/*
 * Checks that a launch copies the three documents from the bucket into BASE, records each one's
 * name, size and type, and reacts to a changed or missing copy. Before each test the bucket is a
 * fresh temporary folder filled from stubs/bucket and named through the storage.bucket system
 * property. The local copies are deleted first, so every launch must fetch them, and the property
 * is cleared afterwards. The fetching runs outside the main looper, so the tests wait with
 * AppHost.await.
 */
package com.ralrirex.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The licence, privacy and contact pages kept in step with the storage stand-in's bucket. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private static final String[] PAGES = {WebActivity.LT_LICENSE, WebActivity.PRIVACY_POLICY, WebActivity.CONTACT_US};
    private File bucket;

    @Before
    public void bucketWithThreePages() throws Exception {
        bucket = Files.createTempDirectory("bucket").toFile();
        for (String page : PAGES) {
            Files.copy(new File("stubs/bucket", page).toPath(), new File(bucket, page).toPath());
        }
        System.setProperty("storage.bucket", bucket.getPath());
        File base = new File(WebActivity.BASE);
        base.getParentFile().mkdirs();
        for (String page : PAGES) {
            new File(base, page).delete();
        }
    }

    @After
    public void defaultBucket() {
        System.clearProperty("storage.bucket");
    }

    private boolean inStep(String page) {
        try {
            // A page is in step only if the local copy exists and matches the bucket file byte for
            // byte. Any read error counts as out of step.
            File local = new File(WebActivity.BASE + page);
            return local.exists() && Arrays.equals(Files.readAllBytes(new File(bucket, page).toPath()), Files.readAllBytes(local.toPath()));
        } catch (Exception e) {
            return false;
        }
    }

    private boolean allInStep() {
        // The three MainActivity flags must be true as well, so the wait covers more than the
        // files appearing.
        return inStep(PAGES[0]) && inStep(PAGES[1]) && inStep(PAGES[2])
                && MainActivity.getLic() && MainActivity.getPolicy() && MainActivity.getCon();
    }

    @Test
    public void startFetchesThePagesAndStoresTheirMetadata() throws Exception {
        AppHost.launch();
        assertTrue(AppHost.await(this::allInStep));
        for (int i = 0; i < PAGES.length; i++) {
            // Metadata is kept under the keys "0", "1" and "2" in PAGES order. The size is the
            // decimal byte count of the bucket file.
            assertEquals(PAGES[i], MainActivity.getMetaName("" + i));
            assertEquals("" + new File(bucket, PAGES[i]).length(), MainActivity.getMetaSize("" + i));
            assertEquals("text/html", MainActivity.getMetaType("" + i));
        }
    }

    @Test
    public void changedPolicyClearsAgreementAndVanishedPageIsFetchedAgain() throws Exception {
        AppHost.launchAgreed();
        assertTrue(AppHost.await(this::allInStep));

        // A longer privacy policy no longer matches the local copy, so the next launch must fetch
        // it and clear the agreement.
        Files.write(new File(bucket, WebActivity.PRIVACY_POLICY).toPath(),
                "<html><body>A new privacy policy, longer than before.</body></html>".getBytes(StandardCharsets.UTF_8));
        AppHost.launch();
        assertTrue(AppHost.await(() -> inStep(WebActivity.PRIVACY_POLICY) && !MainActivity.getIsAgree()));
        MainActivity again = AppHost.launch();
        // With the agreement cleared, the app opens on page 0, the agreement page.
        assertEquals(0, ((ViewPager) again.findViewById(R.id.viewpager)).getCurrentItem());

        // Deleting a local copy makes the next launch fetch it again. The agreement stays cleared
        // because nothing agreed anew.
        assertTrue(new File(WebActivity.BASE + WebActivity.LT_LICENSE).delete());
        AppHost.launch();
        assertTrue(AppHost.await(this::allInStep));
        assertFalse(MainActivity.getIsAgree());
    }
}
