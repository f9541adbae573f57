package com.mb.sp.vkdigital;

import android.content.pm.PackageManager;
import android.os.Bundle;

import app.customer.view.ScanBarcodeFragment;

import b.b.k.l;

public class scanner extends l implements e.a.a.b.a_2.b_2 {

    public e.a.a.b.a_2 scannerView;

    public int requestCode = 0;

    @Override
    public void a(c.b.b.l rawResult) {
        // Writes the result into the static text view of ScanBarcodeFragment, then closes the
        // scanner through the back handling.
        ScanBarcodeFragment.barcodeTextView.setText(rawResult.a);

        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scannerView = new e.a.a.b.a_2(this);

        setContentView(scannerView);
    }

    @Override
    public void onPause() {
        super.onPause();

        scannerView.b();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // The permission is requested on every resume while it is not granted. Scanning is started
        // whatever the answer is.
        if (b.h.e.a_2.a(getApplicationContext(), "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            b.h.d.a_2.a(this, new String[]{"android.permission.CAMERA"}, requestCode);
        }

        scannerView.setResultHandler(this);

        scannerView.a();
    }
}
