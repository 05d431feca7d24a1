/*
 * Lets JavaScript change the current activity's requested orientation and hide or show the system
 * bars for the player screen. Each bridge method takes the current activity, does nothing when
 * there is none, and posts the change to that activity's UI thread, where window and orientation
 * changes have to run. unlock pairs a portrait lock with restoring the bars.
 */
package com.eltedor.mobile;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Controla la orientación de la actividad y las barras del sistema para la pantalla del reproductor.
 */
public class PlayerOrientationModule extends ReactContextBaseJavaModule {
  /**
   * Immersive sticky mode: the layout flags let content draw behind the status and navigation
   * bars, the hide flags remove both bars, and sticky lets a swipe reveal them briefly before they
   * hide again.
   */
  private static final int IMMERSIVE_FLAGS =
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
      View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
      View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
      View.SYSTEM_UI_FLAG_FULLSCREEN |
      View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

  public PlayerOrientationModule(ReactApplicationContext context) {
    super(context);
  }

  @NonNull
  @Override
  public String getName() {
    return "PlayerOrientation";
  }

  @ReactMethod
  public void allowSensor() {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      return;
    }

    activity.runOnUiThread(() -> requestSensorOrientation(activity));
  }

  @ReactMethod
  public void lockPortrait() {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      return;
    }

    activity.runOnUiThread(() -> setPortraitOrientation(activity));
  }

  @ReactMethod
  public void lockLandscape() {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      return;
    }

    activity.runOnUiThread(() -> setLandscapeOrientation(activity));
  }

  @ReactMethod
  public void unlock() {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      return;
    }

    // unlock ends in portrait, not in sensor mode, so after it the screen stops following device
    // rotation until allowSensor or lockLandscape is called.
    activity.runOnUiThread(() -> applyUnlock(activity));
  }

  @ReactMethod
  public void hideSystemBars() {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      return;
    }

    // Passing the activity selects the private overload; without that argument the call would
    // invoke this method again.
    activity.runOnUiThread(() -> hideSystemBars(activity));
  }

  @ReactMethod
  public void showSystemBars() {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      return;
    }

    activity.runOnUiThread(() -> showSystemBars(activity));
  }

  // Vuelve a retrato y muestra las barras del sistema.
  private void applyUnlock(Activity activity) {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    showSystemBars(activity);
  }

  // Habilita el sensor físico del dispositivo en las cuatro orientaciones
  private static void requestSensorOrientation(Activity activity) {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
  }

  // Solicita landscape automático (cualquiera de las dos direcciones)
  private static void setLandscapeOrientation(Activity activity) {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
  }

  // Solicita orientación vertical (Retrato)
  private static void setPortraitOrientation(Activity activity) {
    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  private void hideSystemBars(Activity activity) {
    activity.getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
  }

  private void showSystemBars(Activity activity) {
    // Replaces all flags with only LAYOUT_STABLE, which clears every immersive flag set by
    // hideSystemBars while keeping layout insets stable.
    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
  }
}
