/*
 * Shows the preference screen and lets the user pick one stream from the list held by the Variable
 * application object. The stored choice is read from the default SharedPreferences under the
 * R.string.Stream key, and the first stream is used when nothing is stored. Clicking the Stream
 * preference opens a single-choice dialog with the current stream preselected. Each tap saves the
 * choice at once, and the positive button only closes the dialog.
 */
package ua.calteto.radiokniga;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Window;

import java.util.ArrayList;
import java.util.HashMap;

public class Setting extends PreferenceActivity {
  public Setting() {
  }

  private ArrayList<HashMap<String, String>> Array = new ArrayList<HashMap<String, String>>();
  private Variable Variable;
  private SharedPreferences prefs;
  private String Stream;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Variable = (Variable) getApplicationContext();
    // The same list object that Variable holds, not a copy.
    Array = Variable.getArray();
    // Runs before super.onCreate; with an empty list, get(0) throws, the exception is swallowed
    // and Stream stays null.
    Settings();
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.setting);

    Preference StreamPref = findPreference(getString(R.string.Stream));

    StreamPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        Dialoge();
        return true;
      }
    });
  }

  void Dialoge() {

    // Stays -1 when the saved stream is no longer in the list, so the dialog opens with nothing
    // checked.
    int value = -1;
    for (int i = 0; i < Array.size(); i++) {
      if (Stream.equals(Array.get(i).get("stream"))) {
        value = i;
        break;
      }
    }

    CharSequence[] chars = new CharSequence[Array.size()];

    for (int i = 0; i < Array.size(); i++) {
      chars[i] = Array.get(i).get("name");
    }

    new AlertDialog.Builder(this).setTitle("Выберите поток")
        .setSingleChoiceItems(chars, value, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int item) {
            // Saves on every tap, so the last tapped item is kept even if the dialog is dismissed
            // without pressing the button.
            setDir(Array.get(item).get("stream"));
          }
        })
        .setPositiveButton("Выбрать", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        })
        .show();
  }

  void setDir(String stream) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(getString(R.string.Stream), stream);
    // commit() writes synchronously, so the new value is on disk before the dialog goes on.
    editor.commit();
    Stream = stream;
  }

  private void Settings() {
    try {
      prefs = PreferenceManager.getDefaultSharedPreferences(this);
      Stream = prefs.getString(getString(R.string.Stream), Array.get(0).get("stream"));
    } catch (Exception e) {
      e.getMessage();
    }
  }
}
