package ua.calteto.radiokniga;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the phone does for the app in tests and the example: runs its main thread and shows its screens. */
class Host {
  /** Runs the main thread a while, its clock going with real time, then on until done. */
  static void waitFor(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 500 && (i == 0 || !done.getAsBoolean()); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    assertTrue(done.getAsBoolean());
  }

  static void idle() throws InterruptedException {
    for (int i = 0; i < 20; i++) waitFor(() -> true);
  }

  /** The player's broadcasts, as they arrive. */
  static List<Intent> broadcasts() {
    final List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter(PlayerService.PLAY_STARTED_ACTION);
    filter.addAction(PlayerService.STOPPED_ACTION);
    filter.addAction(PlayerService.EXCEPTION_ACTION);
    filter.addAction(PlayerService.METADATA_ACTION);
    RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  /** The player's notification as the phone shows it. */
  static View notification() {
    Context app = RuntimeEnvironment.getApplication();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getNotification(142).contentView.apply(app, null);
  }

  static String text(View view, int id) {
    return ((TextView) view.findViewById(id)).getText().toString();
  }

  /** Creates the service that the app started, as the phone does. */
  static ServiceController<PlayerService> startedService() {
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    return Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
  }

  /** Opens the Stream preference in Setting, picks the item-th stream; returns the item that was checked. */
  static int pickStream(int item) {
    Robolectric.buildActivity(Setting.class).setup().get().getListView().performItemClick(null, 0, 0);
    ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
    int checked = list.getCheckedItemPosition();
    list.performItemClick(null, item, item);
    return checked;
  }
}
