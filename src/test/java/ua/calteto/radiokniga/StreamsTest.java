/*
 * Checks that the application object loads the stream list. It also checks that the Setting dialog
 * checks the saved stream and stores the URL of the one picked.
 */
package ua.calteto.radiokniga;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StreamsTest {
  private final Variable app = (Variable) RuntimeEnvironment.getApplication();

  @Test public void loadsTheStreamListSkippingEmptyLines() {
    // The first load in a fresh application returns false. Loading again must not append a second
    // copy, so the size is still 2.
    assertFalse(app.loadStreams());
    app.loadStreams();
    List<HashMap<String, String>> streams = app.getArray();
    assertEquals(2, streams.size());
    assertEquals("Книга-FM 128 kbps", streams.get(0).get("name"));
    assertEquals("windows-1251", streams.get(1).get("encoding"));
  }

  @Test public void settingListsTheStreamsChecksTheSavedOneAndSavesThePick() {
    app.loadStreams();
    // Before any pick the dialog checks item 0. Picking 1 saves the 8702 URL, and reopening the
    // dialog then checks item 1.
    assertEquals(0, Host.pickStream(1));
    assertEquals("Книга-1251 64 kbps",
        ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1).toString());
    assertEquals("http://127.0.0.1:8702/", PreferenceManager.getDefaultSharedPreferences(app)
        .getString(app.getString(R.string.Stream), null));
    assertEquals(1, Host.pickStream(0));
  }
}
