/*
 * Dialog button listener whose constructor ignores its argument and whose click does nothing.
 */
package app.customer.view;

import android.content.DialogInterface;

public class CancelDialogListener implements DialogInterface.OnClickListener {
    public CancelDialogListener(Object owner) {
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
