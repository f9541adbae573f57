/*
 * Last step of a successful login, run by a delayed Handler post. It opens MainActivity through
 * the login fragment and then finishes the hosting activity so Back doesn't return to the login
 * screen. requireNonNull throws if the fragment has lost its activity before the delay ends.
 */
package app.login;

import android.content.Intent;

import com.mb.sp.vkdigital.MainActivity;

import java.util.Objects;

class MainActivityStarter implements Runnable {
    private final LoginResponseListener responseListener;

    MainActivityStarter(LoginResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public void run() {
        responseListener.clickListener.fragment.startActivity(
                new Intent(responseListener.clickListener.context,
                MainActivity.class), null);
        Objects.requireNonNull(responseListener.clickListener.fragment.getActivity()).finish();
    }
}
