/*
 * Reads and writes single values in a named SharedPreferences file, or in the default file when
 * the name is null or empty. Values are dispatched on their runtime type: String, Long, Integer
 * and Boolean. One editor is created per instance and reused for every put.
 */
package com.miraren.kdovp.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miraren.vvpoll.VVPollApp;

public class SharedPrefs {
  private Context context;
  private SharedPreferences settings;
  private SharedPreferences.Editor editor;

  public SharedPrefs() {
    this(null);
  }

  public SharedPrefs(String name) {
    this(VVPollApp.getInstance().getApplicationContext(), name, Context.MODE_PRIVATE);
  }

  public SharedPrefs(Context ctx_, String name, int mode) {
    context = ctx_;
    settings = name == null || name.equals("")
        ? PreferenceManager.getDefaultSharedPreferences(context)
        : context.getSharedPreferences(name, mode);
    editor = settings.edit();
  }

  /**
   * Stores nothing for null or any other type, but still calls apply. apply writes asynchronously,
   * so an immediate read from this instance's settings sees the in-memory value.
   */
  public void put(String key, Object value) {
    if (value instanceof String)
      editor.putString(key, (String) value);
    if (value instanceof Long)
      editor.putLong(key, (Long) value);
    else if (value instanceof Integer)
      editor.putInt(key, (Integer) value);
    else if (value instanceof Boolean)
      editor.putBoolean(key, (Boolean) value);
    editor.apply();
  }

  /**
   * The type of default_value decides which getter runs, so get("k", 0) returns an Integer and
   * get("k", 0L) returns a Long. A null or unsupported default returns Boolean false without
   * reading.
   */
  public Object get(String key, Object default_value) {
    if (default_value instanceof String)
      return settings.getString(key, (String) default_value);
    else if (default_value instanceof Long)
      return settings.getLong(key, (Long) default_value);
    else if (default_value instanceof Integer)
      return settings.getInt(key, (Integer) default_value);
    else if (default_value instanceof Boolean)
      return settings.getBoolean(key, (Boolean) default_value);
    else
      return false;
  }
}
