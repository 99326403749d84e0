/*
 * Capacitor host activity that registers the bubble plugin and stops the bubble service whenever
 * the activity comes back to the foreground.
 */
package com.pelvitec.vtcconductor;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Registrar plugins ANTES de que arranque el bridge
    registerPlugin(BurbujaPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    BurbujaService.ocultar(this);
  }
}
