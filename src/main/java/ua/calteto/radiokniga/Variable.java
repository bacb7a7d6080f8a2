/*
 * Acts as the application object and keeps a static, process-wide list of stream descriptions read
 * from bundled assets. loadStreams prefers the asset "link" and stores its last line in url.
 * Without that asset it clears the list and parses "links", one stream per non-empty line.
 * getArray hands out the live list itself.
 */
package ua.calteto.radiokniga;

import android.app.Application;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class Variable extends Application {
	private static ArrayList<HashMap<String, String>> mStreams = new ArrayList<HashMap<String, String>>();

  public String url;

  private static final String TAG = "Variable";

	public Variable() {

	}

	public boolean loadStreams() {
    Log.d(TAG, "loadStreams");
		AssetManager assetManager = getAssets();
		BufferedReader input = null;
		// True when the "link" asset was read; this value is also the method's result.
		boolean is_link = true;

    try {
        input = new BufferedReader(new InputStreamReader(assetManager.open("link")));
    } catch (IOException e) {
        Log.w(TAG, e.getMessage());
        is_link = false;
      try {
        input = new BufferedReader(new InputStreamReader(assetManager.open("links")));
      } catch (IOException e1) {
        Log.e(TAG, e1.getMessage());
        // Neither asset could be opened, so the whole process exits.
        System.exit(-1);
      }
    }

    // The list is cleared only on the "links" path; the "link" path leaves it unchanged.
    if (!is_link) mStreams.clear();

    while (true) {
      String line = null;
      try {
        line = input.readLine();
      } catch (IOException e) {
        Log.e(TAG, e.getMessage());
        break;
      }
      if (line == null) break;
      if (is_link) {
        Log.d(TAG, "fetched from network");
        // Each line overwrites the last, so url ends as the last line of the file.
        url = line;
      } else if (!line.isEmpty()) {
				// Each line needs six space-separated fields: stream, bitrate, name, type,
				// encoding and samplerate. Example: "U 128 Main shoutcast1 mp3 44100" gives the
				// name "Main 128 kbps" and the listener "U7.html".
				String[] streamStr = line.split(" ");
				HashMap<String, String> stream = new HashMap<>();
				stream.put("stream", streamStr[0]);
				stream.put("name", String.format("%s %s kbps", streamStr[2], streamStr[1]));
				stream.put("bitrate", streamStr[1]);
				stream.put("type", streamStr[3]);
        if (streamStr[3].equals("shoutcast1"))
          stream.put("listener", streamStr[0] + "7.html");
        else
          stream.put("listener", streamStr[0]);
				stream.put("encoding", streamStr[4]);
				stream.put("samplerate", streamStr[5]);
        Log.d(TAG, "Adding " + streamStr[0]);
        mStreams.add(stream);
			}
    }
    try {
      input.close();
    } catch (IOException e) {
      Log.e(TAG, e.getMessage());
    }
    return is_link;
  }

	public ArrayList<HashMap<String, String>> getArray() {
		return mStreams;
	}

	void setArray(ArrayList<HashMap<String, String>> Array) {
		mStreams = Array;
	}
}
