/*
 * Gives the web layer a Capacitor plugin named "Burbuja" that checks and requests the
 * draw-over-other-apps permission and turns a floating bubble on or off. The on/off choice lives
 * in BurbujaService's static flag. When the activity pauses with that flag set and permission
 * granted, the plugin starts the service that draws the bubble. On resume it stops the service
 * again.
 */
package com.pelvitec.vtcconductor;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Burbuja")
public class BurbujaPlugin extends Plugin {

  private boolean permitido() {
    // Before API 23 the overlay permission is granted at install and canDrawOverlays does not
    // exist, so the check counts as passed.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
        || Settings.canDrawOverlays(getContext());
  }

  @PluginMethod
  public void tienePermiso(PluginCall call) {
    JSObject r = new JSObject();
    r.put("permitido", permitido());
    call.resolve(r);
  }

  @PluginMethod
  public void pedirPermiso(PluginCall call) {
    if (!permitido()) {
      // Opens the system screen for this package's overlay permission. The call resolves at once
      // without waiting for the user, so the web side must ask tienePermiso again afterwards.
      Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
          Uri.parse("package:" + getContext().getPackageName()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(i);
    }
    call.resolve();
  }

  @PluginMethod
  public void activar(PluginCall call) {
    // A missing "activa" means off. Turning it off removes any bubble at once; turning it on shows
    // nothing until the next pause.
    BurbujaService.activa = call.getBoolean("activa", false);
    if (!BurbujaService.activa) BurbujaService.ocultar(getContext());
    call.resolve();
  }

  @Override
  protected void handleOnPause() {
    super.handleOnPause();
    if (BurbujaService.activa && permitido()) {
      try {
        // A failed start is swallowed, so pausing never throws and the bubble simply does not
        // appear.
        getContext().startService(new Intent(getContext(), BurbujaService.class));
      } catch (Exception ignored) {}
    }
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    BurbujaService.ocultar(getContext());
  }
}
