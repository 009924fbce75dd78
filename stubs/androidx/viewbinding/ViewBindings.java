// Stand-in for androidx.viewbinding.ViewBindings, which no registry serves: only what the
// project's generated bindings call.
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Lookups used by the generated bindings. */
public final class ViewBindings {
  private ViewBindings() {
  }

  /** Finds the direct or nested child of rootView with the given id, or null when there is none. */
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup rootViewGroup = (ViewGroup) rootView;
    for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
      View view = rootViewGroup.getChildAt(i).findViewById(id);
      if (view != null) {
        return (T) view;
      }
    }
    return null;
  }
}
