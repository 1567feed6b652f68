package cpcl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Working replacement for the CPCL label printer's SDK, written from what PrinterManager and
 * ImageUtils call. One port at a time: Wi-Fi ("host:port", TCP) or Bluetooth (MAC, RFCOMM on the
 * serial-port UUID). Every command goes out as CPCL text lines ending in CR LF, in the encoding
 * that Encoding() set (GBK until then; the *CPCL text calls use code page "cp" + codePage), and
 * returns the number of bytes written, or -1 when no port is open or the write fails. Where CPCL
 * has no keyword, a plain one of this class's own is sent (PAPER-TYPE, REVERSE-FEED, ...). The
 * printer is asked with GET-STATUS, GET-END-STATUS and GET-SN, each answered with one line.
 *
 * Wrapping rule of AutLine, AutLine2, AutCenter and getAutLineHeight: a character above U+00FF
 * (CJK and other wide scripts) is size dots wide, any other half of that; a line is size dots
 * tall, and its font is named by that size, at font size 0. AutCenter has no y: its lines start
 * at y 0, spacing dots apart, each centred in width dots from x.
 *
 * Expanded: type 0 turns each pixel black below brightness 128, any other type dithers
 * (Floyd-Steinberg); light is added to every brightness. The page is 832 dots wide (the widest
 * size ImageOptions gives) until PageWidth() sets another for the label that printAreaSize began.
 */
public class PrinterHelper {
  private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private static final int TIMEOUT_MS = 3000;
  private static final int DEFAULT_PAGE_WIDTH = 832;

  private static Closeable port;
  private static InputStream in;
  private static OutputStream out;
  private static Charset charset = Charset.forName("GBK");
  private static int pageWidth = DEFAULT_PAGE_WIDTH;
  private static int labelHeight;
  private static boolean endStatus;
  private static int qrVersion;

  public static int PortOpenWIFI(String info) {
    PortClose();
    Socket socket = new Socket();
    try {
      int colon = info.lastIndexOf(':');
      socket.connect(new InetSocketAddress(info.substring(0, colon),
          Integer.parseInt(info.substring(colon + 1))), TIMEOUT_MS);
      return open(socket, socket.getInputStream(), socket.getOutputStream());
    } catch (Exception e) {
      close(socket);
      return -1;
    }
  }

  public static int PortOpenBT(String mac) {
    PortClose();
    try {
      BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
          .createRfcommSocketToServiceRecord(SERIAL_PORT);
      socket.connect();
      return open(socket, socket.getInputStream(), socket.getOutputStream());
    } catch (Exception e) {
      return -1;
    }
  }

  private static int open(Closeable socket, InputStream input, OutputStream output) {
    port = socket;
    in = input;
    out = output;
    return 0;
  }

  public static boolean IsOpened() {
    return port != null;
  }

  public static boolean PortClose() {
    if (port == null) {
      return false;
    }
    boolean closed = close(port);
    port = null;
    in = null;
    out = null;
    return closed;
  }

  private static boolean close(Closeable closeable) {
    try {
      closeable.close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public static int WriteData(byte[] data) {
    if (out == null) {
      return -1;
    }
    try {
      out.write(data);
      out.flush();
      return data.length;
    } catch (IOException e) {
      return -1;
    }
  }

  public static int PrintData(String content) {
    return WriteData(content.getBytes(charset));
  }

  /** Up to len bytes that the printer sends within the time, or null when no port is open. */
  public static byte[] ReadData(int len) {
    return read(len, false, TIMEOUT_MS);
  }

  private static byte[] read(int len, boolean toLineEnd, int timeoutMs) {
    if (in == null) {
      return null;
    }
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    long end = System.currentTimeMillis() + timeoutMs;
    try {
      while (got.size() < len && System.currentTimeMillis() < end) {
        if (in.available() == 0) {
          Thread.sleep(10);
          continue;
        }
        int b = in.read();
        if (b < 0 || toLineEnd && b == '\n') {
          return got.toByteArray();
        }
        got.write(b);
      }
    } catch (IOException | InterruptedException e) {
      // what came before the failure is all there is
    }
    return toLineEnd ? null : got.toByteArray();
  }

  /** Sends the query and returns the printer's one-line answer, or null when none came in time. */
  private static String ask(String query, int timeoutMs) {
    if (in == null) {
      return null;
    }
    try {
      in.skip(in.available()); // an answer that came too late to an earlier query
    } catch (IOException e) {
      return null;
    }
    if (send(line(query)) < 0) {
      return null;
    }
    byte[] answer = read(Integer.MAX_VALUE, true, timeoutMs);
    return answer == null ? null : new String(answer, charset).trim();
  }

  private static int askInt(String query, int timeoutMs) {
    String answer = ask(query, timeoutMs);
    return answer == null ? -1 : Integer.parseInt(answer);
  }

  private static String line(Object... words) {
    StringBuilder b = new StringBuilder();
    for (Object word : words) {
      b.append(b.length() == 0 ? "" : " ").append(word);
    }
    return b.append("\r\n").toString();
  }

  private static int send(String lines) {
    return WriteData(lines.getBytes(charset));
  }

  public static int printAreaSize(String offset, String horizontalRes, String verticalRes,
      String height, String quantity) {
    labelHeight = Integer.parseInt(height.trim());
    pageWidth = DEFAULT_PAGE_WIDTH;
    return send(line("!", offset, horizontalRes, verticalRes, height, quantity));
  }

  public static int Print() {
    return send(line("PRINT"));
  }

  public static int PoPrint() {
    return send(line("POPRINT"));
  }

  public static int Form() {
    return send(line("FORM"));
  }

  public static int Abort() {
    return send(line("ABORT"));
  }

  public static int Note(String text) {
    return send(line(";", text));
  }

  public static int Encoding(String encode) {
    charset = Charset.forName(encode);
    return send(line("ENCODING", encode));
  }

  public static int Text(String command, String font, String size, String x, String y,
      String text) {
    return send(line(command, font, size, x, y, text));
  }

  public static int PrintCodepageTextCPCL(String command, int font, String x, String y,
      String text, int codePage) {
    return WriteData(line(command, font, 0, x, y, text).getBytes(Charset.forName("cp" + codePage)));
  }

  /** style is the font size; bold is set for this and the following text. */
  public static int PrintTextCPCL(String command, int font, String x, String y, String text,
      int style, boolean bold, int codePage) {
    return WriteData((line("SETBOLD", bold ? 1 : 0) + line(command, font, style, x, y, text))
        .getBytes(Charset.forName("cp" + codePage)));
  }

  public static int Barcode(String command, String type, String width, String ratio,
      String height, String x, String y, boolean underText, String number, String size,
      String offset, String data) {
    String barcode = line(command, type, width, ratio, height, x, y, data);
    return send(underText ? line("BARCODE-TEXT", number, size, offset) + barcode
        + line("BARCODE-TEXT", "OFF") : barcode);
  }

  public static int PrintQR(String command, String x, String y, String model, String unitWidth,
      String content) {
    return send(line(command, "QR", x, y, "M", model, "U", unitWidth) + line("MA," + content)
        + line("ENDQR"));
  }

  public static int PrintPDF417(String command, String x, String y, String moduleWidth,
      String moduleHeight, String columns, String securityLevel, String data) {
    return send(line(command, "PDF-417", x, y, "XD", moduleWidth, "YD", moduleHeight,
        "C", columns, "S", securityLevel) + line(data) + line("ENDPDF"));
  }

  public static int Box(String x0, String y0, String x1, String y1, String width) {
    return send(line("BOX", x0, y0, x1, y1, width));
  }

  public static int Line(String x0, String y0, String x1, String y1, String width) {
    return send(line("LINE", x0, y0, x1, y1, width));
  }

  public static int InverseLine(String x0, String y0, String x1, String y1, String width) {
    return send(line("INVERSE-LINE", x0, y0, x1, y1, width));
  }

  public static int SetMag(String width, String height) {
    return send(line("SETMAG", width, height));
  }

  /** align is LEFT, CENTER or RIGHT. */
  public static int Align(String align) {
    return send(line(align));
  }

  public static int SetBold(String bold) {
    return send(line("SETBOLD", bold));
  }

  public static int Underline(boolean enabled) {
    return send(line("UNDERLINE", enabled ? "ON" : "OFF"));
  }

  public static int Count(String count) {
    return send(line("COUNT", count));
  }

  public static int Contrast(String level) {
    return send(line("CONTRAST", level));
  }

  public static int Speed(String level) {
    return send(line("SPEED", level));
  }

  public static int SetSp(String spacing) {
    return send(line("SETSP", spacing));
  }

  public static int Prefeed(String distance) {
    return send(line("PREFEED", distance));
  }

  public static int Postfeed(String distance) {
    return send(line("POSTFEED", distance));
  }

  public static int Beep(String value) {
    return send(line("BEEP", value));
  }

  public static int Wait(String time) {
    return send(line("WAIT", time));
  }

  public static int PageWidth(String width) {
    pageWidth = Integer.parseInt(width.trim());
    return send(line("PAGE-WIDTH", width));
  }

  public static int Setlf(String lineHeight) {
    return send(line("SETLF", lineHeight));
  }

  public static int Setlp(String font, String size, String spacing) {
    return send(line("SETLP", font, size, spacing));
  }

  public static int Country(String mode) {
    return send(line("COUNTRY", mode));
  }

  public static int RowSetBold(String bold) {
    return send(line("ROW-SETBOLD", bold));
  }

  public static int RowSetX(String x) {
    return send(line("ROW-SETX", x));
  }

  public static int papertype_CPCL(int type) {
    return send(line("PAPER-TYPE", type));
  }

  public static int papertype_CPCL_TWO(int type) {
    return send(line("PAPER-TYPE-TWO", type));
  }

  public static int setPaperFourInch(int type) {
    return send(line("PAPER-FOUR-INCH", type));
  }

  public static int setSelf() {
    return send(line("SELF-TEST"));
  }

  public static int ReverseFeed(int len) {
    return send(line("REVERSE-FEED", len));
  }

  public static int PrintBackground(int timeout, int convert, int fromRow, int toRow,
      String info) {
    return send(line("BACKGROUND", timeout, convert, fromRow, toRow, info));
  }

  public static int setKhemrEnd() {
    return send(line("KHMER-END"));
  }

  public static int setQRcodeVersion(int version) {
    qrVersion = version;
    return send(line("QR-VERSION", version));
  }

  public static String getQRcodeVersion() {
    return String.valueOf(qrVersion);
  }

  public static int getstatus() {
    return askInt("GET-STATUS", TIMEOUT_MS);
  }

  public static void openEndStatic(boolean open) {
    endStatus = open;
    send(line("END-STATUS", open ? "ON" : "OFF"));
  }

  /** The printer's end-of-print status, waited for up to time ms; -1 unless openEndStatic(true). */
  public static int getEndStatus(int time) {
    return endStatus ? askInt("GET-END-STATUS", time) : -1;
  }

  public static String getPrintSN() {
    return ask("GET-SN", TIMEOUT_MS);
  }

  private static List<String> wrap(String text, int width, int size) {
    List<String> lines = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    int used = 0;
    for (char c : text.toCharArray()) {
      if (current.length() > 0 && used + charWidth(c, size) > width) {
        lines.add(current.toString());
        current.setLength(0);
        used = 0;
      }
      current.append(c);
      used += charWidth(c, size);
    }
    lines.add(current.toString());
    return lines;
  }

  private static int charWidth(char c, int size) {
    return c > 0xFF ? size : size / 2;
  }

  private static int textWidth(String text, int size) {
    int width = 0;
    for (char c : text.toCharArray()) {
      width += charWidth(c, size);
    }
    return width;
  }

  public static int getAutLineHeight(String x, String y, int width, int size, boolean isBold,
      boolean isUnderline, String text) {
    return wrap(text, width, size).size() * size;
  }

  /** Sends the wrapped text and returns the height it takes, or -1 when it was not sent. */
  public static int AutLine(String x, String y, int width, int size, boolean isBold,
      boolean isUnderline, String text) {
    List<String> lines = wrap(text, width, size);
    StringBuilder b = new StringBuilder(line("SETBOLD", isBold ? 1 : 0))
        .append(line("UNDERLINE", isUnderline ? "ON" : "OFF"));
    for (int i = 0; i < lines.size(); i++) {
      b.append(line("TEXT", size, 0, x, Integer.parseInt(y.trim()) + i * size, lines.get(i)));
    }
    b.append(line("SETBOLD", 0)).append(line("UNDERLINE", "OFF"));
    return send(b.toString()) < 0 ? -1 : lines.size() * size;
  }

  public static int AutLine2(String x, String y, String width, int size, boolean isBold,
      boolean isUnderline, String text) {
    return AutLine(x, y, Integer.parseInt(width.trim()), size, isBold, isUnderline, text);
  }

  public static int AutCenter(String command, String x, String width, int size, int spacing,
      String text) {
    int w = Integer.parseInt(width.trim());
    List<String> lines = wrap(text, w, size);
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < lines.size(); i++) {
      String l = lines.get(i);
      b.append(line(command, size, 0, Integer.parseInt(x.trim()) + (w - textWidth(l, size)) / 2,
          i * (size + spacing), l));
    }
    return send(b.toString()) < 0 ? -1 : lines.size() * (size + spacing) - spacing;
  }

  public static int Expanded(String x, String y, String url) {
    return Expanded(x, y, BitmapFactory.decodeFile(url), 1, 0);
  }

  public static int Expanded(String x, String y, Bitmap bitmap, int type, int light) {
    if (bitmap == null || bitmap.getWidth() > pageWidth || bitmap.getHeight() > labelHeight) {
      return -1;
    }
    int w = bitmap.getWidth();
    int h = bitmap.getHeight();
    int rowBytes = (w + 7) / 8;
    int[] gray = new int[w * h];
    bitmap.getPixels(gray, 0, w, 0, 0, w, h);
    for (int i = 0; i < gray.length; i++) {
      int p = gray[i];
      int luma = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000;
      gray[i] = 255 - ((p >>> 24) * (255 - luma)) / 255 + light; // over white paper
    }
    byte[] bits = new byte[rowBytes * h];
    for (int row = 0; row < h; row++) {
      for (int col = 0; col < w; col++) {
        int i = row * w + col;
        boolean black = gray[i] < 128;
        if (black) {
          bits[row * rowBytes + col / 8] |= 0x80 >> (col % 8);
        }
        int error = gray[i] - (black ? 0 : 255);
        if (type != 0) {
          spread(gray, w, h, col + 1, row, error * 7 / 16);
          spread(gray, w, h, col - 1, row + 1, error * 3 / 16);
          spread(gray, w, h, col, row + 1, error * 5 / 16);
          spread(gray, w, h, col + 1, row + 1, error / 16);
        }
      }
    }
    StringBuilder hex = new StringBuilder();
    for (byte b : bits) {
      hex.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
          .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
    }
    return send(line("EXPANDED-GRAPHICS", rowBytes, h, x, y, hex));
  }

  private static void spread(int[] gray, int w, int h, int col, int row, int error) {
    if (col >= 0 && col < w && row < h) {
      gray[row * w + col] += error;
    }
  }
}
