package app.customer.view;

import android.app.Dialog;
import android.view.View;

import com.mb.sp.vkdigital.mainPageUI.SettingsFragment;

/**
 * Click listener whose one action is dismissing the dialog passed to its constructor.
 */
public class DialogDismissListener implements View.OnClickListener {
    public final Dialog dialog;

    public DialogDismissListener(SettingsFragment.DialogHost.DialogCallback callback, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
