/*
 * Runs the whole path from the screen to a local station on port 8702 that sends windows-1251
 * titles. The test picks the second stream in Setting, presses play, waits for the title, then
 * presses stop. Finally it finishes the screen and checks that the service stops itself.
 */
package ua.calteto.radiokniga;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static ua.calteto.radiokniga.Host.text;
import static ua.calteto.radiokniga.Host.waitFor;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import station.Station;

@RunWith(RobolectricTestRunner.class)
public class ChangeActivityTest {
  @Test public void playsTheStreamPickedInSettingAndStops() throws Exception {
    Station station = new Station(8702, "windows-1251", "Тихий Дон");
    station.start();
    ActivityController<ChangeActivity> screen = Robolectric.buildActivity(ChangeActivity.class).setup();
    // Robolectric does not run startService on its own, so the service is created here from the
    // intent that onCreate queued.
    ServiceController<PlayerService> service = Host.startedService();
    // Item 1 is the 8702 stream with windows-1251 encoding, as StreamsTest checks; without this
    // pick play() would use entry 0 and the title would not arrive.
    Host.pickStream(1);
    View shown = screen.get().getWindow().getDecorView();
    shown.findViewById(R.id.btPlay).performClick();
    waitFor(() -> "В эфире: Тихий Дон".equals(text(shown, R.id.tvOnAir)));
    assertEquals("Стоп", text(shown, R.id.btPlay));
    shown.findViewById(R.id.btPlay).performClick();
    waitFor(() -> "Играть".equals(text(shown, R.id.btPlay)));
    // finish() comes before destroy so isFinishing() is true in onDestroy, and playback is already
    // stopped, so STOP_SERVICE is sent.
    screen.get().finish();
    screen.pause().stop().destroy();
    waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
    station.close();
  }
}
