/*
 * Wraps the auth_popup_layout view tree in a holder with typed references to a loading spinner, a
 * web view container and a scrim view. inflate creates the tree and passes it to bind, which
 * resolves all three children or throws. Callers that already hold an inflated root can call bind
 * directly with it.
 */
package com.galvemex.bcode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvemex.bcode.R;

public final class AuthPopupLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar authLoadingSpinner;

  @NonNull
  public final FrameLayout authWebviewContainer;

  @NonNull
  public final View scrimView;

  private AuthPopupLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar authLoadingSpinner, @NonNull FrameLayout authWebviewContainer,
      @NonNull View scrimView) {
    this.rootView = rootView;
    this.authLoadingSpinner = authLoadingSpinner;
    this.authWebviewContainer = authWebviewContainer;
    this.scrimView = scrimView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AuthPopupLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AuthPopupLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is never attached by the inflater, so the bound root is always the layout's own
    // FrameLayout.
    View root = inflater.inflate(R.layout.auth_popup_layout, parent, false);
    if (attachToParent) {
      // Attaching by hand here needs a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AuthPopupLayoutBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run spinner, container, scrim. When more than one child is absent, id names the
    // first of them.
    missingId: {
      id = R.id.auth_loading_spinner;
      ProgressBar authLoadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (authLoadingSpinner == null) {
        break missingId;
      }

      id = R.id.auth_webview_container;
      FrameLayout authWebviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (authWebviewContainer == null) {
        break missingId;
      }

      id = R.id.scrim_view;
      // scrimView is typed as plain View, so a child of any view class with this ID satisfies the
      // check.
      View scrimView = ViewBindings.findChildViewById(rootView, id);
      if (scrimView == null) {
        break missingId;
      }

      // This cast fails with ClassCastException unless the root is a FrameLayout.
      return new AuthPopupLayoutBinding((FrameLayout) rootView, authLoadingSpinner,
          authWebviewContainer, scrimView);
    }
    // The ID is turned into its resource name so that the exception text shows a readable name
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
