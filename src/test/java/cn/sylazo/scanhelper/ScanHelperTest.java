/*
 * Tests ScanHelper against the ScanManager registered as "olc_service_scan", whose public fields
 * let assertions see what the helper set. Barcodes are sent as the com.barcode.sendBroadcast
 * intent with a BARCODE extra, and the main looper is idled so the receiver has run before the
 * next step.
 */
package cn.sylazo.scanhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.olc.scan.ScanManager;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScanHelperTest {
  private Application app;
  private ScanManager scanner;
  private ScanHelper helper;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    scanner = new ScanManager();
    // Registered before the helper exists, so init finds it under this name.
    shadowOf(app).setSystemService("olc_service_scan", scanner);
    helper = new ScanHelper();
    helper.mWXSDKInstance = new WXSDKInstance(app);
  }

  @Test
  public void initSetsTheScannerDefaults() {
    // Starting in CONTINUOUS_AUTO shows that init resets the mode to NORMAL.
    scanner.setScanOperatingMode(ScanHelper.SCAN_MODE.CONTINUOUS_AUTO.value());
    assertTrue(helper.init());
    assertEquals(ScanHelper.SCAN_MODE.NORMAL, helper.getScanOperatingMode());
    assertEquals(ScanHelper.RECEIVE_MODE.BROADCAST, helper.getBarcodeReceiveModel());
    // The scanner starts with both switches on, so false here means init turned them off.
    assertFalse(scanner.scanSwitchLeft);
    assertFalse(scanner.scanSwitchRight);
    assertTrue(helper.getScanSound());
    assertTrue(helper.getScanVibrate());
  }

  @Test
  public void initFailsWithoutTheScannerService() {
    // With no service, init returns false and the mode getter gives null.
    shadowOf(app).setSystemService("olc_service_scan", null);
    assertFalse(helper.init());
    assertEquals(null, helper.getScanOperatingMode());
  }

  @Test
  public void modesAreSetAndReadBack() {
    helper.init();
    helper.setScanOperatingMode(ScanHelper.SCAN_MODE.CONTINUOUS_HAND);
    assertEquals(ScanHelper.SCAN_MODE.CONTINUOUS_HAND, helper.getScanOperatingMode());
    helper.setBarcodeReceiveModel(ScanHelper.RECEIVE_MODE.SLOW);
    assertEquals(ScanHelper.RECEIVE_MODE.SLOW, helper.getBarcodeReceiveModel());
    helper.enableScanForegroundOutput(true);
    // Foreground output on switches to FAST and off to BROADCAST, replacing the SLOW set above.
    assertEquals(ScanHelper.RECEIVE_MODE.FAST, helper.getBarcodeReceiveModel());
    helper.enableScanForegroundOutput(false);
    assertEquals(ScanHelper.RECEIVE_MODE.BROADCAST, helper.getBarcodeReceiveModel());
  }

  @Test
  public void feedbackAndButtonsAreSwitched() {
    helper.init();
    helper.setScanSound(false);
    helper.setScanVibrate(false);
    helper.enableScanButton(true);
    assertFalse(helper.getScanSound());
    assertFalse(helper.getScanVibrate());
    assertTrue(scanner.scanSwitchLeft);
    assertTrue(scanner.scanSwitchRight);
  }

  private void scan(String code) {
    app.sendBroadcast(new Intent("com.barcode.sendBroadcast").putExtra("BARCODE", code));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void barcodesReachJsUntilUnregistered() {
    List<Object> payloads = new ArrayList<>();
    helper.init();
    helper.register(new JSCallback() {
      @Override
      public void invoke(Object data) {
        payloads.add("final " + data);
      }

      @Override
      public void invokeAndKeepAlive(Object data) {
        payloads.add(data.toString());
      }
    });
    scan("6901234567892");
    scan("ABC-123");
    helper.unregister();
    scan("LATE");
    // Both codes arrive through invokeAndKeepAlive as {"code": ...} and nothing through invoke;
    // LATE is dropped after unregister.
    assertEquals(List.of("{\"code\":\"6901234567892\"}", "{\"code\":\"ABC-123\"}"), payloads);
  }
}
