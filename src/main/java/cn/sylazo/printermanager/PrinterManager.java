/*
 * Exposes a label printer to Weex JavaScript as a module whose methods are all marked uiThread =
 * false. Most of them pass their arguments unchanged to the matching static PrinterHelper call.
 * Each returns that call's result, or a fixed fallback value when it throws. Connection state is
 * held in two places: PrinterHelper's own open port, which isOpened reports, and mIsConnected,
 * which only the Bluetooth receiver set up by register changes. Image and PDF jobs run on a
 * single-thread executor created when first needed and shut down in onActivityDestroy. printPdf
 * and splitAndPrintImage print the base64 payload stored earlier by saveBase64, and replies to
 * callbacks are built by Utils.
 */
package cn.sylazo.printermanager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import cpcl.PrinterHelper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PrinterManager extends WXModule {

  /**
   * Only the ACL connect and disconnect broadcasts handled by the receiver from register change
   * this flag. portOpenBT and portClose leave it untouched, so it stays false until register has
   * run and a link event arrives.
   */
  private boolean mIsConnected;
  /**
   * Returns whatever PrinterHelper.PortOpenBT gives. If that call throws, the stack trace is
   * printed and 4 is returned, not the -1 most other wrappers use.
   */
  @JSMethod(uiThread = false)
  public int portOpenBT(String btMacAddress) {
    try {
      return PrinterHelper.PortOpenBT(btMacAddress);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 4;
  }

  /**
   * Follows portOpenBT exactly, including the fallback of 4 when the helper throws.
   */
  @JSMethod(uiThread = false)
  public int portOpenWIFI(String info) {
    try {
      return PrinterHelper.PortOpenWIFI(info);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 4;
  }

  // 断开连接
  @JSMethod(uiThread = false)
  public int portClose() {
    // Maps the helper's boolean to 0 for true and -1 for false. A thrown exception also gives -1,
    // so callers see a failed close and an exception as the same value.
    try {
      return PrinterHelper.PortClose() ? 0 : -1;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  // 判断端口是否打开
  @JSMethod(uiThread = false)
  public boolean isOpened() {
    // Has no try/catch, unlike its neighbours, so anything PrinterHelper.IsOpened throws reaches
    // the caller.
    return PrinterHelper.IsOpened();
  }

  // 判断是否连接
  @JSMethod(uiThread = false)
  public boolean isConnected() {
    return mIsConnected;
  }

  /**
   * From here on the wrappers share one shape: forward the arguments, return the helper's int, and
   * on any exception print the stack trace and return -1. The comments below note only where a
   * method departs from that.
   */
  @JSMethod(uiThread = false)
  public int printAreaSize(String offset, String horizontalRes, String verticalRes, String height,
      String quantity) {
    try {
      return PrinterHelper.printAreaSize(offset, horizontalRes, verticalRes, height, quantity);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int print() {
    try {
      return PrinterHelper.Print();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int encoding(String encode) {
    try {
      return PrinterHelper.Encoding(encode);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int form() {
    try {
      return PrinterHelper.Form();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int note(String textOfGap) {
    try {
      return PrinterHelper.Note(textOfGap);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int abort() {
    try {
      return PrinterHelper.Abort();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int printTextCPCL(String command, int font, String x,
      String y, String textFromUser, int style, boolean bold, int codePage) {
    try {
      return PrinterHelper.PrintTextCPCL(command, font, x, y, textFromUser, style,
          bold, codePage);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int text(String command, String font, String size, String x, String y,
      String textToPrint) {
    try {
      return PrinterHelper.Text(command, font, size, x, y, textToPrint);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int printCodepageTextCPCL(String command, int font, String x,
      String y, String textToPrint, int codePage) {
    try {
      return PrinterHelper.PrintCodepageTextCPCL(command, font, x, y, textToPrint,
          codePage);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int count(String count) {
    try {
      return PrinterHelper.Count(count);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int setMag(String width, String height) {
    try {
      return PrinterHelper.SetMag(width, height);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int align(String align) {
    try {
      return PrinterHelper.Align(align);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int barcode(String command, String type, String width, String ratio, String height, String x,
      String y, boolean underText, String number, String size, String offset, String data) {
    try {
      return PrinterHelper.Barcode(command, type, width, ratio, height, x, y, underText, number, size, offset, data);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int printQR(String command, String x, String y, String model, String unitWidth,
      String content) {
    try {
      return PrinterHelper.PrintQR(command, x, y, model, unitWidth, content);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int printPDF417(String command, String x, String y, String moduleWidth, String moduleHeight,
      String columns, String securityLevel, String data) {
    try {
      return PrinterHelper.PrintPDF417(command, x, y, moduleWidth, moduleHeight, columns, securityLevel, data);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int box(String x0, String y0, String x1, String y1, String width) {
    try {
      return PrinterHelper.Box(x0, y0, x1, y1, width);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int line(String x0, String y0, String x1, String y1, String width) {
    try {
      return PrinterHelper.Line(x0, y0, x1, y1, width);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int inverseLine(String x0, String y0, String x1, String y1, String width) {
    try {
      return PrinterHelper.InverseLine(x0, y0, x1, y1, width);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  /**
   * This method and expandedByBmp both call PrinterHelper.Expanded. Their argument types decide
   * which overload runs: a String url here, a Bitmap plus type and threshold there.
   */
  @JSMethod(uiThread = false)
  public int expandedByUrl(String x, String y, String url) {
    try {
      return PrinterHelper.Expanded(x, y, url);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int expandedByBmp(String x, String y, Bitmap bitmap, int type, int threshold) {
    try {
      return PrinterHelper.Expanded(x, y, bitmap, type, threshold);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int contrast(String level) {
    try {
      return PrinterHelper.Contrast(level);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int speed(String level) {
    try {
      return PrinterHelper.Speed(level);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int setSp(String spacing) {
    try {
      return PrinterHelper.SetSp(spacing);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int prefeed(String distance) {
    try {
      return PrinterHelper.Prefeed(distance);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int postfeed(String distance) {
    try {
      return PrinterHelper.Postfeed(distance);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int beep(String value) {
    try {
      return PrinterHelper.Beep(value);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int underline(boolean enabled) {
    try {
      return PrinterHelper.Underline(enabled);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  /**
   * Because the parameter is a String and the result an int, this overloads Object.wait rather
   * than overriding it.
   */
  @JSMethod(uiThread = false)
  public int wait(String time) {
    try {
      return PrinterHelper.Wait(time);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int pageWidth(String width) {
    try {
      return PrinterHelper.PageWidth(width);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int setlf(String lineHeight) {
    try {
      return PrinterHelper.Setlf(lineHeight);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int setlp(String font, String size, String spacing) {
    try {
      return PrinterHelper.Setlp(font, size, spacing);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  /**
   * The byte array goes to PrinterHelper.WriteData as received, and its int result is returned.
   */
  @JSMethod(uiThread = false)
  public int writeData(byte[] data) {
    try {
      return PrinterHelper.WriteData(data);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  /**
   * Returns null instead of -1 when the helper throws, since the result is an array.
   */
  @JSMethod(uiThread = false)
  public byte[] readData(int len) {
    try {
      return PrinterHelper.ReadData(len);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return null;
  }

  @JSMethod(uiThread = false)
  public int setBold(String bold) {
    try {
      return PrinterHelper.SetBold(bold);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int getstatus() {
    try {
      return PrinterHelper.getstatus();
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int autLine(String x, String y, int width, int size, boolean isBold, boolean isUnderline,
      String text) {
    try {
      return PrinterHelper.AutLine(x, y, width, size, isBold, isUnderline, text);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int autLine2(String x, String y, String width, int size, boolean isBold, boolean isUnderline,
      String text) {
    try {
      return PrinterHelper.AutLine2(x, y, width, size, isBold, isUnderline, text);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int autCenter(String command, String x, String width, int size, int spacing, String text) {
    try {
      return PrinterHelper.AutCenter(command, x, width, size, spacing, text);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  /**
   * Exceptions are printed and swallowed, and with a void result the caller gets no sign that the
   * call failed. The same holds for the next three methods and for openEndStatic.
   */
  @JSMethod(uiThread = false)
  public void papertype_CPCL(int type) {
    try {
      PrinterHelper.papertype_CPCL(type);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @JSMethod(uiThread = false)
  public void papertype_CPCL_TWO(int type) {
    try {
      PrinterHelper.papertype_CPCL_TWO(type);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @JSMethod(uiThread = false)
  public void setPaperFourInch(int type) {
    try {
      PrinterHelper.setPaperFourInch(type);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @JSMethod(uiThread = false)
  public void setSelf() {
    try {
      PrinterHelper.setSelf();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @JSMethod(uiThread = false)
  public int poPrint() {
    try {
      return PrinterHelper.PoPrint();
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public void openEndStatic(boolean open) {
    try {
      PrinterHelper.openEndStatic(open);
    } catch (Exception error) {
      error.printStackTrace();
    }
  }

  /**
   * Falls back to -2, not -1, when the helper throws.
   */
  @JSMethod(uiThread = false)
  public int getEndStatus(int time) {
    try {
      return PrinterHelper.getEndStatus(time);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -2;
  }

  @JSMethod(uiThread = false)
  public int reverseFeed(int len) {
    try {
      return PrinterHelper.ReverseFeed(len);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int printBackground(int timeout, int convert, int fromRow, int toRow,
      String info) {
    try {
      return PrinterHelper.PrintBackground(timeout, convert, fromRow, toRow,
          info);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  /**
   * Returns null when the helper throws.
   */
  @JSMethod(uiThread = false)
  public String getPrintSN() {
    try {
      return PrinterHelper.getPrintSN();
    } catch (Exception error) {
      error.printStackTrace();
    }
    return null;
  }

  @JSMethod(uiThread = false)
  public int country(String mode) {
    try {
      return PrinterHelper.Country(mode);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Falls back to -3 when the helper throws.
   */
  @JSMethod(uiThread = false)
  public int setQRcodeVersion(int version) {
    try {
      return PrinterHelper.setQRcodeVersion(version);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -3;
  }

  /**
   * Returns null when the helper throws.
   */
  @JSMethod(uiThread = false)
  public String getQRcodeVersion() {
    try {
      return PrinterHelper.getQRcodeVersion();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Falls back to -2 when the helper throws.
   */
  @JSMethod(uiThread = false)
  public int setKhemrEnd() {
    try {
      return PrinterHelper.setKhemrEnd();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -2;
  }

  @JSMethod(uiThread = false)
  public int getAutLineHeight(String x, String y, int width, int size, boolean isBold,
      boolean isUnderline, String str) {
    try {
      return PrinterHelper.getAutLineHeight(x, y, width, size, isBold, isUnderline, str);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }


  @JSMethod(uiThread = false)
  public int printData(String content) {
    try {
      return PrinterHelper.PrintData(content);
    } catch (Exception error) {
      error.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int rowSetBold(String bold) {
    try {
      return PrinterHelper.RowSetBold(bold);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  @JSMethod(uiThread = false)
  public int rowSetX(String x) {
    try {
      return PrinterHelper.RowSetX(x);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return -1;
  }

  // 开始搜索蓝牙
  @JSMethod(uiThread = false)
  public boolean startBtDiscovery() {
    // Calls the default adapter directly, outside any try/catch. Devices found by the scan reach
    // JavaScript only through the receiver that register installs, so without register the scan
    // reports nothing.
    boolean b = BluetoothAdapter.getDefaultAdapter().startDiscovery();
    LogUtil.e("xxx", "start discovery: " + b);
    return b;
  }

  // 结束搜索蓝牙
  @JSMethod(uiThread = false)
  public boolean stopBtDiscovery() {
    // Returns the adapter's cancelDiscovery result. Found-device events stop reaching the callback
    // only once the scan actually ends.
    boolean b = BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
    LogUtil.e("xxx", "stop discovery: " + b);
    return b;
  }

  // 注册广播
  private BroadcastReceiver mBtReceiver;
  /**
   * Invoked with invokeAndKeepAlive, so one JS callback keeps receiving every found-device,
   * connect and disconnect message until unregister clears it.
   */
  private JSCallback mBtJSCallback;

  /**
   * A null callback is ignored. The receiver is built and registered only while mBtReceiver is
   * null; later calls only replace mBtJSCallback, so events go to the newest callback and no
   * second receiver is registered.
   */
  @JSMethod(uiThread = false)
  public void register(JSCallback btJSCallback) {
    LogUtil.e("xxx", "register");
    if (btJSCallback == null) {
      return;
    }
    mBtJSCallback = btJSCallback;
    try {
      if (mBtReceiver == null) {
        mBtReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.e("xxx", action);
            // A broadcast without an action is dropped before the switch.
            if (action == null) {
              return;
            }
            switch (action) {
              case BluetoothDevice.ACTION_FOUND:
                // A device without a BluetoothClass ends onReceive at once. Otherwise it is
                // reported only if its major class is IMAGING and its name starts with "HM". For
                // example, a device named "HM-test" of class IMAGING sends {name, mac} in a code-1
                // response, while the same name with another major class sends nothing.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BluetoothClass bluetoothClass = device.getBluetoothClass();
                if (bluetoothClass == null) {
                  return;
                }
                int majorDeviceClass = bluetoothClass.getMajorDeviceClass();
                // 只上报名称以 HM 开头的成像类设备（打印机）
                if (majorDeviceClass == BluetoothClass.Device.Major.IMAGING && device.getName() != null
                    && device.getName().startsWith("HM")) {
                  JSONObject data = new JSONObject();
                  data.put("name", device.getName());
                  data.put("mac", device.getAddress());
                  LogUtil.e("xxx", data.toJSONString());
                  if (mBtJSCallback != null) {
                    mBtJSCallback.invokeAndKeepAlive(Utils.getNormResponse("success", data));
                  }
                }
                break;
              // ACL events are not filtered by device, so any Bluetooth link that comes up sets
              // mIsConnected and sends code 2. A link going down clears the flag and sends code 3.
              case BluetoothDevice.ACTION_ACL_CONNECTED:
                LogUtil.e("xxx", "connected");
                mIsConnected = true;
                if (mBtJSCallback != null) {
                  mBtJSCallback.invokeAndKeepAlive(Utils.getResponse(2, "连接成功。", null));
                }
                break;
              case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                LogUtil.e("xxx", "disconnected");
                mIsConnected = false;
                if (mBtJSCallback != null) {
                  mBtJSCallback.invokeAndKeepAlive(Utils.getResponse(3, "连接断开。", null));
                }
                break;
            }
          }
        };

        // The filter lists the same three actions the switch handles. The receiver is registered
        // on the Weex instance's context, which is the same context unregister uses to remove it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mWXSDKInstance.getContext().registerReceiver(mBtReceiver, filter);
      }
    } catch (Exception e) {
      e.printStackTrace();
      LogUtil.e("xxx", e.getMessage());
    }
  }

  /**
   * Does nothing when no receiver exists. Otherwise it clears both fields, so a later register
   * builds and registers a fresh receiver.
   */
  @JSMethod(uiThread = false)
  public void unregister() {
    LogUtil.e("xxx", "unregister");
    if (mBtReceiver != null) {
      mWXSDKInstance.getContext().unregisterReceiver(mBtReceiver);
      mBtReceiver = null;
      mBtJSCallback = null;
    }
  }

  /**
   * Created on first use by printImage, splitAndPrintImage or printPdf. Its single thread runs
   * queued print jobs one at a time, in the order they were submitted.
   */
  private ExecutorService mExecutorService;

  @Override
  public void onActivityDestroy() {
    if (mExecutorService != null) {
      mExecutorService.shutdown();
      mExecutorService = null;
    }
  }

  /**
   * Returns at once. ImageUtils.printImage runs later on the executor and is handed the callback.
   */
  @JSMethod(uiThread = false)
  public void printImage(final String imgPath, final JSONObject options, final JSCallback callback) {

    if (mExecutorService == null) {
      mExecutorService = Executors.newSingleThreadExecutor();
    }
    mExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        ImageUtils.printImage(imgPath, options, callback);
      }
    });
  }

  /**
   * Shared input for splitAndPrintImage and printPdf, set only by saveBase64. Queued tasks read
   * the field when they run, not when they are submitted, so a saveBase64 call in between changes
   * what gets printed.
   */
  private String mBase64;
  @JSMethod(uiThread = false)
  public void saveBase64(String base64) {
    mBase64 = base64;
  }

  /**
   * Decodes mBase64, cuts the bitmap into pieces with ImageUtils.splitImage using height, and
   * prints each piece with the same options and callback on the executor thread.
   */
  @JSMethod(uiThread = false)
  public void splitAndPrintImage(final JSONObject imgOpt, final int height, final JSCallback callback) {
    if (mExecutorService == null) {
      mExecutorService = Executors.newSingleThreadExecutor();
    }
    mExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        Bitmap bitmap = ImageUtils.base64ToBitmap(mBase64);
        if (bitmap == null) {
          // An undecodable payload gets a code-0 error response, and nothing is printed.
          callback.invoke(Utils.getErrorResponse("base64不是合法的图片格式"));
          return;
        }
        List<Bitmap> imgList = ImageUtils.splitImage(bitmap, height);
        boolean res = true;
        // The non-short-circuit & keeps printing every piece after one fails. The single success
        // response goes out only if all pieces returned true: results true, false, true leave res
        // false, and no success is sent.
        for (Bitmap bmp : imgList) {
          res = res & ImageUtils.printImage(bmp, imgOpt, callback);
        }
        if (res) {
          callback.invoke(Utils.getNormResponse("打印成功", null));
        }
      }
    });
  }

  @JSMethod(uiThread = false)
  public void printPdf(final JSONObject imgOptions, final JSCallback callback) {
    // Checked on the calling thread before queuing, so a null or zero-length payload is rejected
    // at once with a code-0 error.
    if (TextUtils.isEmpty(mBase64)) {
      LogUtil.e("xxx", "base64 为空。");
      callback.invoke(Utils.getErrorResponse("base64 为空。"));
      return;
    }
    if (mExecutorService == null) {
      mExecutorService = Executors.newSingleThreadExecutor();
    }
    mExecutorService.execute(new Runnable() {
      @Override
      public void run() {
        // Runs on the executor with the Weex instance's context, and reads mBase64 at this point
        // rather than at submission.
        ImageUtils.printPdf(mWXSDKInstance.getContext(), mBase64, imgOptions, callback);
      }
    });
  }
}
