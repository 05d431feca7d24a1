package com.eltedor.mobile;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerOrientationModuleTest {
  private final Host host = new Host((name, data) -> {});
  private final PlayerOrientationModule orientation = host.module("PlayerOrientation");

  private int requested() {
    return host.activity.getRequestedOrientation();
  }

  private int systemUi() {
    return host.activity.getWindow().getDecorView().getSystemUiVisibility();
  }

  @Test
  public void orientationCallsSetTheRequestedOrientation() {
    orientation.allowSensor();
    assertEquals(SCREEN_ORIENTATION_FULL_SENSOR, requested());
    orientation.lockLandscape();
    assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, requested());
    orientation.lockPortrait();
    assertEquals(SCREEN_ORIENTATION_PORTRAIT, requested());

    orientation.lockLandscape();
    orientation.hideSystemBars();
    orientation.unlock();
    assertEquals(SCREEN_ORIENTATION_PORTRAIT, requested());
    assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, systemUi());
  }

  @Test
  public void systemBarsHideInStickyImmersiveModeAndShowAgain() {
    orientation.hideSystemBars();
    assertEquals(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY,
        systemUi());

    orientation.showSystemBars();
    assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE, systemUi());
  }

  @Test
  public void withNoCurrentActivityTheCallsDoNothing() {
    int orientationBefore = requested();
    int systemUiBefore = systemUi();
    host.context.setCurrentActivity(null);

    orientation.allowSensor();
    orientation.lockPortrait();
    orientation.lockLandscape();
    orientation.unlock();
    orientation.hideSystemBars();
    orientation.showSystemBars();
    assertEquals(orientationBefore, requested());
    assertEquals(systemUiBefore, systemUi());
  }
}
