/*
 * Checks what the game shows at start depending on the expansion files. With the setting off, the
 * engine appears at once. When the downloads database and the files on disk agree on every file,
 * the engine appears straight away. Otherwise the downloader view appears, with its tip text and
 * icons showing why. Each test starts with the downloader's shared instance cleared by reflection,
 * and binds to a created ExpansionFileDownloaderService, so the client's connection reaches a real
 * service binder.
 */
package com.zalmelix.mom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloadInfo;
import com.google.android.vending.expansion.downloader.impl.DownloadsDB;
import com.zalmelix.utils.ExpansionFileDownloader;
import com.zalmelix.utils.PackageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class ExpansionFilesTest extends MOMTestBase {
    /**
     * Kept so a test can deliver the start intent the activity sends.
     */
    private ServiceController<ExpansionFileDownloaderService> service;

    /** A new process has no downloader yet; the download service answers the client's bind. */
    @Before
    public void freshDownloader() throws Exception {
        // Clears the static instance so each test starts with a fresh downloader.
        Field instance = ExpansionFileDownloader.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // On for every test unless the test switches it off.
        MOMLib.set("adt.use_expandsion_files", "true");
        Context app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ExpansionFileDownloaderService.class).create();
        // Any bind to the download service returns this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            new Intent(app, ExpansionFileDownloaderService.class),
            new ComponentName(app, ExpansionFileDownloaderService.class), service.get().onBind(null));
    }

    /**
     * Records a file in the downloads database with recordedSize and writes sizeOnDisk zero bytes
     * to its save path. A mismatch such as 8 recorded against 5 on disk leaves the file
     * incomplete.
     */
    private static void expansionFile(String name, long recordedSize, int sizeOnDisk) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadsDB.getDB(app).updateDownload(new DownloadInfo(name, recordedSize));
        File file = new File(Helpers.generateSaveFileName(app, name));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[sizeOnDisk]);
        }
    }

    private View view(String id) {
        return activity.findViewById(PackageUtil.getResourceId(id, "id"));
    }

    private String tip() {
        return ((TextView) view("com_zalmelix_downloader_tiptext")).getText().toString();
    }

    @Test
    public void withTheSettingOffTheEngineShowsAtOnce() {
        MOMLib.set("adt.use_expandsion_files", "false");
        start();
        assertTrue(content() instanceof MOMGlSurfaceView);
    }

    @Test
    public void missingFilesStartTheDownloadWhichTheLicenceServerRefuses() throws Exception {
        // Recorded as 8 bytes with only 5 on disk, so the main file needs downloading even though
        // the patch matches.
        expansionFile("main.1.com.privevel.titanwarjp.obb", 8, 5);
        expansionFile("patch.1.com.privevel.titanwarjp.obb", 3, 3);
        start();
        assertTrue(content() instanceof ExpansionFileDownloader);
        Intent started = startedService(ExpansionFileDownloaderService.class);
        assertNotNull(started);

        // Flags 0, start id 1; the service runs the licence check, and its refusal shows as the
        // unlicensed tip with the alert icon.
        service.withIntent(started).startCommand(0, 1);
        idle();

        assertEquals(PackageUtil.getResourceString("state_failed_unlicensed"), tip());
        assertEquals(View.VISIBLE, view("com_zalmelix_downloader_alerticon").getVisibility());
        assertEquals(View.GONE, view("com_zalmelix_downloader_runicon").getVisibility());
    }

    @Test
    public void filesOnDiskAtTheirSizesGoStraightToTheEngine() throws Exception {
        // Both recorded sizes match the bytes on disk, so the engine's surface appears without any
        // download.
        expansionFile("main.2.com.privevel.titanwarjp.obb", 5, 5);
        expansionFile("patch.2.com.privevel.titanwarjp.obb", 3, 3);
        start();
        assertTrue(content() instanceof MOMGlSurfaceView);
        assertTrue(MOMLib.get("app.expansion.main").endsWith("main.2.com.privevel.titanwarjp.obb"));
        assertTrue(MOMLib.get("app.expansion.patch").endsWith("patch.2.com.privevel.titanwarjp.obb"));
    }

    @Test
    public void aMainFileWithoutItsPatchIsAnUnregisteredDownload() throws Exception {
        // A main file with no patch entry produces the unregistered-file tip rather than a
        // download.
        expansionFile("main.3.com.privevel.titanwarjp.obb", 5, 5);
        start();
        assertEquals(PackageUtil.getResourceString("state_unregistered_expansion_file"), tip());
        assertEquals(View.VISIBLE, view("com_zalmelix_downloader_alerticon").getVisibility());
    }

    @Test
    public void theAlarmRestartsTheDownloadService() {
        start();
        // Takes the start made by the activity, so the next assertion sees only the one sent by
        // the receiver.
        startedService(ExpansionFileDownloaderService.class);
        new ExpansionFileAlarmReceiver().onReceive(activity, new Intent());
        assertNotNull(startedService(ExpansionFileDownloaderService.class));
    }
}
