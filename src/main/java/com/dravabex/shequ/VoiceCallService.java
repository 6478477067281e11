/*
 * Keeps an ongoing notification and foreground status for a 1:1 call or a meeting. start and
 * startMeeting pass title, mode and microphone need in the intent extras. A 1:1 call is dropped
 * when RECORD_AUDIO is missing, while a meeting goes on without the microphone. onStartCommand
 * checks the permission again, builds a silent notification that opens MainActivity, and declares
 * foreground service types for the mode on Android 10 and later. A meeting whose start fails gets
 * one more try as media playback only.
 */
package com.dravabex.shequ;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/**
 * Foreground service kept running during a 1:1 voice call or a group voice meeting,
 * so the call can continue while the activity is in the background.
 * 1:1 calls need the microphone; meetings also run without it.
 */
public class VoiceCallService extends Service {

    /**
     * The fixed notification ID means repeated starts replace one notification rather than adding
     * more.
     */
    private static final String CHANNEL_ID = "shuzi_voice_call";
    private static final int NOTIFICATION_ID = 2001;

    public static void start(Context context, String peerName) {
        startInternal(context, peerName, false, true);
    }

    public static void startMeeting(Context context, String title, boolean supportsMicrophone) {
        startInternal(context, title, true, supportsMicrophone);
    }

    /**
     * Every Throwable is swallowed, so a failed start gives the caller no signal.
     */
    private static void startInternal(Context context, String title, boolean meeting, boolean supportsMicrophone) {
        try {
            boolean hasMicPermission = hasRecordAudioPermission(context);
            if (supportsMicrophone && !hasMicPermission) {
                // Without the permission, start() returns and nothing starts. startMeeting(ctx,
                // "t", true) starts with need_mic false.
                if (!meeting) return;
                supportsMicrophone = false;
            }
            Intent intent = new Intent(context, VoiceCallService.class);
            intent.putExtra("peer_name", title == null ? "" : title);
            intent.putExtra("is_meeting", meeting);
            intent.putExtra("need_mic", supportsMicrophone);
            // On Android 8 and later, a service started this way has to call startForeground soon
            // after. onStartCommand does this or stops itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable ignored) {
        }
    }

    private static boolean hasRecordAudioPermission(Context context) {
        // Before Android 6, permissions are granted at install time, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, VoiceCallService.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls back to a 1:1 call that needs the microphone, and then the
        // permission check decides. A null name is handled when the text is built.
        String peerName = intent != null ? intent.getStringExtra("peer_name") : "";
        boolean meeting = intent != null && intent.getBooleanExtra("is_meeting", false);
        boolean needMic = intent == null || intent.getBooleanExtra("need_mic", true);
        // Checked again here because the permission can change after startInternal checked it on
        // the caller's side.
        if (needMic && !hasRecordAudioPermission(this)) {
            needMic = false;
        }
        // 1:1 语音必须带麦克风：无麦克风时不启动
        if (!meeting && !needMic) {
            stopSelf();
            return START_NOT_STICKY;
        }
        createChannel();
        Intent openApp = new Intent(this, MainActivity.class);
        // SINGLE_TOP with CLEAR_TOP returns to an existing MainActivity instead of stacking a new
        // one.
        openApp.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists from Android 6. UPDATE_CURRENT lets a later start refresh the
        // pending intent that uses request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openApp,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

        // An empty or null name gives a generic text. Otherwise the meeting title or the peer name
        // is put into the message.
        String text = meeting
                ? (peerName == null || peerName.isEmpty() ? "群语音会议进行中" : ("语音会议中：" + peerName))
                : (peerName == null || peerName.isEmpty() ? "语音通话进行中" : ("正在与 " + peerName + " 语音通话中"));

        // The notification is ongoing, silent and low priority, so it stays shown while the call
        // lasts without making sound.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setSilent(true)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 会议用媒体播放类型，需要时再加麦克风；1:1 通话只用麦克风类型
                int serviceTypes;
                if (meeting) {
                    serviceTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                    if (needMic) {
                        serviceTypes |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                    }
                } else {
                    serviceTypes = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }
                NotificationApiHelper.startForegroundWithType(this, NOTIFICATION_ID, notification, serviceTypes);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
        } catch (Throwable ignored) {
            // 会议启动失败时，不带麦克风类型再试一次
            if (meeting && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The retry drops the microphone type, so a meeting can keep running without it.
                try {
                    NotificationApiHelper.startForegroundWithType(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                    return START_NOT_STICKY;
                } catch (Throwable ignored2) {}
            }
            // A 1:1 call gets no retry and stops when the foreground start fails.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound. It is controlled only through start and stop intents.
        return null;
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel is created only when the lookup finds none, so later starts leave the
            // existing channel as it is.
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = NotificationApiHelper.createNotificationChannel(
                        CHANNEL_ID,
                        "语音通话与会议",
                        NotificationManager.IMPORTANCE_LOW
                );
                channel.setDescription("语音通话与群语音会议后台保活通知");
                manager.createNotificationChannel(channel);
            }
        }
    }
}
