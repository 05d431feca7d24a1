package com.eltedor.mobile;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Does the React Native host's part under Robolectric: the app's context with a started Activity
 * in front, the JS-side event emitter, and the package's modules found by name.
 */
final class Host {
  final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
  private final Map<String, NativeModule> modules = new HashMap<>();

  Host(RCTDeviceEventEmitter emitter) {
    context.setCurrentActivity(activity);
    context.registerJSModule(RCTDeviceEventEmitter.class, emitter);
    for (NativeModule module : new NativeModulesPackage().createNativeModules(context)) {
      modules.put(module.getName(), module);
    }
  }

  @SuppressWarnings("unchecked")
  <T extends NativeModule> T module(String name) {
    return (T) modules.get(name);
  }

  /** Calls a bridge method as JS does and waits for its promise. */
  static Object call(Consumer<Promise> method) throws InterruptedException {
    Promise promise = new Promise();
    method.accept(promise);
    return promise.await();
  }
}
