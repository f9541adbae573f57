/*
 * Shows the payment-due screen, greeting the operator and stating the amount due, both read from
 * stored preferences when the view is built. The amount gets a rupee sign and a trailing ".00", so
 * a stored value of 450 reads as ₹450.00.
 */
package app.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.soldaza.data.SoldaZaDatabase;

import com.mb.sp.vkdigital.R;

import java.util.Objects;

public class InactivePaymentFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_inactive_payment, container, false);

        TextView paymentMsg=rootView.findViewById(R.id.paymentMessage);
        // requireNonNull throws if the fragment is not attached to an activity; the second
        // getActivity() call relies on that check having passed.
        paymentMsg.setText("Hello,"+ SoldaZaDatabase.getPreference(Objects.requireNonNull(getActivity()).getApplicationContext(),"operatorName")+"\n" +
                " Your subscription fee of ₹"+SoldaZaDatabase.getPreference(getActivity().getApplicationContext(),"remainingBalance")+".00 is due. Please pay at the earliest to activate your account.");
        return rootView;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
