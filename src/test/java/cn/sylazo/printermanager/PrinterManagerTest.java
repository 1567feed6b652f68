/*
 * Tests PrinterManager against a Printer that listens on loopback, records every line the manager
 * sends and replies to lines found in its answers map; Bluetooth runs on Robolectric's shadow
 * adapter and socket. setUp gives each test a fresh manager and printer, and tearDown closes the
 * port first so the printer's thread sees the end of input. Most tests drive manager calls and
 * then compare the exact text received, using waitFor because the manager's writes can arrive
 * after its calls return. Callback collects the JS payloads and lets a test block on the final one
 * with await.
 */
package cn.sylazo.printermanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {
  /**
   * Used both to read what the manager sends and to encode replies, so the Chinese text in the
   * label tests compares equal only if the manager writes GBK too.
   */
  private static final Charset GBK = Charset.forName("GBK");

  /** A printer on 127.0.0.1: records the lines it receives and answers the queries in answers. */
  static class Printer {
    final ServerSocket server;
    final Map<String, String> answers = new ConcurrentHashMap<>();
    /**
     * StringBuffer because the server thread appends while the test thread reads.
     */
    final StringBuffer received = new StringBuffer();
    final Thread thread;

    Printer() throws IOException {
      // Port 0 lets the system pick a free port, which address() reads back; binding to loopback
      // keeps it off other interfaces.
      server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
      thread = new Thread(() -> {
        // Serves only the first connection; once that client closes, the thread ends and later
        // connections are not accepted.
        try (Socket client = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), GBK));
          // readLine ends a line at \n, \r or \r\n, so "PRINT\r\n" is recorded as "PRINT\n".
          for (String line; (line = in.readLine()) != null; ) {
            received.append(line).append('\n');
            // The reply is looked up when the line arrives, so a test must put its answer before
            // the manager sends the query.
            if (answers.containsKey(line)) {
              client.getOutputStream().write((answers.get(line) + "\r\n").getBytes(GBK));
            }
          }
        } catch (IOException ignored) {
          // the test has ended
        }
      });
      // Daemon, so a thread still blocked in accept does not keep the JVM alive after the tests.
      thread.setDaemon(true);
      thread.start();
    }

    String address() {
      return "127.0.0.1:" + server.getLocalPort();
    }

    /** What has arrived, once it holds text (waits up to 10 s). */
    String waitFor(String text) throws InterruptedException {
      // 1000 rounds of 10 ms make the 10 s; on timeout it returns what it has, so the assertion
      // shows the difference instead of hanging.
      for (int i = 0; i < 1000 && !received.toString().contains(text); i++) {
        Thread.sleep(10);
      }
      return received.toString();
    }

    /** All that arrived, once the port is closed. */
    String all() throws InterruptedException {
      // The thread ends when the client closes, so call this after portClose; otherwise it waits
      // the full 10 s.
      thread.join(10000);
      return received.toString();
    }
  }

  /** Records what a JS callback receives; done counts down on the final invoke. */
  static class Callback implements JSCallback {
    final List<JSONObject> payloads = new CopyOnWriteArrayList<>();
    final CountDownLatch done = new CountDownLatch(1);

    @Override
    public void invoke(Object data) {
      // A payload that is not a JSONObject throws ClassCastException on whatever thread the
      // manager calls back from.
      payloads.add((JSONObject) data);
      // The latch opens once; payloads sent after the final one are still recorded.
      done.countDown();
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
      payloads.add((JSONObject) data);
    }

    Callback await() throws InterruptedException {
      assertTrue("no final payload", done.await(60, TimeUnit.SECONDS));
      return this;
    }
  }

  private Application app;
  private PrinterManager manager;
  private Printer printer;

  @Before
  public void setUp() throws IOException {
    app = RuntimeEnvironment.getApplication();
    ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as a device does: no image, null
    manager = new PrinterManager();
    manager.mWXSDKInstance = new WXSDKInstance(app);
    printer = new Printer();
  }

  @After
  public void tearDown() throws IOException {
    // Closing the port ends the printer thread's read loop; closing the server also frees the port
    // in tests that never connected.
    manager.portClose();
    manager.unregister();
    printer.server.close();
  }

  private void open() {
    // 0 is the success code for opening; the failure cases below only require something else.
    assertEquals(0, manager.portOpenWIFI(printer.address()));
  }

  @Test
  public void wifiPortOpensAndCloses() throws IOException {
    assertFalse(manager.isOpened());
    // Closing when nothing is open gives -1, as does print on a closed port below.
    assertEquals(-1, manager.portClose());
    open();
    assertTrue(manager.isOpened());
    assertEquals(0, manager.portClose());
    assertFalse(manager.isOpened());
    assertEquals(-1, manager.print());

    // Binding and closing at once yields a loopback port nothing listens on, so the connect is
    // refused.
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    closed.close();
    assertNotEquals(0, manager.portOpenWIFI("127.0.0.1:" + closed.getLocalPort()));
    // An address with no port part fails too and leaves the manager closed.
    assertNotEquals(0, manager.portOpenWIFI("127.0.0.1"));
    assertFalse(manager.isOpened());
  }

  @Test
  public void bluetoothPortOpensAndSends() throws IOException {
    // BLUETOOTH_CONNECT is granted first, so the open below runs with it.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    String mac = "00:11:22:AA:BB:CC";
    assertEquals(0, manager.portOpenBT(mac));
    assertTrue(manager.isOpened());
    // print returns the bytes written: "PRINT\r\n" is 7 in GBK, as the sink read below confirms.
    assertEquals(7, manager.print());
    // The sink comes from a socket on the same MAC; the test relies on it holding what the manager
    // wrote.
    InputStream sink = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        .createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    byte[] sent = new byte[7];
    assertEquals(7, sink.read(sent));
    assertEquals("PRINT\r\n", new String(sent, GBK));

    manager.portClose();
    // A MAC of five parts is rejected and the manager stays closed.
    assertNotEquals(0, manager.portOpenBT("00:11:22:AA:BB"));
    assertFalse(manager.isOpened());
  }

  @Test
  public void labelCommandsReachThePrinter() throws InterruptedException {
    open();
    // Each call sends its lines as it is made, so the expected text below follows call order.
    manager.printAreaSize("0", "200", "200", "400", "1");
    manager.pageWidth("576");
    manager.encoding("GBK");
    manager.note("price label");
    manager.country("CHINA");
    manager.contrast("1");
    manager.speed("3");
    manager.setSp("2");
    manager.setMag("2", "2");
    manager.align("CENTER");
    manager.setBold("1");
    manager.underline(true);
    manager.text("TEXT", "24", "0", "10", "20", "苹果 Apple");
    // The expected text shows this call sending SETBOLD 1 before its TEXT line, with the 0
    // argument landing after font 55.
    manager.printTextCPCL("TEXT", 55, "10", "50", "bold", 0, true, 936);
    manager.printCodepageTextCPCL("T", 7, "10", "80", "价格", 936);
    manager.underline(false);
    manager.rowSetBold("1");
    manager.rowSetX("30");
    manager.setlf("24");
    manager.setlp("7", "0", "24");
    // With true the barcode line is wrapped in BARCODE-TEXT 7 0 5 and BARCODE-TEXT OFF; with
    // false, as in the next call, only the barcode line is sent.
    manager.barcode("BARCODE", "128", "1", "1", "50", "10", "100", true, "7", "0", "5", "12345678");
    manager.barcode("VBARCODE", "EAN13", "2", "1", "40", "300", "100", false, "7", "0", "5", "690123456789");
    manager.setQRcodeVersion(7);
    // The QR data goes on its own line after MA, and ENDQR closes it; "2" and "6" follow M and U.
    manager.printQR("BARCODE", "10", "160", "2", "6", "QR data");
    // PDF417 sends XD 2 YD 6 C 3 S 1, then the data line, then ENDPDF.
    manager.printPDF417("BARCODE", "10", "260", "2", "6", "3", "1", "PDF data");
    manager.box("0", "0", "570", "390", "2");
    manager.line("0", "200", "570", "200", "1");
    manager.inverseLine("0", "210", "570", "210", "20");
    manager.count("1");
    manager.prefeed("10");
    manager.postfeed("20");
    manager.beep("2");
    manager.wait("1");
    manager.form();
    manager.print();
    manager.poPrint();
    manager.abort();
    // Waits for ABORT, the last command, then compares the whole received text at once.
    assertEquals("! 0 200 200 400 1\nPAGE-WIDTH 576\nENCODING GBK\n; price label\nCOUNTRY CHINA\n"
        + "CONTRAST 1\nSPEED 3\nSETSP 2\nSETMAG 2 2\nCENTER\nSETBOLD 1\nUNDERLINE ON\n"
        + "TEXT 24 0 10 20 苹果 Apple\nSETBOLD 1\nTEXT 55 0 10 50 bold\nT 7 0 10 80 价格\n"
        + "UNDERLINE OFF\nROW-SETBOLD 1\nROW-SETX 30\nSETLF 24\nSETLP 7 0 24\n"
        + "BARCODE-TEXT 7 0 5\nBARCODE 128 1 1 50 10 100 12345678\nBARCODE-TEXT OFF\n"
        + "VBARCODE EAN13 2 1 40 300 100 690123456789\nQR-VERSION 7\n"
        + "BARCODE QR 10 160 M 2 U 6\nMA,QR data\nENDQR\n"
        + "BARCODE PDF-417 10 260 XD 2 YD 6 C 3 S 1\nPDF data\nENDPDF\n"
        + "BOX 0 0 570 390 2\nLINE 0 200 570 200 1\nINVERSE-LINE 0 210 570 210 20\nCOUNT 1\n"
        + "PREFEED 10\nPOSTFEED 20\nBEEP 2\nWAIT 1\nFORM\nPRINT\nPOPRINT\nABORT\n",
        printer.waitFor("ABORT\n"));
  }

  @Test
  public void textIsWrappedAndCentred() throws InterruptedException {
    open();
    // 10 wide characters at 24 dots are 240 dots: two lines of 4 and one of 2 in 100 dots
    assertEquals(72, manager.getAutLineHeight("0", "0", 100, 24, false, false, "一二三四五六七八九十"));
    // The same three lines as above, so 72 again. With bold true it sends SETBOLD 1 first. Rows
    // step down 24 dots (10, 34, 58), and SETBOLD 0 and UNDERLINE OFF follow.
    assertEquals(72, manager.autLine("5", "10", 100, 24, true, false, "一二三四五六七八九十"));
    // 200 dots hold "ab中文" on one line, so 24; underline true sends UNDERLINE ON.
    assertEquals(24, manager.autLine2("5", "100", "200", 24, false, true, "ab中文"));
    // "中文中文" fills the 96 dots exactly, so "AB" wraps to y 24 + 4 = 28 and sits at x 46, which is
    // 10 + (96 − 24) / 2 if the two letters take 12 dots each.
    assertEquals(24 + 4 + 24, manager.autCenter("TEXT", "10", "96", 24, 4, "中文中文AB"));
    assertEquals("SETBOLD 1\nUNDERLINE OFF\nTEXT 24 0 5 10 一二三四\nTEXT 24 0 5 34 五六七八\n"
        + "TEXT 24 0 5 58 九十\nSETBOLD 0\nUNDERLINE OFF\n"
        + "SETBOLD 0\nUNDERLINE ON\nTEXT 24 0 5 100 ab中文\nSETBOLD 0\nUNDERLINE OFF\n"
        + "TEXT 24 0 10 0 中文中文\nTEXT 24 0 46 28 AB\n", printer.waitFor("46 28 AB\n"));
  }

  @Test
  public void graphicsAreSentAsExpandedBits() throws Exception {
    open();
    File png = new File(app.getCacheDir(), "bars.png");
    // Row 0 is 8 black then 2 white pixels, row 1 the reverse. 10 pixels take 2 bytes, so the
    // expected line is 2 2 4 6 FF0000C0: FF 00 for row 0 and 00 C0 for row 1, with black as set
    // bits from the left.
    BufferedImage image = new BufferedImage(10, 2, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 10; x++) {
      image.setRGB(x, 0, x < 8 ? 0x000000 : 0xFFFFFF);
      image.setRGB(x, 1, x < 8 ? 0xFFFFFF : 0x000000);
    }
    ImageIO.write(image, "png", png);
    manager.printAreaSize("0", "200", "200", "2", "1");
    assertTrue(manager.expandedByUrl("4", "6", png.getPath()) > 0);

    // Black at pixel 0 and grey 100 at pixel 8 give 2 bytes, 8080 with light 0; light 40 lifts the
    // grey past the threshold, leaving 8000.
    Bitmap bitmap = Bitmap.createBitmap(9, 1, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    bitmap.setPixel(0, 0, Color.BLACK);
    bitmap.setPixel(8, 0, Color.rgb(100, 100, 100));
    assertTrue(manager.expandedByBmp("0", "0", bitmap, 0, 0) > 0);
    // light 40 makes the grey pixel brighter than the threshold
    assertTrue(manager.expandedByBmp("0", "0", bitmap, 0, 40) > 0);
    // With page width 8 the 9-pixel bitmap is refused with -1.
    manager.pageWidth("8");
    assertEquals(-1, manager.expandedByBmp("0", "0", bitmap, 0, 0));
    // An area height of 0 makes the image fail with -1, as does a file that does not exist.
    manager.printAreaSize("0", "200", "200", "0", "1");
    assertEquals(-1, manager.expandedByUrl("0", "0", png.getPath()));
    assertEquals(-1, manager.expandedByUrl("0", "0", png.getPath() + ".missing"));
    // That area line is sent after all the graphics above, so once it is here they have arrived.
    String sent = printer.waitFor("! 0 200 200 0 1");
    assertTrue(sent, sent.contains("EXPANDED-GRAPHICS 2 2 4 6 FF0000C0\n"));
    assertTrue(sent, sent.contains("EXPANDED-GRAPHICS 2 1 0 0 8080\n"));
    assertTrue(sent, sent.contains("EXPANDED-GRAPHICS 2 1 0 0 8000\n"));
  }

  @Test
  public void rawDataIsWrittenAndRead() throws InterruptedException {
    open();
    printer.answers.put("PING", "PONG");
    // writeData and printData return the bytes written: 3 and 6.
    assertEquals(3, manager.writeData(new byte[] {'A', '\r', '\n'}));
    assertEquals(6, manager.printData("PING\r\n"));
    // PONG\r\n comes back, and reading 4 bytes leaves the line end unread.
    assertArrayEquals("PONG".getBytes(GBK), manager.readData(4));
    // "A\r\n" and "PING\r\n" are recorded without their \r.
    assertEquals("A\nPING\n", printer.waitFor("PING\n"));
  }

  @Test
  public void printerStateIsAskedOfThePrinter() {
    open();
    printer.answers.put("GET-STATUS", "2");
    printer.answers.put("GET-SN", "HM2024001");
    assertEquals(2, manager.getstatus());
    assertEquals("HM2024001", manager.getPrintSN());
    // Before openEndStatic(true) this gives -1 whatever the printer would answer.
    assertEquals(-1, manager.getEndStatus(100));
    manager.openEndStatic(true);
    assertEquals(-1, manager.getEndStatus(100)); // the printer does not answer
    printer.answers.put("GET-END-STATUS", "0");
    // Once GET-END-STATUS is answered, a 1000 ms wait returns the printer's 0.
    assertEquals(0, manager.getEndStatus(1000));
    manager.setQRcodeVersion(5);
    assertEquals("5", manager.getQRcodeVersion());
    // After closing, the queries give -1 and null.
    manager.portClose();
    assertEquals(-1, manager.getstatus());
    assertNull(manager.getPrintSN());
  }

  @Test
  public void paperAndFeedSettingsAreSent() throws InterruptedException {
    open();
    // Each setting sends one line in call order; reverseFeed, printBackground and setKhemrEnd
    // report a positive result.
    manager.papertype_CPCL(1);
    manager.papertype_CPCL_TWO(2);
    manager.setPaperFourInch(1);
    manager.setSelf();
    assertTrue(manager.reverseFeed(30) > 0);
    assertTrue(manager.printBackground(5, 1, 0, 100, "bg") > 0);
    assertTrue(manager.setKhemrEnd() > 0);
    assertEquals("PAPER-TYPE 1\nPAPER-TYPE-TWO 2\nPAPER-FOUR-INCH 1\nSELF-TEST\nREVERSE-FEED 30\n"
        + "BACKGROUND 5 1 0 100 bg\nKHMER-END\n", printer.waitFor("KHMER-END\n"));
  }

  /**
   * BluetoothClass's int constructor is not public, so reflection builds the class that marks a
   * device as imaging or phone.
   */
  private BluetoothDevice device(String mac, String name, int deviceClass) {
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    shadowOf(device).setName(name);
    shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
        ClassParameter.from(int.class, deviceClass)));
    return device;
  }

  private void broadcast(String action, BluetoothDevice device) {
    app.sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    // Idling the main looper runs the receivers before the assertions.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void discoveryReportsOnlyPrinters() {
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
    Callback callback = new Callback();
    manager.register(callback);
    assertTrue(manager.startBtDiscovery());
    broadcast(BluetoothDevice.ACTION_FOUND,
        device("00:11:22:33:44:55", "HM-A300", BluetoothClass.Device.Major.IMAGING));
    broadcast(BluetoothDevice.ACTION_FOUND,
        device("00:11:22:33:44:66", "Phone", BluetoothClass.Device.Major.PHONE));
    broadcast(BluetoothDevice.ACTION_FOUND,
        device("00:11:22:33:44:77", "XP-58", BluetoothClass.Device.Major.IMAGING));
    assertTrue(manager.stopBtDiscovery());
    // Phone is not imaging and is dropped; XP-58 is imaging yet not reported either, so the class
    // alone does not decide.
    assertEquals(1, callback.payloads.size());
    assertEquals(1, (int) callback.payloads.get(0).getInteger("code"));
    // Code 1 carries the found printer as name and mac.
    assertEquals("{\"name\":\"HM-A300\",\"mac\":\"00:11:22:33:44:55\"}",
        callback.payloads.get(0).getJSONObject("data").toJSONString());
  }

  @Test
  public void connectionEventsFollowRegistration() {
    BluetoothDevice printerDevice = device("00:11:22:33:44:55", "HM-A300", BluetoothClass.Device.Major.IMAGING);
    Callback callback = new Callback();
    manager.register(callback);
    // Connected gives code 2 and disconnected code 3; after unregister the connect event neither
    // reaches the callback nor changes isConnected.
    broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, printerDevice);
    assertTrue(manager.isConnected());
    broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, printerDevice);
    assertFalse(manager.isConnected());
    manager.unregister();
    broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, printerDevice);
    assertFalse(manager.isConnected());
    assertEquals(2, callback.payloads.size());
    assertEquals(2, (int) callback.payloads.get(0).getInteger("code"));
    assertEquals(3, (int) callback.payloads.get(1).getInteger("code"));
  }

  /**
   * A fresh TYPE_INT_RGB image is all black; NO_WRAP keeps the Base64 on one line.
   */
  private static String base64Png(int width, int height) throws IOException {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
    return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
  }

  private static int count(String text, String part) {
    // The -1 limit keeps trailing empty strings, so a match at the very end counts: "x\nPRINT\n"
    // split on "\nPRINT\n" gives ["x", ""], count 1.
    return text.split(Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void imageFileIsScaledAndPrinted() throws Exception {
    open();
    File png = new File(app.getCacheDir(), "photo.png");
    // With size small the graphic is 48 bytes (384 dots) wide, so 200 x 100 becomes 384 x 192; qty
    // 2 is the last field of the area line.
    ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB), "png", png);
    manager.printImage(png.getPath(), JSONObject.parseObject("{\"size\":\"small\",\"qty\":\"2\"}"),
        new Callback());
    String sent = printer.waitFor("PRINT\n");
    assertTrue(sent, sent.startsWith("! 0 300 300 192 2\nEXPANDED-GRAPHICS 48 192 0 0 "));
    assertTrue(sent, sent.endsWith("\nPRINT\n"));

    Callback missing = new Callback();
    // A file that does not exist ends with a final payload of code 0.
    manager.printImage(png.getPath() + ".missing", null, missing);
    assertEquals(0, (int) missing.await().payloads.get(0).getInteger("code"));
  }

  @Test
  public void longImageIsPrintedInSlices() throws Exception {
    open();
    // 100 x 1000 scaled to 384 wide is 3840 tall. Slices of 400 source rows are 1536 dots each,
    // and 1000 / 400 = 2.5 gives 3 slices, hence 3 PRINTs.
    manager.saveBase64(base64Png(100, 1000));
    Callback callback = new Callback();
    manager.splitAndPrintImage(JSONObject.parseObject("{\"size\":\"small\"}"), 400, callback);
    assertEquals(1, callback.await().payloads.size());
    assertEquals("打印成功", callback.payloads.get(0).getString("message"));
    // Closing the port lets all() return with every slice received.
    manager.portClose();
    String sent = printer.all();
    assertEquals(3, count(sent, "\nPRINT\n"));
    assertTrue(sent, sent.startsWith("! 0 300 300 1536 1\nEXPANDED-GRAPHICS 48 1536 0 0 "));

    // An empty Base64 ends in a single payload with code 0.
    manager.saveBase64("");
    Callback empty = new Callback();
    manager.splitAndPrintImage(null, 400, empty);
    assertEquals(1, empty.await().payloads.size());
    assertEquals(0, (int) empty.payloads.get(0).getInteger("code"));
  }

  private static String base64Pdf(PDPage... pages) throws IOException {
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    try (PDDocument document = new PDDocument()) {
      for (PDPage page : pages) {
        document.addPage(page);
      }
      document.save(pdf);
    }
    return Base64.encodeToString(pdf.toByteArray(), Base64.NO_WRAP);
  }

  @Test
  public void pdfPagesArePrinted() throws Exception {
    open();
    manager.saveBase64(base64Pdf(new PDPage(), new PDPage()));
    Callback callback = new Callback();
    manager.printPdf(JSONObject.parseObject("{\"size\":\"small\"}"), callback);
    // Three stages report in order: Base64 turned into a PDF, bitmaps extracted, then printed.
    assertEquals(3, callback.await().payloads.size());
    assertEquals("转换base64为PDF文件完成。", callback.payloads.get(0).getString("message"));
    assertEquals("从PDF文件中提取bitmap完成。", callback.payloads.get(1).getString("message"));
    assertEquals("打印成功", callback.payloads.get(2).getString("message"));

    // a first page too thin to scale fails, so the PDF is not reported as printed
    manager.saveBase64(base64Pdf(new PDPage(new PDRectangle(1000, 2)), new PDPage()));
    Callback thin = new Callback();
    manager.printPdf(JSONObject.parseObject("{\"size\":\"small\"}"), thin);
    Callback queued = new Callback();
    manager.printImage("missing.png", null, queued);
    queued.await(); // jobs run in order, so the PDF job has ended
    assertEquals(3, thin.payloads.size());
    assertEquals(0, (int) thin.payloads.get(2).getInteger("code"));
    // a 612 x 792 point page is rendered 1080 wide, 1397 tall, then scaled to 384 x 496
    manager.portClose();
    String sent = printer.all();
    // The first PDF's two pages and the thin PDF's second page are each printed 496 dots tall.
    assertEquals(3, count(sent, "! 0 300 300 496 1\nEXPANDED-GRAPHICS 48 496 0 0 "));
    assertEquals(3, count(sent, "\nPRINT\n"));

    // Bytes that are not a PDF fail at the extraction stage, the second payload.
    manager.saveBase64(Base64.encodeToString("not a pdf".getBytes(GBK), Base64.NO_WRAP));
    Callback unreadable = new Callback();
    manager.printPdf(null, unreadable);
    assertEquals("从PDF文件中提取bitmap失败。", unreadable.await().payloads.get(1).getString("message"));

    manager.saveBase64("");
    Callback empty = new Callback();
    manager.printPdf(null, empty);
    // Counted without await, so empty input reports before printPdf returns.
    assertEquals(1, empty.payloads.size());
    assertEquals(0, (int) empty.payloads.get(0).getInteger("code"));
  }
}
