/*
 * Shows a play/stop button and the title on air, and drives playback only through broadcasts to
 * PlayerService. onCreate loads the stream list into the application object and starts the
 * service. play() then sends PLAY_ACTION with a PlayData, or STOP_ACTION when playing. The screen
 * reads its state from the service's static fields playerStarted and title, re-reading them on
 * each service broadcast while resumed and once in onResume.
 */
package ua.calteto.radiokniga;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ChangeActivity extends Activity {
  private Button btPlay;
  private TextView tvOnAir;

  /**
   * Ignores which of the four actions arrived: any of them just makes update() re-read the static
   * state.
   */
  private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      update();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change);
    btPlay = (Button) findViewById(R.id.btPlay);
    tvOnAir = (TextView) findViewById(R.id.tvOnAir);
    ((Variable) getApplication()).loadStreams();
    // Host.startedService in the tests takes this queued intent to create the service, so the
    // service exists before play() broadcasts to it.
    startService(new Intent(this, PlayerService.class));
  }

  @Override
  protected void onResume() {
    super.onResume();
    IntentFilter filter = new IntentFilter(PlayerService.PLAY_STARTED_ACTION);
    filter.addAction(PlayerService.STOPPED_ACTION);
    filter.addAction(PlayerService.EXCEPTION_ACTION);
    filter.addAction(PlayerService.METADATA_ACTION);
    // Registered only between onResume and onPause, so broadcasts sent while paused are missed;
    // the update() below catches up on them.
    registerReceiver(playerReceiver, filter);
    update();
  }

  @Override
  protected void onPause() {
    unregisterReceiver(playerReceiver);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // isFinishing() tells a real exit from a rotation-style recreate; the service is told to stop
    // only when nothing plays, so closing the screen leaves running playback on.
    if (isFinishing() && !PlayerService.playerStarted) {
      sendBroadcast(new Intent(PlayerService.STOP_SERVICE));
    }
    super.onDestroy();
  }

  void update() {
    btPlay.setText(PlayerService.playerStarted ? "Стоп" : "Играть");
    tvOnAir.setText("В эфире: " + PlayerService.title);
  }

  public void play(View view) {
    // Only asks the service to stop; the button label changes later, when the STOPPED broadcast
    // makes update() run.
    if (PlayerService.playerStarted) {
      sendBroadcast(new Intent(PlayerService.STOP_ACTION));
      return;
    }
    List<HashMap<String, String>> streams = ((Variable) getApplication()).getArray();
    // With no saved preference url is null, equals(null) is false for every entry, and entry 0
    // stays chosen; the same happens for a saved URL no longer in the list. The list must not be
    // empty, since get(0) runs first. If two entries share a URL, the later one wins.
    String url = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.Stream), null);
    HashMap<String, String> stream = streams.get(0);
    for (HashMap<String, String> s : streams) {
      if (s.get("stream").equals(url)) stream = s;
    }
    // bitrate is stored as text and parsed here, so a non-numeric value throws
    // NumberFormatException; encoding becomes the charset for decoding stream titles.
    PlayData playData = new PlayData(stream.get("stream"), Integer.parseInt(stream.get("bitrate")),
        stream.get("encoding"));
    sendBroadcast(new Intent(PlayerService.PLAY_ACTION).putExtra(PlayerService.EXTRA_PLAY_DATA, playData));
  }

  /**
   * Setting holds the Stream preference that play() reads above.
   */
  public void setting(View view) {
    startActivity(new Intent(this, Setting.class));
  }
}
