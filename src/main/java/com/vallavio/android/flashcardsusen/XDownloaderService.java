/*
 * Configures the expansion-file download service from the downloader library by supplying a public
 * key, a salt and the alarm receiver class. The library's base service calls these getters itself;
 * nothing here drives the download.
 */
package com.vallavio.android.flashcardsusen;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class XDownloaderService extends DownloaderService {

  // You must use the public key belonging to your publisher account
  private static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAkN+7wPNOxP9eK2Mw74qxm72wBLqeVGGmoSk4PfyNYNumr"
      + "0IhzHwsuFZ+7EhFKUmPEWE7/wQhNOrCFiyVj76O2a7AlRyW/tdbvAHLxmFSrnvRcpc6nmqQF9ADp6NdAhVTfvWL7hBQg"
      + "TF1+pNBjtoEpa3y2XtvuDlcZOhrgfTTnwYvKvr/I0Bv0C9qL2IH3VvB6apg818hz3/HeEXKWRs2vGFoht8xdVCw3aLSIX"
      + "QZ1L+6vA7VEJYw1PpSOOKfM9Rbw/Nr9+PQQrG0HVCiEU6boDpIcyvc4GhtqF9edAoIj5Kx9VFbKC/xPVz87Qo5izpmqQn"
      + "bt4HYJC/P21vlrR+wVQIDAQAB";

  // You should also modify this salt
  private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
  };

  @Override
  public String getPublicKey() {
    return BASE64_PUBLIC_KEY;
  }

  @Override
  public byte[] getSALT() {
    return SALT;
  }

  @Override
  public String getAlarmReceiverClassName() {
    // The fully qualified name of XAlarmReceiver, so alarms scheduled by the library reach the
    // receiver that restarts this service.
    return XAlarmReceiver.class.getName();
  }

}
