package fr.raldario.thuit.activities;

import android.os.Bundle;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;

import java.util.Collection;
import java.util.List;

/**
 * Écran de lecture de codes par la caméra. La sous-classe pose son contenu (qui contient le
 * lecteur {@code scanner_barcode_view}) avant d'appeler {@link #onCreate(Bundle)}, et traite
 * chaque code lu dans {@link #barcodeResult}. La caméra lit tant que l'écran est au premier plan.
 */
public abstract class ScannerActivity extends ThuitActivity implements BarcodeCallback {

    private static final String EXTRA_TYPES = "fr.raldario.thuit.activities.ScannerActivity.types";

    /**
     * Les formats acceptés, par leur nom (ceux de BarcodeFormat, "QR_CODE" par exemple).
     */
    protected Collection<String> mType;

    protected DecoratedBarcodeView mBarcodeView;

    /**
     * Vrai pendant le traitement d'un code lu : les codes lus entre-temps sont ignorés.
     */
    protected boolean reading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mType = getIntent().getStringArrayListExtra(EXTRA_TYPES);

        mBarcodeView = (DecoratedBarcodeView) findViewById(R.id.scanner_barcode_view);
        mBarcodeView.decodeContinuous(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBarcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBarcodeView.pause();
    }

    @Override
    public void possibleResultPoints(List<ResultPoint> resultPoints) {
    }
}
