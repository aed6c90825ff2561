package com.vallavio.android.flashcardsusen.billing;

/**
 * Represents the result of an in-app billing operation. A result is either a success or a failure.
 */
public class IabResult {
  int mResponse;
  String mMessage;

  /**
   * The stored message always comes from getResponseDesc. A non-blank message only drops the text
   * up to the first colon, and with no colon the whole description is kept.
   */
  public IabResult(int response, String message) {
    mResponse = response;
    if (message == null || message.trim().length() == 0) {
      mMessage = IabHelper.getResponseDesc(response);
    }
    else {
      String s = IabHelper.getResponseDesc(response);
      mMessage = s.substring(s.indexOf(":") + 1, s.length());
    }
  }

  public int getResponse() {
    return mResponse;
  }

  public String getMessage() {
    return mMessage;
  }

  public boolean isSuccess() {
    return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
  }

  public boolean isFailure() {
    return !isSuccess();
  }

  public String toString() {
    return "IabResult: " + getMessage();
  }
}
