/*
 * Builds the JSON replies sent to JavaScript callbacks. Each reply has code, message and data
 * fields: code 0 marks an error, 1 a normal result, and null data becomes an empty object.
 */
package cn.sylazo.printermanager;

import com.alibaba.fastjson.JSONObject;

public class Utils {
  public static JSONObject getErrorResponse(String message) {
    return getResponse(0, message, null);
  }

  public static JSONObject getNormResponse(String message, JSONObject data) {
    return getResponse(1, message, data);
  }

  public static JSONObject getResponse(int code, String message, JSONObject data) {
    JSONObject json = new JSONObject();
    json.put("code", code);
    json.put("message", message);
    json.put("data", data == null ? new JSONObject() : data);
    return json;
  }
}
