/*
 * Click listener that closes the dialog passed to its constructor whenever the view it is attached
 * to is clicked.
 */
package app.customer.view;

import android.app.Dialog;
import android.view.View;


public class SettingsDialogDismissListener implements View.OnClickListener {
    public final Dialog dialog;
    public SettingsDialogDismissListener(Object callback, Dialog dialog) {

        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
