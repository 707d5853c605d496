// Stand-in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding is not on Maven
// Central); the balloon library's generated layout bindings implement it.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
