package com.olc.scan;

import android.content.Context;

/**
 * Stand-in for the handheld's scanner service, which the device's system provides as
 * "olc_service_scan": it keeps each setting, and the getters return what was last set. Scans
 * arrive as the device's broadcast com.barcode.sendBroadcast, which this class does not send.
 */
public class ScanManager {
  public int scanOperatingMode;
  public int barcodeReceiveModel;
  public boolean scanSwitchLeft = true;
  public boolean scanSwitchRight = true;
  public boolean scanSound;
  public boolean scanVibrate;

  public void setScanOperatingMode(int mode) {
    scanOperatingMode = mode;
  }

  public int getScanOperatingMode(Context context) {
    return scanOperatingMode;
  }

  public void setBarcodeReceiveModel(int mode) {
    barcodeReceiveModel = mode;
  }

  public int getBarcodeReceiveModel(Context context) {
    return barcodeReceiveModel;
  }

  public void setScanSwitchLeft(boolean enabled) {
    scanSwitchLeft = enabled;
  }

  public void setScanSwitchRight(boolean enabled) {
    scanSwitchRight = enabled;
  }

  public void setScanSound(boolean enabled) {
    scanSound = enabled;
  }

  public boolean getScanSound(Context context) {
    return scanSound;
  }

  public void setScanVibrate(boolean enabled) {
    scanVibrate = enabled;
  }

  public boolean getScanVibrate(Context context) {
    return scanVibrate;
  }
}
