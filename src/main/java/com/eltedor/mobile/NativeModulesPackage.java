package com.eltedor.mobile;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.List;

/**
 * Registers the app's bridge modules with the React Native host, each over the host's context.
 */
public class NativeModulesPackage implements ReactPackage {
  @NonNull
  @Override
  public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
    return Arrays.asList(
        new OfflineDownloadsModule(reactContext),
        new PlayerOrientationModule(reactContext),
        new SessionStorageModule(reactContext));
  }
}
