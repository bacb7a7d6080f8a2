// Stand-in for the AAC decoder library's player (no registry serves that library): it connects to
// the stream and reads its Icy metadata for real, but does not decode or play the audio.
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiPlayer {
  private static final Pattern METADATA = Pattern.compile("(\\w+)='(.*?)';");

  private final PlayerCallback callback;
  private String metadataCharEnc = "UTF-8";
  private volatile Thread thread;

  public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
    this.callback = callback;
  }

  public void setMetadataCharEnc(String metadataCharEnc) {
    this.metadataCharEnc = metadataCharEnc;
  }

  public void playAsync(final String url) {
    final String charEnc = metadataCharEnc;
    thread = new Thread() {
      @Override public void run() {
        play(url, charEnc);
      }
    };
    thread.start();
  }

  /** Asks the reading thread to end; it calls playerStopped() itself. */
  public void stop() {
    thread = null;
  }

  private void play(String url, String charEnc) {
    Thread self = Thread.currentThread();
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestProperty("Icy-MetaData", "1");
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(5000);
      try (DataInputStream in = new DataInputStream(connection.getInputStream())) {
        int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
        callback.playerStarted();
        byte[] audio = new byte[metaint > 0 ? metaint : 4096];
        while (thread == self) {
          in.readFully(audio);
          if (metaint == 0) continue;
          byte[] metadata = new byte[in.readUnsignedByte() * 16];
          in.readFully(metadata);
          Matcher m = METADATA.matcher(new String(metadata, charEnc));
          while (m.find()) callback.playerMetadata(m.group(1), m.group(2));
        }
      }
    } catch (EOFException end) {
      // the station ended the stream
    } catch (Exception e) {
      callback.playerException(e);
      return;
    }
    callback.playerStopped(0);
  }
}
