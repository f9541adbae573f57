/*
 * Handles a tap on one set-top box tile: it stores that box's ID and the flag "M" in preferences,
 * then adds ModifyPacksFragment over the current screen with the fragment's customerJson.
 */
package app.customer.view;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import app.soldaza.data.SoldaZaDatabase;

import com.mb.sp.vkdigital.R;

import java.util.Objects;

public class StbItemClickListener implements View.OnClickListener {
    public final StbDetailsFragment.StbAdapter adapter;
    /**
     * Position fixed at bind time; onClick reads the adapter's list at that index, which throws if
     * the list has since shrunk.
     */
    public final int position;

    public StbItemClickListener(StbDetailsFragment.StbAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        SoldaZaDatabase.savePreference(adapter.fragment.getContext(),
                "stbId", adapter.stbList.get(position).stbId);
        SoldaZaDatabase.savePreference(adapter.fragment.getContext(),
                "flag", "M");
        FragmentTransaction transaction = Objects.requireNonNull(adapter.fragment.getActivity()).getSupportFragmentManager().beginTransaction();
        // add rather than replace keeps the detail fragment beneath the new one, and no back-stack
        // entry is recorded.
        transaction.add(R.id.main_activity_customer_fragment,
                new ModifyPacksFragment(adapter.fragment.customerJson), "ModifyPacksPage");
        transaction.commit();
    }
}
