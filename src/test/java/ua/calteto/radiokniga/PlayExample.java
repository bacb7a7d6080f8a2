/*
 * Plays from a local station on port 8701 with a UTF-8 title, with no stream picked, so play()
 * takes its fallback entry. The run prints the screen and the player's notification once while
 * playing and once after stopping, for a person to read.
 */
package ua.calteto.radiokniga;

import static ua.calteto.radiokniga.Host.text;
import static ua.calteto.radiokniga.Host.waitFor;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import station.Station;

/** Not a test: the app run as a listener runs it, on the stand-in station. mvn test -Dtest=PlayExample */
@RunWith(RobolectricTestRunner.class)
public class PlayExample {
  @Test public void run() throws Exception {
    Station station = new Station(8701, "UTF-8", "Война и мир");
    station.start();
    View screen = Robolectric.buildActivity(ChangeActivity.class).setup().get().getWindow().getDecorView();
    Host.startedService();
    screen.findViewById(R.id.btPlay).performClick();
    // waitFor gives up after 500 rounds of at least 20 ms real sleep each, roughly ten seconds,
    // and fails the run if the title has not arrived.
    waitFor(() -> text(screen, R.id.tvOnAir).equals("В эфире: Война и мир"));
    print(screen);
    screen.findViewById(R.id.btPlay).performClick();
    waitFor(() -> text(screen, R.id.btPlay).equals("Играть"));
    print(screen);
    station.close();
  }

  /**
   * Host.notification inflates the posted notification with id 142, so this works only after the
   * service has posted it.
   */
  private static void print(View screen) {
    View shown = Host.notification();
    System.out.println("Экран: [" + text(screen, R.id.btPlay) + "] " + text(screen, R.id.tvOnAir)
        + "\nУведомление: " + text(shown, R.id.tvTitle) + " | " + text(shown, R.id.tvSubtitle));
  }
}
