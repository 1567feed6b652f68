/*
 * Exposes the device scanner service to Weex JavaScript as a module. init looks up a ScanManager
 * system service from the instance context and applies default settings. The other methods forward
 * settings to that service or read them back, translating between its integer codes and the
 * SCAN_MODE and RECEIVE_MODE enums. Every such method does nothing, or returns null or false,
 * until init has found the service. register and unregister manage a single broadcast receiver
 * that turns scan broadcasts into callback calls, and all methods run off the UI thread.
 */
package cn.sylazo.scanhelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.olc.scan.ScanManager;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

public class ScanHelper extends WXModule {
    private ScanManager mScanManager;
    private Context mContext;
    private BroadcastReceiver mScanReceiver;
    private JSCallback mJSCallback;

    @JSMethod(uiThread = false)
    public boolean init() {
        // The context is kept because register, unregister and the getters need it later.
        mContext = mWXSDKInstance.getContext();
        mScanManager = (ScanManager) mContext.getSystemService("olc_service_scan");
        // Returning false tells the script side the service is absent; after that every setter is
        // a no-op and every getter returns null or false.
        if (mScanManager == null){
            return false;
        }

        // Defaults are normal single scanning and broadcast delivery, so codes reach register's
        // receiver, plus hardware scan keys off and sound and vibration on.
        setScanOperatingMode(SCAN_MODE.NORMAL);
        setBarcodeReceiveModel(RECEIVE_MODE.BROADCAST);

        enableScanButton(false);
        setScanSound(true);
        setScanVibrate(true);

        return true;
    }

    @JSMethod(uiThread = false)
    public void setBarcodeReceiveModel(RECEIVE_MODE mode) {
        if (mScanManager != null){
            mScanManager.setBarcodeReceiveModel(mode.value());
        }

    }

    @JSMethod(uiThread = false)
    public void setScanOperatingMode(SCAN_MODE mode) {
        if (mScanManager != null){
            mScanManager.setScanOperatingMode(mode.value());
        }

    }

    @JSMethod(uiThread = false)
    public RECEIVE_MODE getBarcodeReceiveModel() {
        if (mScanManager != null) {
            // Maps the service's integer back to an enum by linear search, so 2 yields BROADCAST,
            // while an unmatched value or a missing service yields null.
            int model = mScanManager.getBarcodeReceiveModel(mContext);
            for (RECEIVE_MODE mode : RECEIVE_MODE.values()) {
                if (mode.value() == model) {
                    return mode;
                }
            }
        }

        return null;
    }

    @JSMethod(uiThread = false)
    public SCAN_MODE getScanOperatingMode() {
        if (mScanManager != null) {
            // Same lookup as for the receive mode: 1 gives CONTINUOUS_AUTO, and an unmatched value
            // gives null.
            int scanMode = mScanManager.getScanOperatingMode(mContext);
            for (SCAN_MODE mode : SCAN_MODE.values()) {
                if (mode.value() == scanMode) {
                    return mode;
                }
            }
        }

        return null;
    }

    @JSMethod(uiThread = false)
    public void register(JSCallback cb){
        // Only the first call installs a receiver; later calls while one is registered are
        // ignored, including their callback, until unregister runs.
        if (mScanReceiver == null) {
            mJSCallback = cb;
            mScanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if ("com.barcode.sendBroadcast".equals(intent.getAction())) {
                        String res = intent.getStringExtra("BARCODE");

                        Log.e("xxx code", res);

                        JSONObject result = new JSONObject();
                        result.put("code", res);
                        // Keeping the callback alive lets it fire once per scan rather than only
                        // once, each time with an object such as {"code": <barcode text>}.
                        mJSCallback.invokeAndKeepAlive(result);
                    }
                }
            };

            IntentFilter scanFilter = new IntentFilter();
            scanFilter.addAction("com.barcode.sendBroadcast");
            // Uses the context stored by init, so register needs init to have run first.
            mContext.registerReceiver(mScanReceiver, scanFilter);
        }
    }

    @JSMethod(uiThread = false)
    public void unregister(){
        // With nothing registered this only clears the fields, so a later register starts fresh.
        if (mScanReceiver != null) {
            mContext.unregisterReceiver(mScanReceiver);
        }

        mJSCallback = null;
        mScanReceiver = null;
    }

    @JSMethod(uiThread = false)
    public void enableScanButton(boolean enabled) {
        Log.e("xxx", "mScanManager is null: " + (mScanManager == null));
        if (mScanManager != null) {
            // Both the left and right scan switches get the same flag.
            mScanManager.setScanSwitchLeft(enabled);
            mScanManager.setScanSwitchRight(enabled);
        }
    }

    @JSMethod(uiThread = false)
    public void enableScanForegroundOutput(boolean fast) {
        if (mScanManager != null) {
            int mode;
            // true selects FAST (0) and false selects BROADCAST (2); SLOW is never chosen here.
            if (fast) {
                mode = RECEIVE_MODE.FAST.value();
            } else {
                mode = RECEIVE_MODE.BROADCAST.value();
            }

            mScanManager.setBarcodeReceiveModel(mode);
        }

    }

    @JSMethod(uiThread = false)
    public void setScanSound(boolean enabled) {
        if (mScanManager != null){
            mScanManager.setScanSound(enabled);
        }

    }

    @JSMethod(uiThread = false)
    public boolean getScanSound() {
        if (mScanManager != null) {
            return mScanManager.getScanSound(mContext);
        }

        return false;
    }

    @JSMethod(uiThread = false)
    public void setScanVibrate(boolean enabled) {
        if (mScanManager != null){
            mScanManager.setScanVibrate(enabled);
        }

    }

    @JSMethod(uiThread = false)
    public boolean getScanVibrate() {
        if (mScanManager != null) {
            return mScanManager.getScanVibrate(mContext);
        }

        return false;
    }

    /**
     * Each constant carries the integer code the scanner service uses, and value() passes it on.
     */
    public enum SCAN_MODE {
        NORMAL(0),
        CONTINUOUS_AUTO(1),
        CONTINUOUS_HAND(2);

        private int mode;

        SCAN_MODE(int mode) {
            this.mode = mode;
        }

        public int value() {
            return this.mode;
        }
    }

    /**
     * Codes 0 to 2 are sent as is to setBarcodeReceiveModel and matched against
     * getBarcodeReceiveModel.
     */
    public enum RECEIVE_MODE {
        FAST(0),
        SLOW(1),
        BROADCAST(2);

        private int mode;

        RECEIVE_MODE(int mode) {
            this.mode = mode;
        }

        public int value() {
            return this.mode;
        }
    }
}
