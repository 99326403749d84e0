/*
 * Draws a draggable round bubble holding the app icon in an overlay window added through
 * WindowManager. A touch that barely moves brings the app forward and stops the service. A drag
 * moves the window and, on release, snaps it to the nearer side edge. Stopping the service,
 * locally or through ocultar, removes the window in onDestroy.
 */
package com.pelvitec.vtcconductor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class BurbujaService extends Service {

  /**
   * Volatile so a write from one thread is seen by threads that later read it.
   */
  static volatile boolean activa = false;

  private WindowManager wm;
  private View vista;

  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Repeated starts reuse the existing window. START_NOT_STICKY keeps a killed service from
    // being recreated with a bubble nobody asked for.
    if (vista == null) crear();
    return START_NOT_STICKY;
  }

  private int dp(int v) {
    DisplayMetrics m = getResources().getDisplayMetrics();
    // For example, at density 2.75, 60 dp gives 165 px.
    return Math.round(v * m.density);
  }

  private void crear() {
    wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    final int tam = dp(60);

    FrameLayout caja = new FrameLayout(this);

    GradientDrawable fondo = new GradientDrawable();
    fondo.setShape(GradientDrawable.OVAL);
    fondo.setColor(0xFFFFFFFF);
    fondo.setStroke(dp(3), 0xFF14171C);
    caja.setBackground(fondo);
    caja.setElevation(dp(8));

    // Icono de la app dentro de la burbuja
    ImageView icono = new ImageView(this);
    try {
      icono.setImageDrawable(getPackageManager().getApplicationIcon(getPackageName()));
    } catch (Exception ignored) {}
    int margen = dp(6);
    // The icon takes 60 − 2·6 = 48 dp, centred, so a ring of white fill and the dark stroke stays
    // visible.
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tam - margen * 2, tam - margen * 2, Gravity.CENTER);
    caja.addView(icono, lp);

    int tipo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        : WindowManager.LayoutParams.TYPE_PHONE;

    // NOT_FOCUSABLE leaves key input with the app underneath. LAYOUT_NO_LIMITS lets the window be
    // dragged partly off screen.
    final WindowManager.LayoutParams p = new WindowManager.LayoutParams(
        tam, tam, tipo,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT);
    p.gravity = Gravity.TOP | Gravity.START;
    // Starts 8 dp from the right edge. For example, on a 1080 px width at density 2.75: 1080 − 165
    // − 22 = 893.
    p.x = getResources().getDisplayMetrics().widthPixels - tam - dp(8);
    p.y = dp(160);

    caja.setOnTouchListener(new View.OnTouchListener() {
      int x0, y0;
      float tx, ty;
      boolean movido;
      @Override
      public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
          case MotionEvent.ACTION_DOWN:
            // Stores the window origin and the raw screen finger position, so moves apply deltas
            // that do not depend on the view itself moving.
            x0 = p.x; y0 = p.y; tx = e.getRawX(); ty = e.getRawY(); movido = false;
            return true;
          case MotionEvent.ACTION_MOVE:
            int dx = (int) (e.getRawX() - tx), dy = (int) (e.getRawY() - ty);
            // Once the finger passes 6 dp the gesture counts as a drag for the rest of the
            // gesture. Smaller jitter still counts as a tap.
            if (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6)) movido = true;
            p.x = x0 + dx; p.y = y0 + dy;
            try { wm.updateViewLayout(vista, p); } catch (Exception ignored) {}
            return true;
          case MotionEvent.ACTION_UP:
            if (!movido) {
              abrirApp();
            } else {
              // Pegar al borde izquierdo o derecho
              int ancho = getResources().getDisplayMetrics().widthPixels;
              // Compares the bubble's centre with the screen middle. With width 1080 and tam 165,
              // x = 300 gives centre 382 < 540, so x becomes 11; x = 500 gives 582, so x becomes
              // 1080 − 165 − 11 = 904.
              p.x = (p.x + tam / 2 < ancho / 2) ? dp(4) : ancho - tam - dp(4);
              try { wm.updateViewLayout(vista, p); } catch (Exception ignored) {}
            }
            return true;
        }
        return false;
      }
    });

    // Set before addView because the listener uses vista. If adding fails, it is cleared and the
    // service stops.
    vista = caja;
    try {
      wm.addView(caja, p);
    } catch (Exception e) {
      vista = null;
      stopSelf();
    }
  }

  private void abrirApp() {
    // Null when there is no launchable activity. The service still stops.
    Intent i = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (i != null) {
      // REORDER_TO_FRONT brings the existing activity forward instead of stacking a new one.
      i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      startActivity(i);
    }
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // Guarded because crear may never have run or may have failed.
    if (vista != null && wm != null) {
      try { wm.removeView(vista); } catch (Exception ignored) {}
    }
    vista = null;
    super.onDestroy();
  }

  static void ocultar(Context c) {
    try { c.stopService(new Intent(c, BurbujaService.class)); } catch (Exception ignored) {}
  }
}
