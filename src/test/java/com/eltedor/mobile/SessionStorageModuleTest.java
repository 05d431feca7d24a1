package com.eltedor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionStorageModuleTest {
  private final Host host = new Host((name, data) -> {});
  private final SessionStorageModule session = host.module("SessionStorage");

  @Test
  public void constantsGetAppConfigAndGetVersionInfoAgree() throws Exception {
    Map<String, Object> constants = session.getConstants();
    assertEquals(constants, Host.call(session::getAppConfig));

    Map<?, ?> version = (Map<?, ?>) Host.call(session::getVersionInfo);
    assertEquals(constants.get("versionCode"), version.get("versionCode"));
    assertEquals(constants.get("versionName"), version.get("versionName"));
  }

  @Test
  public void stringsAndCookieAreKeptEncryptedAndClearRemovesOnlyTheCookie() throws Exception {
    assertEquals(true, Host.call(promise -> session.setString("profile_id", "user-42", promise)));
    assertEquals(true, Host.call(promise -> session.setCookie("eltedor_session=abc", promise)));
    String atRest = host.context.getSharedPreferences("eltedor_session_secure", Context.MODE_PRIVATE).getAll().toString();
    assertFalse(atRest, atRest.contains("profile_id") || atRest.contains("user-42") || atRest.contains("eltedor_session"));

    SessionStorageModule restarted = new Host((name, data) -> {}).module("SessionStorage");
    assertEquals("user-42", Host.call(promise -> restarted.getString("profile_id", promise)));
    assertEquals("eltedor_session=abc", Host.call(restarted::getCookie));

    Host.call(restarted::clear);
    assertNull(Host.call(restarted::getCookie));
    assertEquals("user-42", Host.call(promise -> restarted.getString("profile_id", promise)));
    Host.call(promise -> restarted.removeString("profile_id", promise));
    assertNull(Host.call(promise -> restarted.getString("profile_id", promise)));
  }

  @Test
  public void legacyPlaintextPrefsMoveIntoTheEncryptedStoreOnFirstOpen() throws Exception {
    SharedPreferences legacy = host.context.getSharedPreferences("eltedor_session", Context.MODE_PRIVATE);
    legacy.edit().putString("session_cookie", "eltedor_session=old").putBoolean("vip", true).commit();

    assertEquals("eltedor_session=old", Host.call(session::getCookie));
    assertTrue(legacy.getAll().isEmpty());
  }
}
