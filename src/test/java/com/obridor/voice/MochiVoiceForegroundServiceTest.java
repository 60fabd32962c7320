/*
 * Robolectric tests that drive the voice foreground service through its static start and stop
 * helpers. The startWith helper takes the intent that start queued on the application, builds the
 * service from it and runs create then startCommand, so the foreground notification exists before
 * any assertion reads it.
 */
package com.obridor.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class MochiVoiceForegroundServiceTest {

    private ShadowService startWith(String roomTitle) {
        Application app = RuntimeEnvironment.getApplication();
        MochiVoiceForegroundService.start(app, roomTitle);
        // The service is built from this exact intent, so whatever start put into it reaches the
        // start command.
        Intent started = shadowOf(app).getNextStartedService();
        MochiVoiceForegroundService service = Robolectric.buildService(
            MochiVoiceForegroundService.class, started).create().startCommand(0, 1).get();
        return shadowOf(service);
    }

    @Test
    public void startPostsOngoingRoomNotificationInForeground() {
        ShadowService service = startWith("Plaza");
        Notification n = service.getLastForegroundNotification();
        assertEquals("Connected: Plaza", shadowOf(n).getContentText());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(n.contentIntent != null);
        // The stop helper's request is checked as the next stopped service recorded on the
        // application.
        MochiVoiceForegroundService.stop(RuntimeEnvironment.getApplication());
        assertEquals(MochiVoiceForegroundService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void blankTitleGivesDefaultRoom() {
        // A title of only spaces is treated as blank and gives the default room name.
        Notification n = startWith("   ").getLastForegroundNotification();
        assertEquals("Connected: MochiGo Live Voice", shadowOf(n).getContentText());
    }
}
