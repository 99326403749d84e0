/*
 * Robolectric tests of the floating bubble that BurbujaService draws over other apps. The setup
 * turns the bubble on through the Burbuja plugin, pauses MainActivity so it asks for the service,
 * then builds the service from that same intent. The helpers find the single overlay window, read
 * its layout parameters and send touches to its root view. The tests check the bubble's size and
 * start position, that a drag moves it and snaps it to an edge, and that a tap opens the app and
 * stops the service.
 */
package com.pelvitec.vtcconductor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.stream.Collectors;

// xxhdpi: density 3, screen 960 px wide; the bubble is 180 px.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xxhdpi")
public class BurbujaServiceTest {

  private Application contexto;
  private Drawable icono;
  private ServiceController<BurbujaService> servicio;

  @Before
  public void salirDeLaApp() throws Exception {
    contexto = RuntimeEnvironment.getApplication();
    // Android's package manager knows the app's own icon.
    PackageManager pm = contexto.getPackageManager();
    // The icon is loaded once and kept so that the assertSame check in the first test can compare
    // it by identity.
    icono = contexto.getApplicationInfo().loadIcon(pm);
    shadowOf(pm).setApplicationIcon(contexto.getPackageName(), icono);
    // Without overlay permission, pausing the activity requests no service, as MainActivityTest
    // shows, so the setup would have no intent to build from.
    ShadowSettings.setCanDrawOverlays(true);

    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    app.get().callPluginMethod("Burbuja", "activar", new JSObject().put("activa", true));
    app.pause();
    // Pausing with the bubble turned on queues the start request; its intent is taken here so that
    // the service runs with what the activity actually sent.
    Intent pedido = shadowOf(contexto).getNextStartedService();
    // The start command has flags 0 and start id 1; the first test sends a second command with id
    // 2.
    servicio = Robolectric.buildService(BurbujaService.class, pedido).create().startCommand(0, 1);
  }

  // The windows over other apps, without the activity's own.
  private List<View> vistas() {
    // The shadow window manager lists every view that was added, including the activity's own
    // window; the filter on the window type keeps only the overlays.
    return ((ShadowWindowManagerImpl) Shadow.extract(contexto.getSystemService(WindowManager.class)))
        .getViews().stream()
        .filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
            == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
        .collect(Collectors.toList());
  }

  private View burbuja() {
    // Exactly one overlay must be present: this fails if the bubble is missing or was added twice.
    assertEquals(1, vistas().size());
    return vistas().get(0);
  }

  private WindowManager.LayoutParams sitio() {
    return (WindowManager.LayoutParams) burbuja().getLayoutParams();
  }

  private void tocar(int accion, float x, float y) {
    long t = SystemClock.uptimeMillis();
    // Each event gets a fresh timestamp and meta state 0 and goes to the bubble's root view, so
    // the service's touch handling sees a normal gesture.
    burbuja().dispatchTouchEvent(MotionEvent.obtain(t, t, accion, x, y, 0));
  }

  @Test
  public void alSalirApareceUnaBurbujaAlBordeDerecho() {
    WindowManager.LayoutParams p = sitio();
    assertEquals(180, p.width);
    assertEquals(180, p.height);
    // The bubble starts at x 756: the 960 px screen width, minus the 180 px bubble, minus a 24 px
    // margin.
    assertEquals(960 - 180 - 24, p.x);
    assertEquals(480, p.y);
    assertSame(icono, ((ImageView) ((ViewGroup) burbuja()).getChildAt(0)).getDrawable());

    // A second start command must not add another window.
    servicio.startCommand(0, 2);
    assertEquals(1, vistas().size());
  }

  @Test
  public void arrastrarLaSigueYLaPegaAlBordeIzquierdo() {
    tocar(MotionEvent.ACTION_DOWN, 800, 500);
    tocar(MotionEvent.ACTION_MOVE, 300, 540);
    // The drag moves the bubble by the finger's movement: x goes 756 + (300 − 800) = 256 and y
    // goes 480 + (540 − 500) = 520.
    assertEquals(756 - 500, sitio().x);
    assertEquals(480 + 40, sitio().y);
    tocar(MotionEvent.ACTION_UP, 300, 540);
    // On release it snaps to the left edge with a 12 px margin while y stays at 520.
    assertEquals(12, sitio().x);
    assertEquals(520, sitio().y);
  }

  @Test
  public void arrastrarPocoLaPegaAlBordeDerecho() {
    tocar(MotionEvent.ACTION_DOWN, 800, 500);
    tocar(MotionEvent.ACTION_MOVE, 770, 500);
    tocar(MotionEvent.ACTION_UP, 770, 500);
    // A 30 px drag still counts as a drag: the bubble snaps back right to 960 − 180 − 12 = 768 and
    // no activity starts.
    assertEquals(960 - 180 - 12, sitio().x);
    assertNull(shadowOf(contexto).getNextStartedActivity());
  }

  @Test
  public void tocarAbreLaAppYQuitaLaBurbuja() {
    tocar(MotionEvent.ACTION_DOWN, 800, 500);
    // A 10 px move in each direction still counts as a tap.
    tocar(MotionEvent.ACTION_MOVE, 810, 510);
    tocar(MotionEvent.ACTION_UP, 810, 510);
    Intent i = shadowOf(contexto).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
    int banderas = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK
        | Intent.FLAG_ACTIVITY_SINGLE_TOP;
    // Masking keeps the check to these three flags, so other flags on the intent may be set.
    assertEquals(banderas, i.getFlags() & banderas);
    assertTrue(shadowOf(servicio.get()).isStoppedBySelf());
    // The shadow only records stopSelf, so the test destroys the service itself to check that the
    // window goes away.
    servicio.destroy();
    assertTrue(vistas().isEmpty());
  }
}
