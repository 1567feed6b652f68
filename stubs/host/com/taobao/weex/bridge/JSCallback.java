package com.taobao.weex.bridge;

/**
 * Stand-in for the JS app host's callback into JS: invoke delivers the final payload,
 * invokeAndKeepAlive one that more may follow.
 */
public interface JSCallback {
  void invoke(Object data);

  void invokeAndKeepAlive(Object data);
}
