package io.dcloud.share.mm;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the share host's WeChat callback activity. The host hands the intent to WeChat's
 * SDK, which is not here; this stand-in takes the intent and closes, as the host's handler does.
 */
public class AbsWXCallbackActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    finish();
  }
}
