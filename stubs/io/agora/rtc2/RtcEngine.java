// Stand-in for the Agora voice SDK (io.agora.rtc2). The real engine is native code that drives the
// device's audio and Agora's cloud; this one keeps the channel and role state, checks arguments
// and reports joins and role changes on a callback thread of its own. Audio settings are accepted
// and have no effect here.
package io.agora.rtc2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RtcEngine {

    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_NOT_INITIALIZED = -7;

    private static RtcEngine instance;

    private final IRtcEngineEventHandler handler;
    private final ExecutorService callbackThread = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "rtc-callbacks");
        thread.setDaemon(true);
        return thread;
    });
    private boolean destroyed;
    private String channel;
    private int clientRole = Constants.CLIENT_ROLE_BROADCASTER;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config == null || config.mContext == null || config.mAppId == null || config.mAppId.isEmpty()) {
            throw new IllegalArgumentException("RtcEngineConfig needs a context and an app ID");
        }
        if (instance == null) {
            instance = new RtcEngine(config.mEventHandler);
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.destroyed = true;
            instance.channel = null;
            instance.callbackThread.shutdown();
            instance = null;
        }
    }

    public synchronized int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        if (token == null || channelId == null || channelId.isEmpty() || channelId.length() > 64 || uid < 0) {
            return ERR_INVALID_ARGUMENT;
        }
        channel = channelId;
        if (options != null && options.clientRoleType != null) {
            clientRole = options.clientRoleType;
        }
        // The join is reported as a success at once, with elapsed 0. Agora's engine reports
        // success only after reaching its cloud, and may report an error instead.
        report(() -> handler.onJoinChannelSuccess(channelId, uid, 0));
        return 0;
    }

    public synchronized int updateChannelMediaOptions(ChannelMediaOptions options) {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        if (options == null) {
            return ERR_INVALID_ARGUMENT;
        }
        if (channel != null && options.clientRoleType != null && options.clientRoleType != clientRole) {
            final int oldRole = clientRole;
            final int newRole = options.clientRoleType;
            clientRole = newRole;
            report(() -> handler.onClientRoleChanged(oldRole, newRole, new ClientRoleOptions()));
        }
        return 0;
    }

    public synchronized int leaveChannel() {
        if (destroyed) {
            return ERR_NOT_INITIALIZED;
        }
        // Leaving reports no callback here, whereas Agora's engine reports onLeaveChannel.
        channel = null;
        return 0;
    }

    public int renewToken(String token) {
        // Any non-empty token is accepted and nothing is renewed. Agora's engine passes the new
        // token on to its cloud.
        return token == null || token.isEmpty() ? ERR_INVALID_ARGUMENT : 0;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    public int enableAudio() {
        return 0;
    }

    public int disableVideo() {
        return 0;
    }

    public int enableLocalAudio(boolean enabled) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return 0;
    }

    private void report(Runnable callback) {
        if (handler != null) {
            callbackThread.execute(callback);
        }
    }
}
