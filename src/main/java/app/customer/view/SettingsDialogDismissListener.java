package app.customer.view;

import android.app.Dialog;
import android.view.View;

import com.mb.sp.vkdigital.mainPageUI.SettingsFragment;

/**
 * Click listener that dismisses the dialog it was constructed with and does nothing else.
 */
public class SettingsDialogDismissListener implements View.OnClickListener {
    public final Dialog dialog;
    public SettingsDialogDismissListener(SettingsFragment.SettingsDialogHost.SettingsDialogCallback callback, Dialog dialog) {

        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
