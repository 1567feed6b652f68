/*
 * Builds one instance of every module listed in the app's plugin registry asset, then replays a
 * calls file against them one line at a time. The private run sends each line down one of three
 * paths. An await blocks on the latch of the newest callback. A broadcast builds an Intent,
 * turning object extras into shadow Bluetooth devices, and idles the main looper so the receivers
 * have run. Any other line is looked up as a @JSMethod and invoked by reflection, with its JSON
 * arguments cast to the parameter types. The modules map is filled before the first line,
 * callback() swaps lastCallback so an await covers only the callback made last, and a failing line
 * is printed while the next one still runs.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.olc.scan.ScanManager;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: does the JS app host's part, under Robolectric as the Android host, for the calls
 * file named by -Dcalls. It is not a test; surefire runs it only when named:
 *   mvn -q test -Dtest=ExampleHost -Dcalls=example/label.calls
 * A line is "Module.method [json array of the arguments]" (callback parameters take no argument:
 * each gets a callback that prints its payloads), "await" (waits, at most 60 s, for the final
 * payload of the latest callback), "broadcast ACTION {"EXTRA":"value"}" (sent as the device
 * would; an extra {"mac":…, "name":…, "class":…} is the Bluetooth device that the radio found),
 * or a comment starting with #.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  /**
   * Keyed by each plugin's registry name, which is the part before the dot in a call line; a later
   * plugin with the same name replaces the earlier one.
   */
  private final Map<String, WXModule> modules = new HashMap<>();
  /**
   * Starts already at zero, so an await before any callback has been made returns at once.
   */
  private CountDownLatch lastCallback = new CountDownLatch(0);
  /**
   * Numbers the callbacks from 1 in the order they are created, across all lines of the file.
   */
  private int callbacks;

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).setSystemService("olc_service_scan", new ScanManager()); // the device's scanner
    ShadowBitmapFactory.setAllowInvalidImageData(false); // decode as a device does: no image, null
    shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
        PackageManager.GET_PERMISSIONS).requestedPermissions); // as the user does when asked
    JSONObject registry = JSON.parseObject(new String(
        app.getAssets().open("dcloud_uniplugins.json").readAllBytes(), StandardCharsets.UTF_8));
    for (Object group : registry.getJSONArray("nativePlugins")) {
      for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
        JSONObject plugin = (JSONObject) entry;
        // The registry's class name must load and have a reachable no-argument constructor; this
        // loop is outside the per-line try, so a failure here ends the whole run.
        WXModule module = (WXModule) Class.forName(plugin.getString("class"))
            .getDeclaredConstructor().newInstance();
        // Each module gets its own instance, all over the same Application, before any call line
        // runs.
        module.mWXSDKInstance = new WXSDKInstance(app);
        modules.put(plugin.getString("name"), module);
      }
    }
    // The path comes straight from -Dcalls; without that property Paths.get receives null and the
    // run fails before the first line.
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      System.out.println("> " + line);
      try {
        run(app, line);
      } catch (Exception e) {
        // Method.invoke wraps a module's own exception in InvocationTargetException, so printing
        // the cause shows what the module threw.
        System.out.println("  ! " + (e.getCause() != null ? e.getCause() : e));
      }
    }
  }

  private void run(Application app, String line) throws Exception {
    // At most three pieces, so the extras JSON of a broadcast line keeps its spaces.
    String[] words = line.split("\\s+", 3);
    if (words[0].equals("await")) {
      // Only the latch of the newest callback is awaited; earlier callbacks may still be running
      // when the next line starts.
      if (!lastCallback.await(60, TimeUnit.SECONDS)) {
        System.out.println("  (no final payload within 60 s)");
      }
      return;
    }
    if (words[0].equals("broadcast")) {
      Intent intent = new Intent(words[1]);
      JSONObject extras = words.length > 2 ? JSON.parseObject(words[2]) : new JSONObject();
      for (String key : extras.keySet()) {
        // Only a JSON object becomes a Bluetooth device; any other value is stored through
        // getString, so {"N":5} puts the string "5".
        JSONObject found = extras.get(key) instanceof JSONObject ? extras.getJSONObject(key) : null;
        if (found == null) {
          intent.putExtra(key, extras.getString(key));
          continue;
        }
        // A malformed MAC makes getRemoteDevice throw, which the per-line catch prints.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(found.getString("mac"));
        shadowOf(device).setName(found.getString("name"));
        // That int constructor is not public, so the BluetoothClass is built by reflection.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
            ClassParameter.from(int.class, found.getIntValue("class"))));
        intent.putExtra(key, device);
      }
      app.sendBroadcast(intent);
      // Runs the receivers queued on the main looper, so their effects and callback payloads
      // appear before the next line.
      shadowOf(Looper.getMainLooper()).idle();
      return;
    }
    // Split again into only two pieces so the whole JSON argument array stays one string.
    String[] call = line.split("\\s+", 2);
    // For "Mod.fn [...]" the name is "fn" and the module key below is "Mod". A word with no dot
    // makes the substring below throw. An unknown module gives null and then a
    // NullPointerException at getMethods. The caller's catch prints both.
    String name = call[0].substring(call[0].indexOf('.') + 1);
    WXModule module = modules.get(call[0].substring(0, call[0].indexOf('.')));
    JSONArray args = call.length > 1 ? JSON.parseArray(call[1]) : new JSONArray();
    // Only public methods carrying @JSMethod qualify, and the first one with the name is taken, so
    // among overloads the choice follows getMethods order.
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(name) && method.isAnnotationPresent(JSMethod.class)) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        // i walks the parameters and a the JSON arguments, and callback parameters take no
        // argument: for (String, JSCallback, int) and ["x", 3] the values are "x", a new callback,
        // 3. Too few arguments throw at args.get; extra ones are ignored.
        for (int i = 0, a = 0; i < types.length; i++) {
          values[i] = types[i] == JSCallback.class ? callback()
              : TypeUtils.cast(args.get(a++), types[i], ParserConfig.getGlobalInstance());
        }
        Object result = method.invoke(module, values);
        // void methods print nothing; a null result prints as null.
        if (method.getReturnType() != void.class) {
          System.out.println("  = " + JSON.toJSONString(result));
        }
        return;
      }
    }
    System.out.println("  ! no @JSMethod " + call[0]);
  }

  private JSCallback callback() {
    int id = ++callbacks;
    CountDownLatch done = new CountDownLatch(1);
    // For a method with two callback parameters this ends holding the second one's latch, so await
    // follows that one.
    lastCallback = done;
    return new JSCallback() {
      @Override
      public void invoke(Object data) {
        System.out.println("  callback " + id + " (final): " + JSON.toJSONString(data));
        // Only the final invoke releases the latch; invokeAndKeepAlive payloads print without
        // ending an await.
        done.countDown();
      }

      @Override
      public void invokeAndKeepAlive(Object data) {
        System.out.println("  callback " + id + ": " + JSON.toJSONString(data));
      }
    };
  }
}
