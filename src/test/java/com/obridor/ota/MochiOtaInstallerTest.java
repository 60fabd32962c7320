/*
 * Tests the self-update installer. startInstall checks for an activity, the permission to install
 * unknown apps and a non-empty APK, then copies the file into a package-installer session and
 * commits it, updating a state string the game reads through getState. Install results come back
 * as status intents to the install receiver; the tests either send them through the committed
 * IntentSender or pass them straight to onReceive. RecordingSession keeps the written bytes and
 * the status receiver, so no real install happens.
 */
package com.obridor.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MochiOtaInstallerTest.RecordingSession.class)
public class MochiOtaInstallerTest {

    /** Host's installer session: keeps the written bytes and the committed status receiver. */
    @Implements(PackageInstaller.Session.class)
    public static class RecordingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Shared by every session, since every openWrite returns it, and emptied in setUp before
         * each test.
         */
        static final ByteArrayOutputStream written = new ByteArrayOutputStream();
        /**
         * Volatile because the test polls it while the commit may be made from another thread.
         */
        static volatile IntentSender committed;

        @Implementation
        protected OutputStream openWrite(String name, long offset, long length) {
            // The stream name, offset and length are ignored, so this buffer holds everything
            // written to any session during one test.
            return written;
        }

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            committed = statusReceiver;
        }
    }

    private Application app;
    private UnityPlayerActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // The installer state and the receiver's last relaunch time are static. Setting the
        // relaunch time to 0 keeps an earlier test's relaunch from blocking this one.
        MochiOtaInstaller.resetState();
        ReflectionHelpers.setStaticField(MochiOtaInstallReceiver.class, "sLastRelaunchMs", 0L);
        RecordingSession.written.reset();
        RecordingSession.committed = null;
    }

    private File apk(byte[] bytes) throws Exception {
        // Every call writes the same cache file and overwrites its contents.
        File file = new File(app.getCacheDir(), "update.apk");
        Files.write(file.toPath(), bytes);
        return file;
    }

    private void receive(Intent intent) {
        // A fresh receiver each time is enough, because the state it changes is static in the
        // installer.
        new MochiOtaInstallReceiver().onReceive(app, intent);
    }

    private static Intent status(int status, String message) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message);
    }

    @Test
    public void installCommitsSessionAndSuccessRelaunchesGame() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] bytes = {1, 2, 3, 4, 5};
        // PREPARING comes back at once, and the copy and commit follow. The loop waits up to 500 ×
        // 10 ms, about 5 seconds, for the commit.
        assertEquals("PREPARING", MochiOtaInstaller.startInstall(activity, apk(bytes).getPath()));
        for (int i = 0; i < 500 && RecordingSession.committed == null; i++) Thread.sleep(10);
        assertEquals("COMMITTED", MochiOtaInstaller.getState());
        // The session received exactly the file's five bytes.
        assertArrayEquals(bytes, RecordingSession.written.toByteArray());

        // A success status through the committed receiver sets SUCCESS and starts
        // UnityPlayerActivity again.
        RecordingSession.committed.sendIntent(app, 0,
            new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SUCCESS", MochiOtaInstaller.getState());
        assertEquals(UnityPlayerActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startInstallRejectsMissingActivityPermissionOrFile() throws Exception {
        // A null activity is checked before anything else.
        assertEquals("ERROR:NO_ACTIVITY", MochiOtaInstaller.startInstall(null, "/x.apk"));

        // Without the install permission, nothing is copied. The app's own settings page for
        // unknown sources is opened, addressed by a package: URI of its package name.
        assertEquals("NEED_PERMISSION", MochiOtaInstaller.startInstall(activity, apk(new byte[]{1}).getPath()));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.obridor", settings.getDataString());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // A path that does not exist and a zero-length file both give APK_NOT_FOUND, and neither
        // leads to a commit.
        assertEquals("ERROR:APK_NOT_FOUND", MochiOtaInstaller.startInstall(activity, "/missing.apk"));
        assertEquals("ERROR:APK_NOT_FOUND", MochiOtaInstaller.startInstall(activity, apk(new byte[0]).getPath()));
        assertNull(RecordingSession.committed);
    }

    @Test
    public void pendingUserActionLaunchesConfirmIntent() {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The confirm screen comes from the status intent's EXTRA_INTENT. It is started from the
        // application context, which needs FLAG_ACTIVITY_NEW_TASK.
        receive(status(PackageInstaller.STATUS_PENDING_USER_ACTION, null).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("PENDING_USER", MochiOtaInstaller.getState());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The same status without an EXTRA_INTENT leaves nothing to launch and records an error
        // state.
        receive(status(PackageInstaller.STATUS_PENDING_USER_ACTION, null));
        assertEquals("ERROR:NULL_CONFIRM_INTENT", MochiOtaInstaller.getState());
    }

    @Test
    public void failureStatusRecordsCodeAndMessage() {
        // Failures are recorded as ERROR:<status>:<message>, so STATUS_FAILURE_CONFLICT with its
        // message gives ERROR:5:older version. With no message the text install_failed is used
        // instead.
        receive(status(PackageInstaller.STATUS_FAILURE_CONFLICT, "older version"));
        assertEquals("ERROR:5:older version", MochiOtaInstaller.getState());
        receive(status(PackageInstaller.STATUS_FAILURE_STORAGE, null));
        assertEquals("ERROR:6:install_failed", MochiOtaInstaller.getState());
    }

    @Test
    public void secondRelaunchWithinFourSecondsStartsNothing() {
        // The first relaunch starts the game activity. A second one right after falls inside the
        // throttle window and starts nothing.
        MochiOtaInstallReceiver.relaunchApp(app);
        assertEquals(UnityPlayerActivity.class.getName(),
            shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        MochiOtaInstallReceiver.relaunchApp(app);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
