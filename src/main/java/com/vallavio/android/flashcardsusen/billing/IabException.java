package com.vallavio.android.flashcardsusen.billing;

/**
 * Thrown by IabHelper's blocking calls; it carries the failed IabResult.
 */
public class IabException extends Exception {
  IabResult mResult;

  public IabException(IabResult r) {
    super(r.getMessage());
    mResult = r;
  }

  public IabException(int response, String message) {
    this(new IabResult(response, message));
  }

  public IabResult getResult() {
    return mResult;
  }
}
