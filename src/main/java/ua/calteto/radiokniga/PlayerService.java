/*
 * Plays one network audio stream through a MultiPlayer while running as a foreground service with
 * a custom notification. Commands arrive as permission-protected broadcasts (play with a PlayData
 * extra, stop, stop and quit) or as the notification's toggle intent sent to onStartCommand.
 * start() sets the static playerStarted flag, shows the notification and schedules a 250 ms
 * poller. The poller restarts playback after a failure while retries remain, and it registers a
 * phone-state listener that pauses playback during calls. The player callbacks clear
 * playerStarted, broadcast stopped, exception and metadata events, and refresh the notification.
 */
package ua.calteto.radiokniga;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

public class PlayerService extends Service implements PlayerCallback {

  private static String TAG = PlayerService.class.getName();

  public static final String PLAY_ACTION = "play";
  public static final String PLAY_TOGGLE_ACTION = "play_toggle";
  public static final String STOP_ACTION = "stop";
  public static final String PLAY_STARTED_ACTION = "play_started";
  public static final String STOPPED_ACTION = "stopped";
  public static final String EXCEPTION_ACTION = "exception";
  public static final String METADATA_ACTION = "metadata";
  public static final String STOP_SERVICE = "stop_serice";
  public static final String EXTRA_PLAY_DATA = "play_data";
  public static final String EXTRA_RECONNECT = "reconnect";

  private static final int FOREGROUND_ID = 142;
  /**
   * These static fields are public so that other code can read the playback state: the current
   * stream title, whether playback is active and when it last started, in uptime milliseconds.
   */
  public static String title = "";
  public static boolean playerStarted = false;
  public static long startTime = 0;
  /**
   * Set only for a deliberate stop by the user, a call or exhausted retries; it suppresses
   * auto-reconnect and makes stop() drop the foreground state.
   */
  private static boolean stoppedByUser = false;

  private boolean stoppedByCall = false;
  public static boolean checkCall = false;
  private PhoneStateListener listener;
  private TelephonyManager telephonyManager;
  private boolean isDestroyed = false;

  private PlayData playData;
  private MultiPlayer multiPlayer = new MultiPlayer(this, 1200, 700);
  private Handler handler = new Handler();
  private BroadcastReceiver actionReceiver;
  /**
   * Counts down one per poll tick while playback is down; playerStarted() refills it to 400, so it
   * is still 0 if a first connection fails before any successful start.
   */
  private int connectAttemptsLeft = 0;
  private static final int CONNECTION_TRY_COUNT = 100;

  /**
   * Returns true when playback has dropped without a deliberate stop, so a reconnect is pending;
   * the notification then shows the reconnecting message.
   */
  public static boolean needAttemptReconnect() {
    return !playerStarted && !stoppedByUser;
  }

  /**
   * Reschedules itself every 250 ms until stop() with stoppedByUser, or onDestroy, removes it.
   */
  private Runnable updateCall = new Runnable() {
    @Override
    public void run() {
      if (!playerStarted && !stoppedByUser) {
        // Because start() sets playerStarted at once, this branch runs only after a player
        // callback has cleared it. Example: a fresh service whose first connect fails has 0 left,
        // so --0 gives -1 and playback stops for good; after one good start it gives 399 further
        // tries.
        if (--connectAttemptsLeft > 0) {
          Log.i(TAG, "Start reconnecting");
          start();
        } else {
          stoppedByUser = true;
          stop();
        }
      }
      // Cheap after the first time, because listenForCalls registers only while listener is null.
      listenForCalls();
      handler.postDelayed(this, 250);
    }
  };

  @Override
  public void onCreate() {
    System.out.println("DownloadService::onCreate");
    super.onCreate();
    registerBroadcast();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Only the notification's play button sends this intent; a null intent or any other action is
    // ignored.
    if (intent != null) {
      if (PLAY_TOGGLE_ACTION.equals(intent.getAction())) {
        if (playerStarted) {
          stoppedByUser = true;
          stop();
        } else {
          stoppedByUser = false;
          start();
        }
      }
    }
    // The system will not recreate the service after killing it; playback resumes only through a
    // new PLAY broadcast.
    return START_NOT_STICKY;
  }

  private void registerBroadcast() {
    actionReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (PLAY_ACTION.equals(intent.getAction())) {
          stoppedByUser = false;
          playData = intent.getParcelableExtra(EXTRA_PLAY_DATA);
          start();
        } else if (STOP_ACTION.equals(intent.getAction())) {
          stoppedByUser = true;
          stop();
        } else if (STOP_SERVICE.equals(intent.getAction())) {
          stoppedByUser = true;
          stop();
          stopSelf();
        }
      }
    };
    IntentFilter intentFilter = new IntentFilter(PLAY_ACTION);
    intentFilter.addAction(STOP_ACTION);
    intentFilter.addAction(STOP_SERVICE);
    // Only senders holding the app's own PLAYER permission can deliver these commands.
    registerReceiver(actionReceiver, intentFilter, getPackageName() + ".permission.PLAYER", null);
  }

  private void unregisterBroadcast() {
    try {
      // unregisterReceiver throws if the receiver is not registered, so the failure is logged
      // instead of breaking onDestroy.
      unregisterReceiver(actionReceiver);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onDestroy() {
    // Set first so that the stop() path cannot post a fresh notification after the cancel below.
    isDestroyed = true;
    handler.removeCallbacks(updateCall);
    multiPlayer.stop();
    if (listener != null) telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(FOREGROUND_ID);
    unregisterBroadcast();
    super.onDestroy();
  }

  Notification makeNormalNotification(Context cntx) {
    Intent playButtonIntent = new Intent(this, PlayerService.class);
    playButtonIntent.setAction(PLAY_TOGGLE_ACTION);
    // FLAG_UPDATE_CURRENT lets each rebuild reuse the same PendingIntent under request code 444.
    PendingIntent pendingIntent = PendingIntent.getService(this, 444, playButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    RemoteViews remoteViews = new RemoteViews(this.getPackageName(), R.layout.notification);
    remoteViews.setTextViewText(R.id.tvTitle, "Радио " + getText(R.string.app_name));

    remoteViews.setOnClickPendingIntent(R.id.ivPlay, pendingIntent);

    String subtitle;
    // Shows the reconnecting text while a retry is pending, otherwise the current stream title.
    if (needAttemptReconnect()) {
      subtitle = getString(R.string.reconnecting_message);
    } else {
      subtitle = "В эфире: " + title;
    }
    remoteViews.setTextViewText(R.id.tvSubtitle, subtitle);

    if (playerStarted) {
      remoteViews.setImageViewResource(R.id.ivPlay, R.drawable.ic_pause_circle);
    } else {
      remoteViews.setImageViewResource(R.id.ivPlay, R.drawable.ic_play_circle);
    }

    Intent notificationIntent = new Intent(this, ChangeActivity.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(cntx)
        .setSmallIcon(R.drawable.ic_notification_player)
        .setContent(remoteViews)
        .setContentIntent(PendingIntent.getActivity(cntx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    return builder.build();
  }

  @Nullable @Override public IBinder onBind(Intent intent) {
    return null;
  }

  private void start() {
    Log.i(TAG, "start()");
    // A play request during playback stops the player with stoppedByUser false, so the poller
    // calls start() again, with any new playData, once a callback clears playerStarted.
    if (playerStarted) {
      stoppedByUser = false;
      stop();
    } else {
      // There is nothing to play without a PlayData, for example on a notification toggle before
      // any PLAY broadcast, so the service shuts down.
      if (playData == null) {
        stopSelf();
        return;
      }
      playerStarted = true;
      startForeground(FOREGROUND_ID, makeNormalNotification(this));
      // Removing any pending poll first keeps a single updateCall chain, even when start() is
      // called from inside updateCall itself.
      handler.removeCallbacks(updateCall);
      handler.postDelayed(updateCall, 250);
      startTime = SystemClock.uptimeMillis();
      multiPlayer.setMetadataCharEnc(playData.metadataCharEnc);
      Log.i(TAG, "playAsync " + playData.url + " bitrate:" + playData.bitrate);
      multiPlayer.playAsync(playData.url);
    }
  }

  private void stop() {
    Log.i(TAG, "stop()");
    // A deliberate stop keeps the notification but makes it dismissible, repaints it with the play
    // icon, and stops polling. An unintended stop leaves the poller running so that it can
    // reconnect.
    if (stoppedByUser) {
      stopForeground(false);
      if (!isDestroyed) {
        NotificationManager mNotificationManager = ((NotificationManager) getSystemService(
            Context.NOTIFICATION_SERVICE));
        mNotificationManager.notify(FOREGROUND_ID, makeNormalNotification(this));
      }
      handler.removeCallbacks(updateCall);
    }
    if (multiPlayer != null) multiPlayer.stop();
  }

  public void listenForCalls() {
    // Registers once, and only after playback has started. The listener stays registered across
    // stops until onDestroy.
    if (playerStarted && listener == null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          try {
            telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            listener = new PhoneStateListener() {
              @Override
              public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                  case TelephonyManager.CALL_STATE_IDLE:
                    // Resumes only when a call caused the stop and the static checkCall switch is
                    // on.
                    if (stoppedByCall && checkCall) {
                      stoppedByCall = false;
                      if (!playerStarted)  {
                        start();
                      }
                    }
                    break;
                  case TelephonyManager.CALL_STATE_OFFHOOK:
                    // A call counts as a user stop, so the poller neither reconnects nor keeps
                    // running.
                    stoppedByCall = true;
                    stoppedByUser = true;
                    stop();
                    break;
                  case TelephonyManager.CALL_STATE_RINGING:
                    stoppedByCall = true;
                    stoppedByUser = true;
                    stop();
                    break;
                }
              }
            };
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
          } catch (Exception e) {
            Log.e(TAG, "Call state listener", e);
          }
        }
      });
    }
  }

  @Override public void playerStarted() {
    // A successful connection restores the full retry budget of 400 poll ticks.
    connectAttemptsLeft = CONNECTION_TRY_COUNT * 4;
    startTime = SystemClock.uptimeMillis();
    sendBroadcast(new Intent(PLAY_STARTED_ACTION));
    Log.d(TAG, "playerStarted() called with: ");
  }

  @Override
  public void playerPCMFeedBuffer(boolean isPlaying, int audioBufferSizeMs, int audioBufferCapacityMs) {
  }

  @Override public void playerStopped(int perf) {
    Log.i(TAG, "playerStopped() called with: perf = [" + perf + "]");
    playerStarted = false;
    Intent intent = new Intent(STOPPED_ACTION);
    // Tells receivers whether the service will try to reconnect on its own.
    intent.putExtra(EXTRA_RECONNECT, !stoppedByUser);
    sendBroadcast(intent);

    stop();
  }

  @Override public void playerException(Throwable throwable) {
    playerStarted = false;

    Intent intent = new Intent(EXCEPTION_ACTION);
    intent.putExtra(EXTRA_RECONNECT, !stoppedByUser);
    sendBroadcast(intent);
    stop();
    Log.i(TAG, "playerException() called with: t = [" + throwable + "]");
  }

  @Override public void playerMetadata(String name, String value) {
    // Only StreamTitle metadata is used; receivers of METADATA_ACTION read the new value from the
    // static title field.
    if ("StreamTitle".equals(name)) {
      title = value;

      NotificationManager mNotificationManager = ((NotificationManager) getSystemService(
          Context.NOTIFICATION_SERVICE));

      mNotificationManager.notify(FOREGROUND_ID, makeNormalNotification(this));
      sendBroadcast(new Intent(METADATA_ACTION));
    }
  }

  @Override public void playerAudioTrackCreated(AudioTrack audioTrack) {
    Log.i(TAG, "playerAudioTrackCreated() called with: audioTrack = ["
        + audioTrack
        + "]");
  }
}
