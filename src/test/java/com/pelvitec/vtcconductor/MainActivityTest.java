/*
 * Robolectric tests that MainActivity registers the Burbuja plugin and that the plugin and the
 * activity start or stop BurbujaService depending on the overlay permission and on the activation
 * flag. Each test calls plugin methods through the stub bridge and reads the intents that the
 * shadow application records. The setup resets the shared static state and empties the recorded
 * queues, so each test sees only its own starts and stops.
 */
package com.pelvitec.vtcconductor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private ActivityController<MainActivity> app;
  private ShadowApplication sistema;

  @Before
  public void arrancar() {
    // The flag is static, so it would otherwise carry over from earlier tests in the same JVM.
    BurbujaService.activa = false;
    app = Robolectric.buildActivity(MainActivity.class).setup();
    sistema = shadowOf(app.get().getApplication());
    // Setting up the activity may already start or stop the service; clearing both queues keeps
    // those requests out of the tests.
    sistema.clearStartedServices();
    while (sistema.getNextStoppedService() != null) {}
  }

  private JSObject llamar(String metodo, JSObject opciones) throws Exception {
    // This returns what the plugin resolved the call with, or null if it never resolved; the tests
    // use assertNotNull to check that it did.
    return app.get().callPluginMethod("Burbuja", metodo, opciones).getResultado();
  }

  private static boolean esBurbuja(Intent i) {
    // A null intent, or an intent for any other component, gives false, so the assertFalse checks
    // also pass when nothing was started.
    return i != null && i.getComponent().getClassName().equals(BurbujaService.class.getName());
  }

  @Test
  public void arrancaConElPluginBurbuja() throws Exception {
    // This only shows that the plugin is registered under the name Burbuja and answers.
    assertTrue(llamar("tienePermiso", new JSObject()).has("permitido"));
  }

  @Test
  public void tienePermisoDiceSiPuedeDibujarEncima() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    assertTrue(llamar("tienePermiso", new JSObject()).getBoolean("permitido"));
    ShadowSettings.setCanDrawOverlays(false);
    assertFalse(llamar("tienePermiso", new JSObject()).getBoolean("permitido"));
  }

  @Test
  public void pedirPermisoAbreAjustesSoloSinPermiso() throws Exception {
    ShadowSettings.setCanDrawOverlays(false);
    assertNotNull(llamar("pedirPermiso", new JSObject()));
    Intent i = sistema.getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, i.getAction());
    // The settings screen opens on this app's own package.
    assertEquals("package:com.pelvitec.vtcconductor", i.getDataString());
    assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    ShadowSettings.setCanDrawOverlays(true);
    assertNotNull(llamar("pedirPermiso", new JSObject()));
    // With permission granted, the call still resolves but opens no settings screen.
    assertNull(sistema.getNextStartedActivity());
  }

  @Test
  public void activarYSalirPideLaBurbujaSoloConPermiso() throws Exception {
    llamar("activar", new JSObject().put("activa", true));
    app.pause();
    // Turning the bubble on is not enough: without permission, pausing starts no service.
    assertFalse(esBurbuja(sistema.getNextStartedService()));
    ShadowSettings.setCanDrawOverlays(true);
    // After permission is granted, the activity must resume and pause again before the service is
    // requested.
    app.resume().pause();
    assertTrue(esBurbuja(sistema.getNextStartedService()));
  }

  @Test
  public void activarSinValorApagaLaBurbuja() throws Exception {
    ShadowSettings.setCanDrawOverlays(true);
    llamar("activar", new JSObject().put("activa", true));
    // Options without the activa key turn the bubble off: the service is stopped at once and a
    // later pause starts nothing.
    assertNotNull(llamar("activar", new JSObject()));
    assertTrue(esBurbuja(sistema.getNextStoppedService()));
    app.pause();
    assertFalse(esBurbuja(sistema.getNextStartedService()));
  }

  @Test
  public void volverALaAppQuitaLaBurbuja() {
    // Activation is never turned on in this test, yet resuming still sends two stop requests.
    app.pause().resume();
    // Both the plugin and the activity remove it.
    assertTrue(esBurbuja(sistema.getNextStoppedService()));
    assertTrue(esBurbuja(sistema.getNextStoppedService()));
  }
}
