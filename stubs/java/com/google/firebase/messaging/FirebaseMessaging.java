// Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which can't be had here: it hands out
// a token of its own making while a FirebaseApp is set up, and forgets it on deleteToken.
package com.google.firebase.messaging;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseMessaging {
  private static FirebaseMessaging instance;
  private String token;

  private FirebaseMessaging() {}

  public static synchronized FirebaseMessaging getInstance() {
    if (FirebaseApp.getApps(null).isEmpty()) {
      throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
    }
    if (instance == null) instance = new FirebaseMessaging();
    return instance;
  }

  /** Auto-init makes a token at app start; the stand-in makes one only when asked. */
  public void setAutoInitEnabled(boolean enabled) {}

  public synchronized Task<String> getToken() {
    if (token == null) {
      byte[] b = new byte[32];
      new SecureRandom().nextBytes(b);
      token = Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
    return Task.done(token);
  }

  public synchronized Task<Void> deleteToken() {
    token = null;
    return Task.done(null);
  }
}
