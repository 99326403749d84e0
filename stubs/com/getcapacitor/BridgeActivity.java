// Stand-in for Capacitor's Android bridge: the activity that starts the bridge, creates the
// registered plugins and hands them the web app's calls and the activity's pause and resume.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {

  private final List<Class<? extends Plugin>> registrados = new ArrayList<>();
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();

  public void registerPlugin(Class<? extends Plugin> clase) {
    registrados.add(clase);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The bridge starts: each registered plugin is created once, under its name.
    for (Class<? extends Plugin> clase : registrados) {
      String nombre = clase.getAnnotation(CapacitorPlugin.class).name();
      if (plugins.containsKey(nombre)) continue;
      try {
        Plugin p = clase.getDeclaredConstructor().newInstance();
        // Only the context is set here; Capacitor's bridge also hands each plugin the bridge and
        // calls its load method, which this stub lacks.
        p.context = this;
        plugins.put(nombre, p);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    for (Plugin p : plugins.values()) p.handleOnPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    for (Plugin p : plugins.values()) p.handleOnResume();
  }

  /** The web app's call of a plugin method by name, as Burbuja.activar({activa: true}). */
  public PluginCall callPluginMethod(String pluginName, String methodName, JSObject options)
      throws ReflectiveOperationException {
    Plugin p = plugins.get(pluginName);
    if (p == null) throw new IllegalArgumentException("No plugin " + pluginName);
    Method m = p.getClass().getMethod(methodName, PluginCall.class);
    if (!m.isAnnotationPresent(PluginMethod.class)) {
      throw new IllegalArgumentException("Not a plugin method: " + methodName);
    }
    PluginCall call = new PluginCall(options);
    m.invoke(p, call);
    return call;
  }
}
