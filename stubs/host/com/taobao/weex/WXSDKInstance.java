package com.taobao.weex;

import android.content.Context;

/** Stand-in for the JS app host's page instance: it only carries the Context that modules use. */
public class WXSDKInstance {
  private final Context mContext;

  public WXSDKInstance(Context context) {
    mContext = context;
  }

  public Context getContext() {
    return mContext;
  }
}
