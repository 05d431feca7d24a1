// Stand-in for React Native's Promise: a bridge method settles it once, and the host keeps the
// outcome and may wait for it, since some methods settle it on another thread.
package com.facebook.react.bridge;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Promise {
  private final CountDownLatch settled = new CountDownLatch(1);
  private volatile Object value;
  private volatile String rejection;

  public void resolve(Object value) {
    this.value = value;
    settled.countDown();
  }

  public void reject(String code, String message) {
    rejection = code + ": " + message;
    settled.countDown();
  }

  public void reject(String code, Throwable error) {
    reject(code, String.valueOf(error));
  }

  /** Waits for the outcome: returns the resolved value, or throws with the rejection's code and message. */
  public Object await() throws InterruptedException {
    if (!settled.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("not settled");
    if (rejection != null) throw new IllegalStateException(rejection);
    return value;
  }
}
