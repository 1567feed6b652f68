import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * Stand-in for the CPCL label printer, a device: it listens on 127.0.0.1 only, prints every line
 * it receives (decoded in the encoding that an ENCODING line set, GBK until then), and answers the
 * queries that the cpcl.PrinterHelper replacement sends: GET-STATUS and GET-END-STATUS with 0
 * (ready; it prints at once, so nothing is left), GET-SN with its serial number.
 * Start: java stubs/printer/LoopbackPrinter.java [port]   (port 9100 when none is given)
 */
public class LoopbackPrinter {
  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
    try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
      System.out.println("printer listening on 127.0.0.1:" + port);
      while (true) {
        try (Socket client = server.accept()) {
          System.out.println("-- connected");
          serve(client.getInputStream(), client.getOutputStream(), "LOOPBACK-" + port);
          System.out.println("-- closed");
        } catch (IOException e) {
          System.out.println("-- " + e);
        }
      }
    }
  }

  static void serve(InputStream input, OutputStream out, String serial) throws IOException {
    InputStream in = new BufferedInputStream(input);
    Charset charset = Charset.forName("GBK");
    ByteArrayOutputStream line = new ByteArrayOutputStream();
    for (int b; (b = in.read()) >= 0; ) {
      if (b != '\n') {
        line.write(b);
        continue;
      }
      String text = new String(line.toByteArray(), charset).trim();
      line.reset();
      System.out.println(text.length() > 100 ? text.substring(0, 100) + "... (" + text.length() + " chars)" : text);
      if (text.startsWith("ENCODING ")) {
        charset = Charset.forName(text.substring(9).trim());
      }
      String answer = text.equals("GET-STATUS") || text.equals("GET-END-STATUS") ? "0"
          : text.equals("GET-SN") ? serial : null;
      if (answer != null) {
        out.write((answer + "\r\n").getBytes(charset));
        out.flush();
      }
    }
  }
}
