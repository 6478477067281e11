/*
 * Connects a WebView page to a native Agora RtcEngine for two voice modes: one-to-one calls and
 * group meetings with host and audience roles. Page calls arrive through the @JavascriptInterface
 * methods, move to the UI thread and are validated. They then either join at once or are parked in
 * the pending fields while RECORD_AUDIO is requested; the activity later passes the result to
 * onPermissionResult, which replays the request. ensureEngine keeps one engine per app id, and its
 * handler reapplies the desired speaker, mute and role flags and reports back through emitEvent.
 * leaveChannel keeps the engine for reuse, while destroy releases it.
 */
package com.dravabex.shequ;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ClientRoleOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Agora 原生语音桥接
 * 支持：IM 单聊语音通话 + IM 群语音会议
 */
public class AgoraVoiceBridge {

    /**
     * Request code handed to requestPermissions; the activity has to route the matching result
     * into onPermissionResult, otherwise a deferred join or role upgrade is never resumed.
     */
    public static final int REQ_AUDIO_PERMISSION = 1003;

    /**
     * Tags for which deferred request is waiting on the microphone permission; onPermissionResult
     * branches on them.
     */
    private static final int PENDING_NONE = 0;
    private static final int PENDING_JOIN_CALL = 1;
    private static final int PENDING_JOIN_MEETING = 2;
    private static final int PENDING_UPGRADE_ROLE = 3;

    private final MainActivity activity;
    private final WebView webView;
    private String currentAppId = "";
    /**
     * Null until the first join and after destroy; ensureEngine replaces it when a different app
     * id arrives.
     */
    private RtcEngine rtcEngine;

    private volatile boolean inMeetingMode = false;
    private volatile boolean channelActive = false;
    /**
     * The desired flags record what the page last asked for, so onJoinChannelSuccess and
     * onClientRoleChanged can reapply them once the engine confirms; they are volatile because
     * engine callbacks read them off the UI thread.
     */
    private volatile boolean desiredSpeakerOn = false;
    private volatile boolean desiredHost = false;
    private volatile boolean desiredMuted = true;
    /** 会议 UI 是否处于展开状态（由 H5 同步） */
    private volatile boolean meetingUiExpanded = false;
    /**
     * Substituted for the uid 0 that the engine reports for the local speaker in volume callbacks.
     */
    private volatile int currentLocalUid = 0;
    /**
     * Tracks whether the last volume event carried no speakers, so runs of empty reports collapse
     * into one event.
     */
    private volatile boolean lastSpeakingEmpty = true;
    private String currentMeetingTitle = "";

    /**
     * Only one deferred request is held at a time; a newer request overwrites the older one, and
     * clearPendingState wipes it before replay.
     */
    private int pendingAction = PENDING_NONE;
    private String pendingAppId;
    private String pendingToken;
    private String pendingChannel;
    private int pendingUid;
    private String pendingLabel;
    private boolean pendingMuted;

    public AgoraVoiceBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Posted to the WebView's thread; the guarded expression does nothing if the page has not
     * defined the minimize function.
     */
    public void notifyBackPressed() {
        webView.post(() -> webView.evaluateJavascript(
                "window.ImGroupMeeting && window.ImGroupMeeting.minimizeFromBack && window.ImGroupMeeting.minimizeFromBack();",
                null
        ));
    }

    /**
     * Also fires while a permission request is outstanding, so navigating away drops that deferred
     * join instead of replaying it later.
     */
    public void leaveIfActiveOnNavigation() {
        if (inMeetingMode || channelActive || pendingAction != PENDING_NONE) {
            leaveChannel();
        }
    }

    @JavascriptInterface
    public boolean isSupported() {
        return true;
    }

    @JavascriptInterface
    public int getBridgeVersion() {
        return 4;
    }

    /** 会议模式下 H5 会议 UI 是否展开 */
    public boolean isMeetingUiExpanded() {
        // Requires meeting mode as well, so an expanded flag left over from a finished meeting
        // does not count.
        return inMeetingMode && meetingUiExpanded;
    }

    /** 由 H5 同步会议 UI 展开状态 */
    @JavascriptInterface
    public void setMeetingUiVisible(final boolean visible) {
        // Written directly on the bridge thread without a UI hop; the volatile field makes it
        // visible to UI-thread readers.
        meetingUiExpanded = visible;
    }

    @JavascriptInterface
    public void joinChannel(final String appId, final String token, final String channel,
                            final int uid, final String label) {
        // JavascriptInterface methods run on a WebView background thread, so the work moves to the
        // UI thread where the engine and pending fields are otherwise handled.
        activity.runOnUiThread(() -> {
            // The uid must be positive; a uid of 0 is rejected with an error event rather than
            // being passed to the engine.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(channel) || uid <= 0) {
                emitEvent("error", "{\"mode\":\"call\",\"message\":\"通话参数无效\"}");
                return;
            }
            if (!hasAudioPermission()) {
                pendingAction = PENDING_JOIN_CALL;
                pendingAppId = appId;
                pendingToken = token;
                pendingChannel = channel;
                pendingUid = uid;
                pendingLabel = label;
                // Calls always publish the microphone, so the replay starts unmuted.
                pendingMuted = false;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO_PERMISSION);
                return;
            }
            doJoinCall(appId, token, channel, uid, label);
        });
    }

    @JavascriptInterface
    public void joinMeetingChannel(final String appId, final String token, final String channel,
                                   final int uid, final String title, final boolean host, final boolean muted) {
        activity.runOnUiThread(() -> {
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(channel) || uid <= 0) {
                emitEvent("error", "{\"mode\":\"meeting\",\"message\":\"会议参数无效\"}");
                return;
            }
            // Meeting flags are set before the permission check so the page sees meeting state
            // while the dialog is open; a denial rolls them back in onPermissionResult.
            inMeetingMode = true;
            meetingUiExpanded = true;
            currentMeetingTitle = title != null ? title : "";
            currentLocalUid = uid;
            lastSpeakingEmpty = true;

            // Only hosts need the microphone; audience members join immediately without asking.
            if (host && !hasAudioPermission()) {
                pendingAction = PENDING_JOIN_MEETING;
                pendingAppId = appId;
                pendingToken = token;
                pendingChannel = channel;
                pendingUid = uid;
                // The title travels in the label slot and comes back as the title argument on
                // replay.
                pendingLabel = currentMeetingTitle;
                pendingMuted = muted;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO_PERMISSION);
                return;
            }
            doJoinMeeting(appId, token, channel, uid, currentMeetingTitle, host, muted);
        });
    }

    @JavascriptInterface
    public void setMeetingRole(final boolean host, final String token, final boolean muted) {
        activity.runOnUiThread(() -> {
            // Silently ignored outside a meeting or without an engine; no event tells the page.
            if (!inMeetingMode || rtcEngine == null) {
                return;
            }
            // Switching to audience never needs the microphone, so only upgrades are deferred.
            if (host && !hasAudioPermission()) {
                pendingAction = PENDING_UPGRADE_ROLE;
                pendingToken = token;
                pendingMuted = muted;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, REQ_AUDIO_PERMISSION);
                return;
            }
            applyMeetingRoleInternal(host, token, muted);
        });
    }

    @JavascriptInterface
    public void renewToken(final String token) {
        activity.runOnUiThread(() -> {
            // Empty tokens are skipped and engine exceptions are swallowed, so the page gets no
            // confirmation either way.
            if (rtcEngine != null && !TextUtils.isEmpty(token)) {
                try {
                    rtcEngine.renewToken(token);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * Snapshots the pending request and clears it before acting, so nothing stale remains for
     * leaveIfActiveOnNavigation to see if the replay fails.
     */
    public void onPermissionResult(boolean granted) {
        final int action = pendingAction;
        final String appId = pendingAppId;
        final String token = pendingToken;
        final String channel = pendingChannel;
        final int uid = pendingUid;
        final String label = pendingLabel;
        final boolean muted = pendingMuted;

        clearPendingState();

        if (!granted) {
            // A denied upgrade leaves the current audience role untouched and only notifies the
            // page.
            if (action == PENDING_UPGRADE_ROLE) {
                emitEvent("meeting_mic_denied", "{\"mode\":\"meeting\",\"message\":\"未授予麦克风权限，当前保持听众模式\"}");
            } else if (action == PENDING_JOIN_MEETING) {
                // Undoes the meeting flags that joinMeetingChannel set before asking; any other
                // action, including none, falls to the call-mode message below.
                inMeetingMode = false;
                meetingUiExpanded = false;
                desiredHost = false;
                desiredMuted = true;
                emitEvent("permission_denied", "{\"mode\":\"meeting\",\"message\":\"未授予麦克风权限，无法发起语音发言\"}");
            } else {
                emitEvent("permission_denied", "{\"mode\":\"call\",\"message\":\"未授予麦克风权限，无法进行语音通话\"}");
            }
            return;
        }

        // The snapshot is re-validated; if leaveChannel cleared the request meanwhile, the action
        // is NONE and nothing is replayed.
        if (action == PENDING_JOIN_CALL && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(channel) && uid > 0) {
            doJoinCall(appId, token, channel, uid, label);
        } else if (action == PENDING_JOIN_MEETING && !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(channel) && uid > 0) {
            // Host is forced to true because only host joins are ever deferred.
            doJoinMeeting(appId, token, channel, uid, label, true, muted);
        } else if (action == PENDING_UPGRADE_ROLE && inMeetingMode) {
            applyMeetingRoleInternal(true, token, muted);
        }
    }

    @JavascriptInterface
    public void leaveChannel() {
        activity.runOnUiThread(() -> {
            // All flags are reset before the engine calls; the engine itself is kept so the next
            // join reuses it.
            clearPendingState();
            inMeetingMode = false;
            channelActive = false;
            desiredHost = false;
            desiredMuted = true;
            meetingUiExpanded = false;
            currentLocalUid = 0;
            currentMeetingTitle = "";
            lastSpeakingEmpty = true;
            VoiceCallService.stop(activity);
            if (rtcEngine != null) {
                try {
                    // An interval of 0 switches volume reports off.
                    rtcEngine.enableAudioVolumeIndication(0, 3, false);
                } catch (Exception ignored) {
                }
                try {
                    rtcEngine.leaveChannel();
                } catch (Exception ignored) {
                }
            }
        });
    }

    @JavascriptInterface
    public void setMute(final boolean muted) {
        // Stored on the calling thread before the UI hop, so a join callback that runs first still
        // applies the new value.
        desiredMuted = muted;
        activity.runOnUiThread(() -> {
            if (rtcEngine == null) {
                return;
            }
            // In a meeting, mute goes through the stored role so an audience member stays muted;
            // before the join is confirmed it is only recorded and applied by
            // onJoinChannelSuccess.
            if (inMeetingMode) {
                if (channelActive) {
                    applyMeetingMuteInternal(desiredHost, desiredMuted);
                }
                return;
            }
            try {
                // In call mode the local stream is toggled directly.
                rtcEngine.muteLocalAudioStream(muted);
            } catch (Exception ignored) {
            }
        });
    }

    @JavascriptInterface
    public void setSpeaker(final boolean enabled) {
        // Remembered so onJoinChannelSuccess can reapply the route after the next join.
        desiredSpeakerOn = enabled;
        activity.runOnUiThread(() -> {
            if (rtcEngine == null) {
                return;
            }
            try {
                rtcEngine.setEnableSpeakerphone(enabled);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Unlike leaveChannel, this runs on the caller's thread and releases the engine, so the next
     * join builds a new one.
     */
    public void destroy() {
        clearPendingState();
        inMeetingMode = false;
        channelActive = false;
        desiredHost = false;
        desiredMuted = true;
        meetingUiExpanded = false;
        currentLocalUid = 0;
        currentMeetingTitle = "";
        VoiceCallService.stop(activity);
        if (rtcEngine != null) {
            try {
                rtcEngine.leaveChannel();
            } catch (Exception ignored) {
            }
            RtcEngine.destroy();
            rtcEngine = null;
            currentAppId = "";
        }
    }

    private boolean hasAudioPermission() {
        // Below API 23, permissions are granted at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void ensureEngine(String appId) throws Exception {
        // The engine is bound to one app id; a join with app id B after A destroys and rebuilds
        // it, and channelActive is cleared because the old channel went with it.
        if (rtcEngine != null && !appId.equals(currentAppId)) {
            RtcEngine.destroy();
            rtcEngine = null;
            channelActive = false;
        }
        if (rtcEngine != null) {
            return;
        }
        RtcEngineConfig config = new RtcEngineConfig();
        config.mContext = activity.getApplicationContext();
        config.mAppId = appId;
        // These callbacks arrive on engine threads, so work that touches the engine is posted to
        // the UI thread.
        config.mEventHandler = new IRtcEngineEventHandler() {
            @Override
            public void onJoinChannelSuccess(final String channel, final int uid, final int elapsed) {
                // Set immediately on the callback thread, ahead of the posted runnable, so mute
                // calls queued after it see the channel as active.
                channelActive = true;
                activity.runOnUiThread(() -> {
                    if (rtcEngine != null) {
                        try {
                            rtcEngine.setEnableSpeakerphone(desiredSpeakerOn);
                        } catch (Exception ignored) {
                        }
                        if (inMeetingMode) {
                            applyMeetingMuteInternal(desiredHost, desiredMuted);
                        }
                    }
                });
                // Mode is read when the callback fires, so it reflects whichever join is current.
                String mode = inMeetingMode ? "meeting" : "call";
                emitEvent("join_success", "{\"mode\":\"" + mode + "\",\"channel\":" + JSONObject.quote(channel)
                        + ",\"uid\":" + uid + "}");
            }

            @Override
            public void onClientRoleChanged(final int oldRole, final int newRole, ClientRoleOptions roleOptions) {
                if (!inMeetingMode) {
                    return;
                }
                // Once the role change is confirmed, the stored mute is applied as host.
                if (newRole == Constants.CLIENT_ROLE_BROADCASTER) {
                    // Passes true instead of desiredHost because the confirmed broadcaster role
                    // already makes this user a host.
                    activity.runOnUiThread(() -> {
                        if (inMeetingMode && channelActive) {
                            applyMeetingMuteInternal(true, desiredMuted);
                        }
                    });
                }
            }

            @Override
            public void onUserJoined(final int uid, final int elapsed) {
                String mode = inMeetingMode ? "meeting" : "call";
                emitEvent("user_joined", "{\"mode\":\"" + mode + "\",\"uid\":" + uid + "}");
            }

            @Override
            public void onUserOffline(final int uid, final int reason) {
                String mode = inMeetingMode ? "meeting" : "call";
                emitEvent("user_offline", "{\"mode\":\"" + mode + "\",\"uid\":" + uid + ",\"reason\":" + reason + "}");
            }

            @Override
            public void onTokenPrivilegeWillExpire(String token) {
                String mode = inMeetingMode ? "meeting" : "call";
                // Only announces the expiry; the page is expected to answer through renewToken.
                emitEvent("token_will_expire", "{\"mode\":\"" + mode + "\"}");
            }

            @Override
            public void onAudioVolumeIndication(AudioVolumeInfo[] infos, int totalVolume) {
                if (!inMeetingMode) {
                    return;
                }
                JSONArray arr = new JSONArray();
                if (infos != null) {
                    int localUid = currentLocalUid;
                    for (AudioVolumeInfo info : infos) {
                        // Entries below volume 18 are dropped; for example, volume 10 is skipped
                        // and 40 is kept.
                        if (info == null || info.volume < 18) {
                            continue;
                        }
                        // The engine reports the local user as uid 0; after leaveChannel
                        // currentLocalUid is 0 too, so the next check drops it.
                        int uid = info.uid == 0 ? localUid : info.uid;
                        if (uid <= 0) {
                            continue;
                        }
                        try {
                            JSONObject row = new JSONObject();
                            row.put("uid", uid);
                            row.put("volume", info.volume);
                            arr.put(row);
                        } catch (Exception ignored) {
                        }
                    }
                }
                boolean empty = arr.length() == 0;
                // For reports [], [], [{uid 5}], [], [] only the third and fourth are emitted, so
                // the page clears its speaker list once.
                if (empty && lastSpeakingEmpty) {
                    return;
                }
                lastSpeakingEmpty = empty;
                emitEvent("volume_indication", "{\"mode\":\"meeting\",\"speakers\":" + arr.toString() + "}");
            }

            @Override
            public void onError(final int err) {
                String mode = inMeetingMode ? "meeting" : "call";
                emitEvent("error", "{\"mode\":\"" + mode + "\",\"code\":" + err + "}");
            }
        };
        // Creation failure, whether thrown or returned as null, reaches the catch block of the
        // calling join method.
        rtcEngine = RtcEngine.create(config);
        if (rtcEngine == null) {
            throw new IllegalStateException("语音引擎初始化失败，请升级至最新版本客户端重试");
        }
        currentAppId = appId;
        // Audio-only with the speech profile, set once per engine.
        rtcEngine.disableVideo();
        rtcEngine.enableAudio();
        rtcEngine.setAudioProfile(Constants.AUDIO_PROFILE_SPEECH_STANDARD, Constants.AUDIO_SCENARIO_DEFAULT);
    }

    /**
     * Run before each join so a previous call or meeting is left first; it does nothing unless a
     * join succeeded earlier.
     */
    private void leaveExistingChannelIfNeeded() {
        if (channelActive && rtcEngine != null) {
            try {
                rtcEngine.leaveChannel();
            } catch (Exception ignored) {
            }
            channelActive = false;
        }
    }

    /**
     * Callers must already hold the permission. ensureEngine runs before the leave step because it
     * may swap the engine.
     */
    private void doJoinCall(String appId, String token, String channel, int uid, String label) {
        try {
            inMeetingMode = false;
            meetingUiExpanded = false;
            desiredSpeakerOn = false;
            desiredHost = false;
            desiredMuted = false;
            currentLocalUid = uid;
            currentMeetingTitle = "";
            ensureEngine(appId);
            leaveExistingChannelIfNeeded();
            rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION);
            // Turns off the volume reports that meetings enable.
            rtcEngine.enableAudioVolumeIndication(0, 3, false);
            VoiceCallService.start(activity, label);
            ChannelMediaOptions options = new ChannelMediaOptions();
            options.channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
            options.autoSubscribeAudio = true;
            options.publishMicrophoneTrack = true;
            options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
            // Calls default to the earpiece and start unmuted.
            rtcEngine.setDefaultAudioRoutetoSpeakerphone(false);
            rtcEngine.muteLocalAudioStream(false);
            int code = rtcEngine.joinChannel(token == null ? "" : token, channel, uid, options);
            // A nonzero return is an immediate failure; zero marks the channel active before
            // onJoinChannelSuccess confirms it.
            if (code != 0) {
                VoiceCallService.stop(activity);
                emitEvent("error", "{\"mode\":\"call\",\"code\":" + code + ",\"message\":\"加入语音频道失败\"}");
            } else {
                channelActive = true;
            }
        } catch (Exception e) {
            // Also covers engine creation failure from ensureEngine.
            VoiceCallService.stop(activity);
            emitEvent("error", "{\"mode\":\"call\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private void doJoinMeeting(String appId, String token, String channel, int uid, String title, boolean asHost, boolean muted) {
        try {
            inMeetingMode = true;
            desiredSpeakerOn = true;
            desiredHost = asHost;
            // Audience members are always muted; a host is muted only on request. For example,
            // host=false with muted=false gives true, and host=true with muted=false gives false.
            boolean shouldMute = !asHost || muted;
            desiredMuted = shouldMute;
            currentLocalUid = uid;
            currentMeetingTitle = title == null ? "" : title;
            ensureEngine(appId);
            leaveExistingChannelIfNeeded();
            rtcEngine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            // Reports every 450 ms with smoothing 3, including local voice activity, which drives
            // volume_indication.
            rtcEngine.enableAudioVolumeIndication(450, 3, true);
            VoiceCallService.startMeeting(activity, currentMeetingTitle, asHost);
            ChannelMediaOptions options = new ChannelMediaOptions();
            options.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
            options.autoSubscribeAudio = true;
            // Publishing matches !shouldMute, because host and not muted is the same condition.
            options.publishMicrophoneTrack = asHost && !muted;
            options.clientRoleType = asHost ? Constants.CLIENT_ROLE_BROADCASTER : Constants.CLIENT_ROLE_AUDIENCE;
            rtcEngine.setDefaultAudioRoutetoSpeakerphone(true);
            rtcEngine.setEnableSpeakerphone(true);
            // Local capture is switched on only when the user is about to speak.
            if (!shouldMute) {
                rtcEngine.enableLocalAudio(true);
            }
            rtcEngine.muteLocalAudioStream(shouldMute);
            int code = rtcEngine.joinChannel(token == null ? "" : token, channel, uid, options);
            if (code != 0) {
                // Rolls back the same flags as a permission denial so the page and
                // isMeetingUiExpanded see no meeting.
                inMeetingMode = false;
                meetingUiExpanded = false;
                desiredHost = false;
                desiredMuted = true;
                VoiceCallService.stop(activity);
                emitEvent("error", "{\"mode\":\"meeting\",\"code\":" + code + ",\"message\":\"加入语音会议失败\"}");
            } else {
                channelActive = true;
            }
        } catch (Exception e) {
            inMeetingMode = false;
            meetingUiExpanded = false;
            desiredHost = false;
            desiredMuted = true;
            VoiceCallService.stop(activity);
            emitEvent("error", "{\"mode\":\"meeting\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    /**
     * Does nothing until the join is confirmed. mute_applied carries the effective state, so an
     * audience member asking to unmute still gets muted=true.
     */
    private void applyMeetingMuteInternal(boolean asHost, boolean muted) {
        if (rtcEngine == null || !inMeetingMode || !channelActive) {
            return;
        }
        boolean shouldMute = !asHost || muted;
        try {
            if (!shouldMute) {
                rtcEngine.enableLocalAudio(true);
            }
            ChannelMediaOptions options = new ChannelMediaOptions();
            // Publishing follows mute, so unmuting both starts capture and starts sending.
            options.publishMicrophoneTrack = !shouldMute;
            rtcEngine.updateChannelMediaOptions(options);
            rtcEngine.muteLocalAudioStream(shouldMute);
            emitEvent("mute_applied", "{\"mode\":\"meeting\",\"muted\":" + shouldMute + "}");
        } catch (Exception ignored) {
        }
    }

    /**
     * Desired role and mute are stored first so a later onClientRoleChanged applies the same mute.
     * The role switch itself goes through updateChannelMediaOptions, with the token attached only
     * when non-empty.
     */
    private void applyMeetingRoleInternal(boolean asHost, String token, boolean muted) {
        if (rtcEngine == null) {
            return;
        }
        desiredHost = asHost;
        desiredMuted = !asHost || muted;
        try {
            if (asHost) {
                // The host branch updates the meeting service before switching roles and enables
                // capture before publishing; the audience branch mutes first and updates the
                // service last.
                VoiceCallService.startMeeting(activity, currentMeetingTitle, true);
                if (!muted) {
                    rtcEngine.enableLocalAudio(true);
                }
                ChannelMediaOptions options = new ChannelMediaOptions();
                options.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
                options.autoSubscribeAudio = true;
                options.publishMicrophoneTrack = !muted;
                options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
                if (!TextUtils.isEmpty(token)) {
                    options.token = token;
                }
                rtcEngine.updateChannelMediaOptions(options);
                rtcEngine.muteLocalAudioStream(muted);
                emitEvent("meeting_role_applied", "{\"mode\":\"meeting\",\"isHost\":true,\"muted\":" + muted + "}");
            } else {
                // Muted before leaving the broadcaster role so no audio is sent during the switch.
                rtcEngine.muteLocalAudioStream(true);
                ChannelMediaOptions options = new ChannelMediaOptions();
                options.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
                options.autoSubscribeAudio = true;
                options.publishMicrophoneTrack = false;
                options.clientRoleType = Constants.CLIENT_ROLE_AUDIENCE;
                if (!TextUtils.isEmpty(token)) {
                    options.token = token;
                }
                rtcEngine.updateChannelMediaOptions(options);
                VoiceCallService.startMeeting(activity, currentMeetingTitle, false);
                emitEvent("meeting_role_applied", "{\"mode\":\"meeting\",\"isHost\":false,\"muted\":true}");
            }
        } catch (Exception e) {
            emitEvent("error", "{\"mode\":\"meeting\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
        }
    }

    private void emitEvent(final String eventName, final String payloadJson) {
        // payloadJson must already be a JSON literal, and null becomes {}. The event name is
        // quoted, and the guard makes the call a no-op when the page has no handler.
        final String script = "window.onAgoraNativeEvent && window.onAgoraNativeEvent("
                + JSONObject.quote(eventName) + ","
                + (payloadJson != null ? payloadJson : "{}")
                + ");";
        // Posted to the WebView's thread, so events raised from engine callbacks are delivered in
        // order there.
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Resets the pending fields to defaults; a uid of 0 would fail the validation in
     * onPermissionResult anyway.
     */
    private void clearPendingState() {
        pendingAction = PENDING_NONE;
        pendingAppId = null;
        pendingToken = null;
        pendingChannel = null;
        pendingUid = 0;
        pendingLabel = null;
        pendingMuted = false;
    }
}
