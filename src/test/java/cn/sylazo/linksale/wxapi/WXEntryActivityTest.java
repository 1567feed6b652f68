/*
 * Checks that the manifest resolves an explicit intent for WXEntryActivity to that exported class,
 * and that the activity, started with that intent, is already finishing once set up.
 */
package cn.sylazo.linksale.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
  @Test
  public void weChatsIntentStartsTheExportedActivityWhichCloses() {
    Intent intent = new Intent().setClassName("cn.sylazo.linksale",
        "cn.sylazo.linksale.wxapi.WXEntryActivity").putExtra("_wxapi_command_type", 1);
    ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager()
        .resolveActivity(intent, 0);
    assertEquals(WXEntryActivity.class.getName(), resolved.activityInfo.name);
    assertTrue(resolved.activityInfo.exported);
    // setup() runs create, start, resume and visible, so isFinishing being true means the activity
    // called finish during one of them.
    assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
  }
}
