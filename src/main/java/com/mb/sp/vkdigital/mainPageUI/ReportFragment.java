/*
 * Shows four report cards. A tap switches MainActivity to its customer view and adds the matching
 * report screen into the main_activity_customer_fragment container. The expiry, daily and monthly
 * cards first store a "type" preference. The COMP card adds CompListFragment without touching that
 * preference, so "type" keeps whatever value was last saved.
 */
package com.mb.sp.vkdigital.mainPageUI;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.soldaza.data.SoldaZaDatabase;
import app.customer.view.CompListFragment;
import app.customer.view.ExpiryReportFragment;

import androidx.fragment.app.FragmentTransaction;

import com.mb.sp.vkdigital.MainActivity;
import com.mb.sp.vkdigital.R;

import java.util.Objects;

public class ReportFragment extends Fragment {
    public ReportFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =inflater.inflate(R.layout.fragment_report_new_ui,container,false);
         CardView comp,expiry,daily,monthly;
        comp=view.findViewById(R.id.COMP);
         expiry=view.findViewById(R.id.expiry);
         daily=view.findViewById(R.id.daily);
         monthly=view.findViewById(R.id.monthly);

        comp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.showCustomerView();
                // requireNonNull throws if the fragment is no longer attached to an activity. In
                // that case the click fails after showCustomerView has already run but before any
                // transaction starts.
                FragmentTransaction ft = (Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                CompListFragment cf = new CompListFragment();
                // This uses add rather than replace and records no back-stack entry, so each tap
                // puts another fragment on top of whatever the container already holds.
                ft.add(R.id.main_activity_customer_fragment, cf, "comp_list");
                ft.commit();

            }
        });
        expiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is written before the fragment is created and committed, so it is
                // already stored when the new screen starts.
                SoldaZaDatabase.savePreference(getActivity(),"type","expiry");
                MainActivity.showCustomerView();
                FragmentTransaction ft = (Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                ExpiryReportFragment cf = new ExpiryReportFragment();
                // The expiry, daily and monthly screens are all added under the tag "Reports", so
                // the tag alone does not tell which report is showing.
                ft.add(R.id.main_activity_customer_fragment, cf, "Reports");
                ft.commit();

            }
        });
        daily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flow matches the expiry card but uses app.customer.view.ReportFragment. That
                // class shares its simple name with this one, which is why it is fully qualified
                // here.
                SoldaZaDatabase.savePreference(getActivity(),"type","daily");
                MainActivity.showCustomerView();
                FragmentTransaction ft = (Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                app.customer.view.ReportFragment cf = new app.customer.view.ReportFragment();
                ft.add(R.id.main_activity_customer_fragment, cf, "Reports");
                ft.commit();

            }
        });
        // Daily and monthly share app.customer.view.ReportFragment and differ only in "type". The value here
        // is "Monthly" with a capital M, so any code reading it must match that case.
        monthly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SoldaZaDatabase.savePreference(getActivity(),"type","Monthly");
                MainActivity.showCustomerView();
                FragmentTransaction ft = (Objects.requireNonNull(getActivity())).getSupportFragmentManager().beginTransaction();
                app.customer.view.ReportFragment cf = new app.customer.view.ReportFragment();
                ft.add(R.id.main_activity_customer_fragment, cf, "Reports");
                ft.commit();

            }
        });
        return view;
    }
}
