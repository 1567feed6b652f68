package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

/** Stand-in for the JS app host's module base class: the host sets the instance before any call. */
public class WXModule {
  public WXSDKInstance mWXSDKInstance;

  /** The host calls this when the page's activity is destroyed. */
  public void onActivityDestroy() {
  }
}
