/*
 * Dialog button listener whose constructor ignores its argument and whose click does nothing.
 */
package app.customer.view;

import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {
    public DismissDialogListener(Object owner) {
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
