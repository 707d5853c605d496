/*
 * Dialog click handler whose onClick does nothing, whichever button fired.
 */
package app.ui;

import android.content.DialogInterface;

public final class EmptyClickListener implements DialogInterface.OnClickListener {
	
    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
    
}
