// Stand-in for Firebase's FirebaseApp: the push service (Firebase Cloud Messaging) can't be had
// here. A build with no push config has no app; only a test's or a try's own initializeApp sets
// one up.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
  private static final List<FirebaseApp> APPS = new ArrayList<>();

  private FirebaseApp() {}

  public static synchronized List<FirebaseApp> getApps(Context context) {
    return new ArrayList<>(APPS);
  }

  /**
   * Never null here, unlike Firebase without push config.
   */
  public static synchronized FirebaseApp initializeApp(Context context) {
    if (APPS.isEmpty()) APPS.add(new FirebaseApp());
    return APPS.get(0);
  }
}
