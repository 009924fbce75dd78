/*
 * Binds the dialog_errors layout, whose root is a ScrollView, and exposes its close and copy
 * buttons and its error text view. Either inflate overload or a direct bind call yields an
 * instance. bind throws a NullPointerException naming the first required child it cannot find.
 */
package com.galvemex.bcode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvemex.bcode.R;

public final class DialogErrorsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnClose;

  @NonNull
  public final Button btnCopy;

  @NonNull
  public final TextView tvErrors;

  private DialogErrorsBinding(@NonNull ScrollView rootView, @NonNull Button btnClose,
      @NonNull Button btnCopy, @NonNull TextView tvErrors) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnCopy = btnCopy;
    this.tvErrors = tvErrors;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogErrorsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogErrorsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because the inflater never attaches here, root is always the ScrollView from the layout, and
    // attaching it is handled separately below.
    View root = inflater.inflate(R.layout.dialog_errors, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogErrorsBinding bind(@NonNull View rootView) {
    int id;
    // Lookup order is btnClose, btnCopy, tvErrors. That order decides which ID is reported when
    // several are missing.
    missingId: {
      id = R.id.btnClose;
      Button btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      Button btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.tvErrors;
      TextView tvErrors = ViewBindings.findChildViewById(rootView, id);
      if (tvErrors == null) {
        break missingId;
      }

      // The root is cast to ScrollView. Any other root class fails here with ClassCastException.
      return new DialogErrorsBinding((ScrollView) rootView, btnClose, btnCopy, tvErrors);
    }
    // The message joins a fixed prefix with the resource name of the ID left in id when the break
    // happened.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
