package dev.bellefen.palmtop;

import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;

/** Keeps the bridge's web view above the soft keyboard. */
final class KeyboardInsets {

  private KeyboardInsets() {}

  static void install(BridgeActivity activity) {
    // Without a usable WebView the activity shows Capacitor's notice and has no bridge.
    if (activity.getBridge() == null) return;
    ViewCompat.setOnApplyWindowInsetsListener(activity.getBridge().getWebView(), (view, win) -> {
      // The web view's bottom edge sits on the keyboard's top, or the window's bottom without one.
      ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
      // With no keyboard the ime inset is 0, so the margin goes back to 0. A 700 px keyboard gives
      // a 700 margin.
      lp.bottomMargin = win.getInsets(WindowInsetsCompat.Type.ime()).bottom;
      view.setLayoutParams(lp);
      // The insets are handed on unchanged, not consumed.
      return win;
    });
  }
}
