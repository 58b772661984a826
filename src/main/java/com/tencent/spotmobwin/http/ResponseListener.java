/*
 * Callback for HTTP results, given either a bare result code or a full response, plus a
 * ResponseCallback.
 */
package com.tencent.spotmobwin.http;

import org.apache.http.HttpResponse;

public interface ResponseListener
{
  /**
   * Each value is the hexadecimal number in its name written in decimal, e.g. 0x7F001 = 520193.
   */
  public static final int RESULT_CODE_7F001 = 520193;
  public static final int RESULT_CODE_7F002 = 520194;
  public static final int RESULT_CODE_7F003 = 520195;
  public static final int RESULT_CODE_7F004 = 520196;
  public static final int RESULT_CODE_7F010 = 520208;
  public static final int RESULT_CODE_7F020 = 520224;
  public static final int RESULT_CODE_7F030 = 520240;

  public void handleResponse(int code, ResponseCallback callback);

  public void handleResponse(HttpResponse response, ResponseCallback callback);
}
