// Stand-in for Capacitor's Android bridge: the base of a native plugin.
package com.getcapacitor;

import android.content.Context;

public class Plugin {

  Context context;

  public Context getContext() {
    return context;
  }

  protected void handleOnPause() {}

  protected void handleOnResume() {}
}
