/*
 * Gives JavaScript a key-value store for the session cookie and other strings, backed by
 * EncryptedSharedPreferences, plus fixed app configuration and version values. prefs() creates the
 * encrypted store on first use, copies any entries from the older plain preferences file into it
 * and then empties that file. Every storage method goes through prefs(). If creating the store
 * failed, reads resolve null and writes resolve false, while removals still resolve true without
 * doing anything. getConstants and getAppConfig both read configMap, so they expose the same
 * values.
 */
package com.eltedor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

public class SessionStorageModule extends ReactContextBaseJavaModule {
  private static final String LEGACY_PREFS_NAME = "eltedor_session";
  private static final String ENCRYPTED_PREFS_NAME = "eltedor_session_secure";

  private final Context context;
  /**
   * volatile together with the synchronized prefs() means the store is built once per instance;
   * after a failure the field stays null and the next call tries again.
   */
  private volatile SharedPreferences encryptedPrefs;

  public SessionStorageModule(ReactApplicationContext context) {
    super(context);
    this.context = context.getApplicationContext();
  }

  @NonNull
  @Override
  public String getName() {
    return "SessionStorage";
  }

  @Nullable
  @Override
  public Map<String, Object> getConstants() {
    // React Native reads constants when it sets up the module, so JS gets synchronously the same
    // map that getAppConfig returns asynchronously.
    return configMap();
  }

  @ReactMethod
  public void getAppConfig(Promise promise) {
    Map<String, Object> config = configMap();
    Log.i("DonghuaSession", "getAppConfig: " + config.get("apiBaseUrl") + " vc=" + config.get("versionCode"));
    WritableMap map = Arguments.createMap();
    map.putString("apiBaseUrl", (String) config.get("apiBaseUrl"));
    // The cast holds because configMap stores versionCode as an autoboxed Integer.
    map.putInt("versionCode", (Integer) config.get("versionCode"));
    map.putString("versionName", (String) config.get("versionName"));
    promise.resolve(map);
  }

  private Map<String, Object> configMap() {
    HashMap<String, Object> map = new HashMap<>();
    map.put("apiBaseUrl", "https://api.streaming.example");
    map.put("versionCode", 8);
    map.put("versionName", "1.1.5");
    return map;
  }

  @ReactMethod
  public void getVersionInfo(Promise promise) {
    WritableMap map = Arguments.createMap();
    // These values repeat configMap's, so changing one place without the other makes
    // getVersionInfo and getAppConfig disagree.
    map.putInt("versionCode", 8);
    map.putString("versionName", "1.1.5");
    promise.resolve(map);
  }

  @ReactMethod
  public void getString(String key, Promise promise) {
    SharedPreferences prefs = prefs();
    promise.resolve(prefs != null ? prefs.getString(key, null) : null);
  }

  @ReactMethod
  public void setString(String key, String value, Promise promise) {
    SharedPreferences prefs = prefs();
    if (prefs == null) {
      promise.resolve(false);
      return;
    }
    // apply writes asynchronously, so true means the edit was queued, not that it reached disk.
    prefs.edit().putString(key, value).apply();
    promise.resolve(true);
  }

  @ReactMethod
  public void removeString(String key, Promise promise) {
    SharedPreferences prefs = prefs();
    if (prefs != null) prefs.edit().remove(key).apply();
    promise.resolve(true);
  }

  @ReactMethod
  public void getCookie(Promise promise) {
    SharedPreferences prefs = prefs();
    promise.resolve(prefs != null ? prefs.getString("session_cookie", null) : null);
  }

  @ReactMethod
  public void setCookie(String value, Promise promise) {
    SharedPreferences prefs = prefs();
    if (prefs == null) {
      promise.resolve(false);
      return;
    }
    prefs.edit().putString("session_cookie", value).apply();
    promise.resolve(true);
  }

  @ReactMethod
  public void clear(Promise promise) {
    SharedPreferences prefs = prefs();
    // Only the session cookie is removed; keys saved through setString survive.
    if (prefs != null) prefs.edit().remove("session_cookie").apply();
    promise.resolve(true);
  }

  private synchronized SharedPreferences prefs() {
    if (encryptedPrefs != null) return encryptedPrefs;
    try {
      MasterKey masterKey =
          new MasterKey.Builder(context)
              .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
              .build();
      encryptedPrefs =
          EncryptedSharedPreferences.create(
              context,
              ENCRYPTED_PREFS_NAME,
              masterKey,
              EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
              EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
      // Migration runs only right after the store is first created in this instance, since later
      // calls return early above.
      migrateLegacyOnce(encryptedPrefs);
    } catch (Exception error) {
      encryptedPrefs = null;
    }
    return encryptedPrefs;
  }

  private void migrateLegacyOnce(@NonNull SharedPreferences target) {
    SharedPreferences legacy = context.getSharedPreferences(LEGACY_PREFS_NAME, Context.MODE_PRIVATE);
    // The map is copied before iterating. Values of other types, such as string sets or floats,
    // are not carried over, but the clear below still wipes them.
    Map<String, ?> existing = new HashMap<>(legacy.getAll());
    if (existing.isEmpty()) return;
    SharedPreferences.Editor editor = target.edit();
    for (Map.Entry<String, ?> entry : existing.entrySet()) {
      Object value = entry.getValue();
      if (value instanceof String) editor.putString(entry.getKey(), (String) value);
      else if (value instanceof Boolean) editor.putBoolean(entry.getKey(), (Boolean) value);
      else if (value instanceof Integer) editor.putInt(entry.getKey(), (Integer) value);
      else if (value instanceof Long) editor.putLong(entry.getKey(), (Long) value);
    }
    // Legacy data is cleared only after commit reports success, so a failed write leaves the old
    // file for the next attempt; once it is cleared, the early return above makes later calls do
    // nothing.
    if (editor.commit()) legacy.edit().clear().apply();
  }
}
