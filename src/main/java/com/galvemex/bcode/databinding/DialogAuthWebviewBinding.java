/*
 * Binds the dialog_auth_webview layout, exposing its progress bar and web view as typed fields
 * over a LinearLayout root. Both inflate overloads inflate the layout without attaching it and
 * then call bind. bind returns an instance only when both children are present.
 */
package com.galvemex.bcode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvemex.bcode.R;

public final class DialogAuthWebviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar authProgressBar;

  @NonNull
  public final WebView authWebView;

  private DialogAuthWebviewBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar authProgressBar, @NonNull WebView authWebView) {
    this.rootView = rootView;
    this.authProgressBar = authProgressBar;
    this.authWebView = authWebView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAuthWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAuthWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so root stays the dialog's LinearLayout and can
    // be passed straight to bind.
    View root = inflater.inflate(R.layout.dialog_auth_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAuthWebviewBinding bind(@NonNull View rootView) {
    int id;
    // The progress bar is checked before the web view. If both are missing, only the progress
    // bar's ID is reported.
    missingId: {
      id = R.id.authProgressBar;
      ProgressBar authProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (authProgressBar == null) {
        break missingId;
      }

      id = R.id.authWebView;
      WebView authWebView = ViewBindings.findChildViewById(rootView, id);
      if (authWebView == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails here with ClassCastException, even after both
      // children were found.
      return new DialogAuthWebviewBinding((LinearLayout) rootView, authProgressBar, authWebView);
    }
    // This point is reached only through a break, so id always holds the ID that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
