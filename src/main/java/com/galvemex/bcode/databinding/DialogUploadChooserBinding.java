/*
 * Binds the dialog_upload_chooser layout and exposes its two buttons, one for files and one for a
 * folder, over a LinearLayout root. inflate creates the tree without attaching it, attaches it
 * only on request, and then calls bind. bind resolves both buttons or throws.
 */
package com.galvemex.bcode.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvemex.bcode.R;

public final class DialogUploadChooserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnUploadFiles;

  @NonNull
  public final Button btnUploadFolder;

  private DialogUploadChooserBinding(@NonNull LinearLayout rootView,
      @NonNull Button btnUploadFiles, @NonNull Button btnUploadFolder) {
    this.rootView = rootView;
    this.btnUploadFiles = btnUploadFiles;
    this.btnUploadFolder = btnUploadFolder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUploadChooserBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUploadChooserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand after inflation, so a null parent with attachToParent true throws
    // a NullPointerException.
    View root = inflater.inflate(R.layout.dialog_upload_chooser, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUploadChooserBinding bind(@NonNull View rootView) {
    int id;
    // The resource IDs use underscores, while the fields use camelCase. The files button is
    // checked before the folder button.
    missingId: {
      id = R.id.btn_upload_files;
      Button btnUploadFiles = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadFiles == null) {
        break missingId;
      }

      id = R.id.btn_upload_folder;
      Button btnUploadFolder = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadFolder == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException at this cast.
      return new DialogUploadChooserBinding((LinearLayout) rootView, btnUploadFiles,
          btnUploadFolder);
    }
    // Reached only when a button is missing. id then holds that button's ID, which is resolved to
    // its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
