// Stand-in for React Native's DeviceEventManagerModule: names the JS-side event emitter.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {}

  /** The JS side's emitter, as the host registers it on the ReactApplicationContext. */
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
