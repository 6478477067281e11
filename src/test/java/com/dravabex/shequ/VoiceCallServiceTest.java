/*
 * Tests, under Robolectric, that the foreground service for calls and meetings starts correctly.
 * VoiceCallService's static starters ask Android for a service start, and the application's shadow
 * records that request. runStarted then takes the recorded request and drives the service through
 * create and one start command. The tests check the notification text and service type that
 * result. Permission grants and denials on the shadow persist from step to step within a test, so
 * each step sets the microphone permission before the start it depends on.
 */
package com.dravabex.shequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.pm.ServiceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: the foreground service that keeps calls and meetings alive. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallServiceTest {

    /**
     * This is the Robolectric application whose shadow holds the granted permissions and queues
     * the start intents that the service code sends.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service for the start that the app last asked Android for. */
    private VoiceCallService runStarted() {
        // getNextStartedService takes the oldest queued start intent off the queue. buildService
        // then runs create and a single startCommand, with flags 0 and start id 1, for that
        // intent, as Android would for a first start.
        return Robolectric.buildService(VoiceCallService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    @Test
    public void callsAndMeetingsPostTheirNotificationWithTheirServiceTypes() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceCallService.start(app, "Alice");
        VoiceCallService call = runStarted();
        Notification notification = shadowOf(call).getLastForegroundNotification();
        assertEquals("正在与 Alice 语音通话中", notification.extras.getString(Notification.EXTRA_TEXT));
        // A call with the microphone granted runs as a microphone-type foreground service.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, call.getForegroundServiceType());

        // The microphone is denied before the meeting to show that a meeting still starts without
        // it, and then runs as media playback rather than microphone.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceCallService.startMeeting(app, "周会", true);
        VoiceCallService meeting = runStarted();
        notification = shadowOf(meeting).getLastForegroundNotification();
        assertEquals("语音会议中：周会", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, meeting.getForegroundServiceType());
    }

    @Test
    public void aCallWithoutTheMicrophoneDoesNotRun() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceCallService.start(app, "Alice");
        // With the microphone denied, start sends no start request at all, so nothing is queued.
        assertNull(shadowOf(app).getNextStartedService());

        // the permission is withdrawn between the start and the service's first command
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceCallService.start(app, "Alice");
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceCallService call = runStarted();
        // The permission is checked again when the service handles its first command: the service
        // stops itself and never goes to the foreground.
        assertTrue(shadowOf(call).isStoppedBySelf());
        assertNull(shadowOf(call).getLastForegroundNotification());
    }
}
