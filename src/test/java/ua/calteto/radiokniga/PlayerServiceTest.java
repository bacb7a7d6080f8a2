/*
 * Tests PlayerService on its own, with no screen. setUp starts a station on port 8701 and creates
 * the service, then starts playback with a PLAY_ACTION broadcast. The field broadcasts records
 * every service broadcast, and the helpers count them or read the reconnect extra of the newest
 * one. playerStarted and title are static, so tearDown stops the service and waits for
 * playerStarted to go false before the next test.
 */
package ua.calteto.radiokniga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.calteto.radiokniga.Host.notification;
import static ua.calteto.radiokniga.Host.text;
import static ua.calteto.radiokniga.Host.waitFor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
  private final Context app = RuntimeEnvironment.getApplication();
  /**
   * Runs as a field initializer, so the receiver is in place before setUp sends PLAY_ACTION and
   * the first PLAY_STARTED is recorded. JUnit builds a new instance per test, so each test starts
   * with an empty list.
   */
  private final List<Intent> broadcasts = Host.broadcasts();
  private ServiceController<PlayerService> service;
  private Station station;

  @Before public void setUp() throws Exception {
    station = new Station(8701, "UTF-8", "Война и мир");
    station.start();
    // The service is only created, never sent a start command, so it must already listen for
    // PLAY_ACTION after onCreate.
    service = Robolectric.buildService(PlayerService.class).create();
    app.sendBroadcast(new Intent(PlayerService.PLAY_ACTION)
        .putExtra(PlayerService.EXTRA_PLAY_DATA, new PlayData("http://127.0.0.1:8701/", 128, "UTF-8")));
  }

  @After public void tearDown() throws Exception {
    app.sendBroadcast(new Intent(PlayerService.STOP_SERVICE));
    // Without this wait the static playerStarted could still be true when the next test starts.
    waitFor(() -> !PlayerService.playerStarted);
    station.close();
  }

  private Stream<Intent> sent(String action) {
    return broadcasts.stream().filter(i -> action.equals(i.getAction()));
  }

  private long count(String action) {
    return sent(action).count();
  }

  /** Waits for the action's broadcast; tells its reconnect extra. */
  private boolean reconnect(String action) throws InterruptedException {
    // Remembers how many were seen, waits for one more, then skips the old ones. With 2 STOPPED
    // already seen, skip(2) yields the third; a missing extra reads as false.
    long seen = count(action);
    waitFor(() -> count(action) > seen);
    return sent(action).skip(seen).findFirst().get().getBooleanExtra(PlayerService.EXTRA_RECONNECT, false);
  }

  /**
   * Tells play from pause by the drawable resource id of the notification's button.
   */
  private int image() {
    ImageView play = (ImageView) notification().findViewById(R.id.ivPlay);
    return shadowOf(play.getDrawable()).getCreatedFromResId();
  }

  @Test public void playsInTheForegroundAndShowsWhatIsOnAir() throws Exception {
    waitFor(() -> count(PlayerService.PLAY_STARTED_ACTION) == 1);
    assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);
    waitFor(() -> "В эфире: Война и мир".equals(text(notification(), R.id.tvSubtitle)));
    assertEquals("Война и мир", PlayerService.title);
    assertEquals("Радио Книга", text(notification(), R.id.tvTitle));
    assertEquals(R.drawable.ic_pause_circle, image());
    assertTrue(count(PlayerService.METADATA_ACTION) > 0);
  }

  @Test public void stopAndThePlayButton() throws Exception {
    waitFor(() -> PlayerService.playerStarted);
    PackageInfo other = new PackageInfo();
    other.packageName = "other.app";
    shadowOf(app.getPackageManager()).installPackage(other);
    // A STOP_ACTION sent from another package must be ignored, so playback is still on after
    // idling.
    app.createPackageContext("other.app", 0).sendBroadcast(new Intent(PlayerService.STOP_ACTION));
    Host.idle();
    assertTrue(PlayerService.playerStarted);
    app.sendBroadcast(new Intent(PlayerService.STOP_ACTION));
    // A stop the user asked for reports no reconnect, and the notification button turns to play.
    assertFalse(reconnect(PlayerService.STOPPED_ACTION));
    waitFor(() -> image() == R.drawable.ic_play_circle);
    // The notification button arrives as a start command, not a broadcast: the first toggle plays
    // again, making two PLAY_STARTED, and the second stops.
    Intent toggle = new Intent(app, PlayerService.class).setAction(PlayerService.PLAY_TOGGLE_ACTION);
    service.withIntent(toggle).startCommand(0, 1);
    waitFor(() -> count(PlayerService.PLAY_STARTED_ACTION) == 2);
    service.withIntent(toggle).startCommand(0, 2);
    assertFalse(reconnect(PlayerService.STOPPED_ACTION));
  }

  @Test public void reconnectsWhenTheStationDropsAndShowsTheNewTitle() throws Exception {
    waitFor(() -> count(PlayerService.PLAY_STARTED_ACTION) == 1);
    // A dropped station reports STOPPED with reconnect true. A new station on the same port with a
    // new title is then picked up without any new PLAY_ACTION.
    station.close();
    assertTrue(reconnect(PlayerService.STOPPED_ACTION));
    station = new Station(8701, "UTF-8", "Анна Каренина");
    station.start();
    waitFor(() -> "В эфире: Анна Каренина".equals(text(notification(), R.id.tvSubtitle)));
    assertEquals("Анна Каренина", PlayerService.title);
  }

  @Test public void aCallStopsPlaying() throws Exception {
    TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    // The phone listener is registered after start, so the test waits for it. After idling it must
    // still be the same listener.
    waitFor(() -> shadowOf(phone).getListener() != null);
    PhoneStateListener listener = shadowOf(phone).getListener();
    Host.idle();
    assertSame(listener, shadowOf(phone).getListener());
    // A ringing call stops playback without reconnect.
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
    assertFalse(reconnect(PlayerService.STOPPED_ACTION));
  }

  @Test public void givesUpOnAnUnreachableStream() throws Exception {
    // The station is gone before playback connects. The first EXCEPTION carries reconnect true,
    // yet after idling there is still only one, and the service has left the foreground.
    station.close();
    assertTrue(reconnect(PlayerService.EXCEPTION_ACTION));
    Host.idle();
    assertEquals(1, count(PlayerService.EXCEPTION_ACTION));
    assertTrue(shadowOf(service.get()).isForegroundStopped());
  }
}
