// Stand-in for React Native's NativeModule: the host finds each module by its name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
