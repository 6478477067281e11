/*
 * Runs with RecordingWebView so every script the app evaluates is kept. events filters those
 * scripts down to the calls to window.onAgoraNativeEvent with a given name and returns their JSON
 * payloads. launch takes the object registered as the "AgoraBridge" JavascriptInterface and waits
 * for the page. Tests then call it as the page would, answer permission requests with
 * LoopbackSite, and check events and the VoiceCallService intents the app started or stopped.
 * finish destroys the activity unless a test already did, then stops the site.
 */
package com.dravabex.shequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.IRtcEngineEventHandler.AudioVolumeInfo;
import io.agora.rtc2.RtcEngine;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Jobs 9 to 12: the page drives calls and meetings through the AgoraBridge of MainActivity's WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class VoiceBridgeTest {

    private static final String[] MIC = {Manifest.permission.RECORD_AUDIO};

    private final Application app = RuntimeEnvironment.getApplication();
    private LoopbackSite site;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private AgoraVoiceBridge bridge;

    @Before
    public void launch() throws Exception {
        site = new LoopbackSite();
        LoopbackSite.cacheRoutes(site.base);
        controller = LoopbackSite.launch();
        activity = controller.get();
        webView = activity.findViewById(R.id.webView);
        bridge = (AgoraVoiceBridge) shadowOf(webView).getJavascriptInterface("AgoraBridge");
        LoopbackSite.idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
    }

    @After
    public void finish() {
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        site.server.stop(0);
    }

    /** The payloads of the events named so that reached window.onAgoraNativeEvent, in order. */
    private List<String> events(String name) {
        // The prefix includes the quoted name and the comma. After it is removed, dropping the
        // last two characters leaves the bare payload, as the expected strings show.
        String prefix = "window.onAgoraNativeEvent && window.onAgoraNativeEvent(\"" + name + "\",";
        return ((RecordingWebView) Shadow.extract(webView)).scripts.stream().filter(s -> s.startsWith(prefix))
                .map(s -> s.substring(prefix.length(), s.length() - 2)).collect(Collectors.toList());
    }

    /** Waits for the count-th event of that name and gives its payload. */
    private String awaitEvent(String name, int count) throws InterruptedException {
        // It waits for at least count events, then returns the count-th, which starts at 1.
        LoopbackSite.idleUntil(() -> events(name).size() >= count);
        return events(name).get(count - 1);
    }

    private Intent nextService(boolean started) {
        // Each call takes the next intent off Robolectric's queue, and returns null when there is
        // none.
        return started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
    }

    @Test
    public void callJoinsWithTheMicrophoneRunsTheServiceAndLeaves() throws Exception {
        assertTrue(bridge.isSupported());
        assertEquals(4, bridge.getBridgeVersion());
        shadowOf(app).grantPermissions(MIC);
        // With the microphone granted, a call joins without asking. The join_success payload
        // carries mode, channel and uid.
        bridge.joinChannel("app-1", "token", "room-7", 42, "Alice");
        assertEquals("{\"mode\":\"call\",\"channel\":\"room-7\",\"uid\":42}", awaitEvent("join_success", 1));
        Intent service = nextService(true);
        assertEquals(VoiceCallService.class.getName(), service.getComponent().getClassName());
        assertEquals("Alice", service.getStringExtra("peer_name"));

        bridge.leaveChannel();
        assertEquals(VoiceCallService.class.getName(), nextService(false).getComponent().getClassName());
    }

    @Test
    public void callAsksForTheMicrophoneAndJoinsOnlyOnAGrant() throws Exception {
        shadowOf(app).denyPermissions(MIC);
        bridge.joinChannel("app-1", "token", "room-7", 42, "Alice");
        // The request code seen here equals the 1003 used to answer it.
        assertEquals(AgoraVoiceBridge.REQ_AUDIO_PERMISSION, shadowOf(activity).getLastRequestedPermission().requestCode);
        LoopbackSite.answerPermission(activity, 1003, Manifest.permission.RECORD_AUDIO, false);
        assertEquals("{\"mode\":\"call\",\"message\":\"未授予麦克风权限，无法进行语音通话\"}", awaitEvent("permission_denied", 1));
        // A denial starts no service.
        assertNull(nextService(true));

        bridge.joinChannel("app-1", "token", "room-7", 42, "Alice");
        LoopbackSite.answerPermission(activity, 1003, Manifest.permission.RECORD_AUDIO, true);
        assertEquals("{\"mode\":\"call\",\"channel\":\"room-7\",\"uid\":42}", awaitEvent("join_success", 1));
        // After the grant, the second join succeeds and adds no further denial event.
        assertEquals(1, events("permission_denied").size());
    }

    @Test
    public void badCallParametersGiveAnError() throws Exception {
        // An empty channel, a uid of 0 and an empty app id each produce one error, three in total,
        // and none of them asks for a permission.
        bridge.joinChannel("app-1", "token", "", 42, "Alice");
        bridge.joinChannel("app-1", "token", "room-7", 0, "Alice");
        bridge.joinMeetingChannel("", "token", "m-1", 7, "周会", false, false);
        LoopbackSite.idleUntil(() -> events("error").size() == 3);
        assertEquals("{\"mode\":\"call\",\"message\":\"通话参数无效\"}", events("error").get(1));
        assertEquals("{\"mode\":\"meeting\",\"message\":\"会议参数无效\"}", events("error").get(2));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void listenerJoinsMutedAndBecomesHostOnceTheMicrophoneIsGranted() throws Exception {
        shadowOf(app).denyPermissions(MIC);
        // Joining a meeting as a listener does not ask for the microphone. The user joins muted,
        // and the service is told need_mic false.
        bridge.joinMeetingChannel("app-1", "token", "m-1", 7, "周会", false, false);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("{\"mode\":\"meeting\",\"channel\":\"m-1\",\"uid\":7}", awaitEvent("join_success", 1));
        assertEquals("{\"mode\":\"meeting\",\"muted\":true}", awaitEvent("mute_applied", 1));
        assertFalse(nextService(true).getBooleanExtra("need_mic", true));

        // Becoming host asks for the microphone. A denial keeps the listener role and sends
        // meeting_mic_denied.
        bridge.setMeetingRole(true, "token-2", false);
        LoopbackSite.answerPermission(activity, 1003, Manifest.permission.RECORD_AUDIO, false);
        assertEquals("{\"mode\":\"meeting\",\"message\":\"未授予麦克风权限，当前保持听众模式\"}", awaitEvent("meeting_mic_denied", 1));

        bridge.setMeetingRole(true, "token-2", false);
        LoopbackSite.answerPermission(activity, 1003, Manifest.permission.RECORD_AUDIO, true);
        assertEquals("{\"mode\":\"meeting\",\"isHost\":true,\"muted\":false}", awaitEvent("meeting_role_applied", 1));
        // the engine confirms the role change, and the stored mute is applied as host
        assertEquals("{\"mode\":\"meeting\",\"muted\":false}", awaitEvent("mute_applied", 2));

        // Going back to listener, with muted true, needs no permission.
        bridge.setMeetingRole(false, "", true);
        assertEquals("{\"mode\":\"meeting\",\"isHost\":false,\"muted\":true}", awaitEvent("meeting_role_applied", 2));
    }

    @Test
    public void volumeReportsAreFilteredAndTheBackKeyMinimizesTheMeeting() throws Exception {
        bridge.joinMeetingChannel("app-1", "token", "m-1", 7, "周会", false, false);
        awaitEvent("join_success", 1);
        // Both fields are read by name: the bridge's engine, then the handler stored in that
        // RtcEngine. A rename on either side breaks this test.
        Field engine = AgoraVoiceBridge.class.getDeclaredField("rtcEngine");
        Field registered = RtcEngine.class.getDeclaredField("handler");
        engine.setAccessible(true);
        registered.setAccessible(true);
        IRtcEngineEventHandler handler = (IRtcEngineEventHandler) registered.get(engine.get(bridge));
        // Expected output: uid 0 is reported as the local uid 7, quiet speakers (17, 5) are left
        // out, an empty report sends an empty list, and a report with only quiet speakers sends
        // nothing.
        handler.onAudioVolumeIndication(new AudioVolumeInfo[]{volume(0, 60), volume(9, 17), volume(5, 30)}, 80);
        handler.onAudioVolumeIndication(new AudioVolumeInfo[0], 0);
        handler.onAudioVolumeIndication(new AudioVolumeInfo[]{volume(9, 5)}, 5);
        // Events are recorded in order, so waiting for user_offline ensures the volume events
        // before it are in place.
        handler.onUserOffline(5, 0);
        awaitEvent("user_offline", 1);
        assertEquals(List.of("{\"mode\":\"meeting\",\"speakers\":[{\"uid\":7,\"volume\":60},{\"uid\":5,\"volume\":30}]}",
                "{\"mode\":\"meeting\",\"speakers\":[]}"), events("volume_indication"));

        // During a meeting, back runs the page's minimize hook instead of finishing the activity.
        activity.onBackPressed();
        LoopbackSite.idleUntil(() -> ((RecordingWebView) Shadow.extract(webView)).scripts.stream()
                .anyMatch(s -> s.contains("window.ImGroupMeeting.minimizeFromBack()")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aNewPageOrTheEndOfTheActivityLeavesTheCall() throws Exception {
        shadowOf(app).grantPermissions(MIC);
        bridge.joinChannel("app-1", "token", "room-7", 42, "Alice");
        awaitEvent("join_success", 1);
        nextService(true);
        // Starting a new page leaves the call and stops the service.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, site.base + "/im#/login", null);
        assertEquals(VoiceCallService.class.getName(), nextService(false).getComponent().getClassName());

        bridge.joinMeetingChannel("app-1", "token", "m-1", 7, "周会", true, false);
        awaitEvent("mute_applied", 1);
        // Destroying the activity during a meeting also stops the service.
        controller.pause().stop().destroy();
        assertEquals(VoiceCallService.class.getName(), nextService(false).getComponent().getClassName());
    }

    private static AudioVolumeInfo volume(int uid, int volume) {
        AudioVolumeInfo info = new AudioVolumeInfo();
        info.uid = uid;
        info.volume = volume;
        return info;
    }
}
