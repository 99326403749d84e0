// Stand-in for Capacitor's Android bridge: one call from the web app, with its options.
package com.getcapacitor;

public class PluginCall {

  private final JSObject data;
  private JSObject resultado;

  PluginCall(JSObject data) {
    this.data = data;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object v = data.opt(name);
    return v instanceof Boolean ? (Boolean) v : defaultValue;
  }

  public void resolve() {
    resolve(new JSObject());
  }

  /**
   * This only stores the data for getResultado; in Capacitor, resolve sends the data back to the
   * web app.
   */
  public void resolve(JSObject data) {
    resultado = data;
  }

  /** What the call was resolved with, or null while it is not resolved. */
  public JSObject getResultado() {
    return resultado;
  }
}
