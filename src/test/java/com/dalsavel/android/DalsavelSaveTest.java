/*
 * Drives DalsavelActivity under Robolectric to check how its DalsavelSave syncs the local save.txt
 * with a cloud snapshot named "dalsavel", hands cloud text to the engine to merge, uploads, and
 * reads the local save. A second GoogleApiClient, connected before each test, plays another
 * device: it seeds the cloud before the activity starts and reads it back afterwards. Merges and
 * commits are observed through log lines gathered by DalsavelViewTest. AsyncTask work runs inline,
 * so idling the main looper finishes each sync.
 */
package com.dalsavel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Cloud sync, conflicts and uploads through the activity's own DalsavelSave, and the local save. */
@RunWith(RobolectricTestRunner.class)
public class DalsavelSaveTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /** A second device of the same player, to set up and read the cloud. */
    private GoogleApiClient device;

    @Before
    public void connectSecondDevice() {
        // Runs AsyncTask work on the calling thread, so one looper idle completes a whole sync
        // instead of leaving work on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        device = new GoogleApiClient.Builder(application).addApi(Games.API).build();
        device.connect();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps only merge calls from the engine log and strips the call name, leaving the cloud text
     * each merge got; an empty cloud leaves an empty string.
     */
    private static List<String> merges() {
        List<String> merged = new ArrayList<String>();
        for (String call : DalsavelViewTest.engineCalls()) {
            if (call.startsWith("native_merge_save_conflict ")) {
                merged.add(call.substring("native_merge_save_conflict ".length()));
            }
        }
        return merged;
    }

    private Snapshot openOnDevice() {
        // The true argument creates the snapshot when the cloud has none yet; await() blocks until
        // the result arrives.
        return Games.Snapshots.open(device, "dalsavel", true).await().getSnapshot();
    }

    private String cloud() throws IOException {
        return new String(openOnDevice().getSnapshotContents().readFully());
    }

    private void commitOnDevice(Snapshot snapshot, String text) {
        snapshot.getSnapshotContents().writeBytes(text.getBytes());
        // Fails at once if the commit is refused, so later reads can rely on the text being there.
        assertTrue(Games.Snapshots.commitAndClose(device, snapshot, null).await().getStatus().isSuccess());
    }

    private void writeLocalSave(String text) throws IOException {
        try (FileWriter writer = new FileWriter(new File(application.getFilesDir(), "save.txt"))) {
            writer.write(text);
        }
    }

    private static DalsavelSave saveOf(ActivityController<DalsavelActivity> controller) {
        // Reads the activity's private dalsavelSave field, so tests drive the very instance the
        // activity uses.
        return ReflectionHelpers.getField(controller.get(), "dalsavelSave");
    }

    private static ActivityController<DalsavelActivity> start() {
        // setup() takes the activity through create, start and resume; the idle then lets the
        // first cloud sync finish.
        ActivityController<DalsavelActivity> controller = Robolectric.buildActivity(DalsavelActivity.class).setup();
        idle();
        return controller;
    }

    private static int count(String message) {
        // Counts exact matches over every DalsavelSave log line since the test began, so counts
        // include earlier syncs.
        return Collections.frequency(DalsavelViewTest.logOf("DalsavelSave"), message);
    }

    @Test
    public void firstSyncMergesCloudOnceAndUploadsLocalSave() throws IOException {
        // Cloud holds A and the local save B: the first sync merges A once and uploads B, and a
        // later upload of C adds no further merge.
        commitOnDevice(openOnDevice(), "A");
        writeLocalSave("B");
        DalsavelSave save = saveOf(start());
        assertEquals("B", cloud());

        writeLocalSave("C");
        save.uploadCloudSave();
        idle();
        assertEquals("C", cloud());
        assertEquals(Arrays.asList("A"), merges());
    }

    @Test
    public void conflictGivesBothVersionsToEngineAndKeepsLocalSave() throws IOException {
        Snapshot first = openOnDevice();
        Snapshot second = openOnDevice();
        commitOnDevice(first, "A");
        // Both snapshots were opened before either commit, so the second commit meets the first
        // and the cloud holds two versions, A and C.
        commitOnDevice(second, "C");
        writeLocalSave("B");
        start();

        // The engine gets A, C and A in that order, yet the local B is what ends up in the cloud.
        assertEquals(Arrays.asList("A", "C", "A"), merges());
        assertEquals("B", cloud());
    }

    @Test
    public void uploadsMadeWhileSyncRunsCollapseIntoOneFollowUp() {
        // Only create() runs here, so the two uploads below are requested before the activity is
        // started.
        ActivityController<DalsavelActivity> controller = Robolectric.buildActivity(DalsavelActivity.class).create();
        DalsavelSave save = saveOf(controller);
        save.uploadCloudSave();
        save.uploadCloudSave();
        controller.start().postCreate(null).resume().visible();
        idle();
        // The two early uploads and the start's sync together yield one commit.
        assertEquals(1, count("Save commit successful"));

        save.uploadCloudSave();
        save.uploadCloudSave();
        save.uploadCloudSave();
        idle();
        // The count is cumulative: three uploads in a row add only two commits, the first upload
        // plus one follow-up for the other two.
        assertEquals(3, count("Save commit successful"));
    }

    @Test
    public void disconnectedClientWritesNothingAndNextCallStillWorks() throws IOException {
        ActivityController<DalsavelActivity> controller = start();
        DalsavelSave save = saveOf(controller);
        controller.pause().stop();
        writeLocalSave("B");

        save.uploadCloudSave();
        idle();
        save.uploadCloudSave();
        idle();
        // Both uploads after pause and stop are logged, giving three entries with the start's
        // sync, but only the start's commit happened, and the cloud keeps the empty text committed
        // when no save.txt existed.
        assertEquals(3, count("uploadCloudSave"));
        assertEquals(1, count("Save commit successful"));
        assertEquals("", cloud());
    }

    @Test
    public void loadSaveReadsSaveTxtOrGivesEmptyText() throws IOException {
        DalsavelSave save = saveOf(start());
        // With no save.txt yet, loadSave returns empty text rather than failing.
        assertEquals("", save.loadSave());
        writeLocalSave("{\"level\":3}");
        assertEquals("{\"level\":3}", save.loadSave());
    }

    @Test
    public void removeAdsFlagComesFromSaveJson() throws IOException {
        // A missing file, a save without removedAds, and JSON cut off before its closing brace all
        // give false.
        assertFalse(DalsavelSave.hasRemoveAds(application));
        writeLocalSave("{\"removedAds\":true}");
        assertTrue(DalsavelSave.hasRemoveAds(application));
        writeLocalSave("{\"level\":3}");
        assertFalse(DalsavelSave.hasRemoveAds(application));
        writeLocalSave("{\"removedAds\":true");
        assertFalse(DalsavelSave.hasRemoveAds(application));
    }
}
