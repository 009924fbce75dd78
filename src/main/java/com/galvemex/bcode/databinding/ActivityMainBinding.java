/*
 * Builds a typed view holder for the activity_main layout, giving direct access to two progress
 * bars, the splash image, the web view and the popup container. Both inflate overloads end in
 * bind, and bind can also wrap a view that was already inflated from this layout. bind looks up
 * each required child once and throws on the first one it cannot find, so every instance it
 * returns holds five non-null views.
 */
package com.galvemex.bcode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvemex.bcode.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView splashScreenImage;

  @NonNull
  public final ProgressBar uploadProgressBar;

  @NonNull
  public final WebView webView;

  @NonNull
  public final FrameLayout webViewPopupContainer;

  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull ProgressBar progressBar,
      @NonNull ImageView splashScreenImage, @NonNull ProgressBar uploadProgressBar,
      @NonNull WebView webView, @NonNull FrameLayout webViewPopupContainer) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.splashScreenImage = splashScreenImage;
    this.uploadProgressBar = uploadProgressBar;
    this.webView = webView;
    this.webViewPopupContainer = webViewPopupContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root gets no parent layout params and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false always returns the layout root itself, not the parent. Passing parent
    // still lets the inflater build the root's layout params for that parent type.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // If attachToParent is true and parent is null, this call throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Each step stores its ID in id before searching. A break from this block therefore leaves id
    // set to the first missing view, checked in field order.
    missingId: {
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.splashScreenImage;
      ImageView splashScreenImage = ViewBindings.findChildViewById(rootView, id);
      if (splashScreenImage == null) {
        break missingId;
      }

      id = R.id.uploadProgressBar;
      ProgressBar uploadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressBar == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webViewPopupContainer;
      FrameLayout webViewPopupContainer = ViewBindings.findChildViewById(rootView, id);
      if (webViewPopupContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root of the bound view is not a RelativeLayout.
      return new ActivityMainBinding((RelativeLayout) rootView, progressBar, splashScreenImage,
          uploadProgressBar, webView, webViewPopupContainer);
    }
    // For example, a root that has progressBar and splashScreenImage but no uploadProgressBar
    // stops at the third check. The message then names that ID's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
