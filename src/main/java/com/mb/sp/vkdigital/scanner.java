/*
 * Shows a full-screen camera that reads a barcode and hands its text back to the barcode page.
 * Each resume asks for camera permission if it is missing, registers this activity as the result
 * handler and starts the camera; pause stops it. The first decoded result is written into
 * ScanBarcodeFragment's static text view, and the activity then closes through back.
 */
package com.mb.sp.vkdigital;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.customer.view.ScanBarcodeFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class scanner extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    public ZXingScannerView scannerView;

    /**
     * Request code sent with the camera permission request.
     */
    public int requestCode = 0;

    @Override
    public void handleResult(Result rawResult) {
        // Writes into a static view, which must already be set by the barcode page before a result
        // arrives.
        ScanBarcodeFragment.barcodeTextView.setText(rawResult.getText());

        // Closes this activity, returning to the screen that started it.
        onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scannerView = new ZXingScannerView(this);

        setContentView(scannerView);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Releases the camera while the activity is not in front.
        scannerView.stopCamera();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Asks again on every resume while the permission is missing; the camera start below runs
        // right after, without waiting for the answer.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, requestCode);
        }

        scannerView.setResultHandler(this);

        scannerView.startCamera();
    }
}
