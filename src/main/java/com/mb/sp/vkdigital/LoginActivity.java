/*
 * Chooses the first screen of the login flow and decides what the back key does there. A fragment
 * is shown only when one is online, or when offline with a stored username. Online, onCreate
 * always shows LoginFragment. Offline, it reads stored preferences: an empty username closes the
 * activity with a toast, and a stored company status of "Inactive" shows InactivePaymentFragment
 * instead of LoginFragment. Every screen change goes through replaceFragment into the one login
 * container.
 */
package com.mb.sp.vkdigital;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.soldaza.data.SoldaZaDatabase;
import app.login.InactivePaymentFragment;
import app.login.LoginFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

public class LoginActivity extends AppCompatActivity {

    /**
     * Swaps whatever sits in login_activity_fragment for the given fragment, with no tag and no
     * back-stack entry, so the system never pops these swaps on back; onBackPressed decides what
     * back does instead.
     */
    public final void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.login_activity_fragment, fragment, null);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("RegistrationFragment");

        // The exit prompt appears when no fragment is tagged "RegistrationFragment", or when that
        // fragment is detached or hidden. Otherwise, back swaps in a fresh LoginFragment instead of
        // leaving.
        if (fragment == null || fragment.isDetached() || fragment.isHidden()) {
            new AlertDialog.Builder(this)
                    .setMessage("Do you want to exit ? ")

                    .setCancelable(false)

                    .setPositiveButton("Okay", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }

                    })

                    .setNegativeButton("No", null)

                    .show();
        } else
            replaceFragment(new LoginFragment());
    }

    /**
     * Returns false in three cases: the connectivity service is unavailable, there is no active
     * network, or the active network is not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;

        /*
                Check if the device is connected to the Internet or not
             */
        if (connectivityManager != null)
            networkInfo = connectivityManager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        
        Fragment fragment = null;
        
        if (isNetworkAvailable(getApplicationContext()))
            fragment = new LoginFragment();
        else {
            String username = SoldaZaDatabase.getPreference(getApplicationContext(), "username");

            // With no stored username there is nothing to show offline. The return stops onCreate
            // before replaceFragment, which would otherwise get a null fragment.
            if (username.isEmpty()) {
                Toast.makeText(getApplicationContext(), "Please connect to internet and try again !", Toast.LENGTH_LONG).show();

                finish();
                return;
            } else {
                String companyStatus = SoldaZaDatabase.getPreference(getApplicationContext(), "companyStatus");

                // The comparison ignores case, so "inactive" or "INACTIVE" also selects the
                // payment screen.
                if (companyStatus.equalsIgnoreCase("Inactive"))
                    fragment = new InactivePaymentFragment();
                else
                    fragment = new LoginFragment();
            }
        }

        replaceFragment(fragment);
    }
}
