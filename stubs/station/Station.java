// Stand-in radio station: an endless stream on 127.0.0.1 with Icy metadata (StreamTitle, its titles
// in turn, in the given charset) after every block of silent "audio" bytes.
// Run: java stubs/station/Station.java PORT CHARSET TITLE...
package station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Station extends Thread {
  private static final int METAINT = 1024;

  private final ServerSocket server;
  private final String charset;
  private final String[] titles;
  private final List<Socket> listeners = new CopyOnWriteArrayList<>();

  public Station(int port, String charset, String... titles) throws IOException {
    server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    this.charset = charset;
    this.titles = titles;
    setDaemon(true);
  }

  public static void main(String[] args) throws IOException {
    new Station(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length)).run();
  }

  @Override public void run() {
    try {
      while (true) {
        final Socket socket = server.accept();
        listeners.add(socket);
        new Thread(() -> serve(socket)).start();
      }
    } catch (IOException closed) {
      // close() ends the station
    }
  }

  private void serve(Socket socket) {
    try (Socket s = socket) {
      BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
      for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) {
        // the request's headers end with an empty line
      }
      OutputStream out = s.getOutputStream();
      out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: " + METAINT + "\r\n\r\n").getBytes("US-ASCII"));
      for (int i = 0; ; i = (i + 1) % titles.length) {
        out.write(new byte[METAINT]);
        byte[] metadata = ("StreamTitle='" + titles[i] + "';").getBytes(charset);
        int blocks = (metadata.length + 15) / 16;
        out.write(blocks);
        out.write(Arrays.copyOf(metadata, blocks * 16));
        out.flush();
        Thread.sleep(100);
      }
    } catch (Exception gone) {
      // the listener or the station hung up
    }
  }

  /** Stops the station and drops every stream it serves. */
  public void close() throws IOException {
    server.close();
    for (Socket socket : listeners) socket.close();
  }
}
