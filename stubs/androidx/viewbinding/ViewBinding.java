// Stand-in for androidx.viewbinding.ViewBinding, which no registry serves: only what the
// project's generated bindings call.
package androidx.viewbinding;

import android.view.View;

/** A class that holds the views of one layout. */
public interface ViewBinding {
  /** The outermost view of the bound layout. */
  View getRoot();
}
