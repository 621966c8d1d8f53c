/*
 * Lists the catalogue's scan types and lets the user read one bar code per type into the sample
 * record's appointment. Tapping a row stores that type's server key in mScanType and starts the
 * ZXing scanner with the type label as its prompt. The result comes back in onActivityResult,
 * which swaps any code of that type for the new one. Clearing a row removes that type's codes, and
 * both edits are refused once the appointment is over. mScanType is written to the saved state and
 * read back in onCreate from the bundle that readRecord returns.
 */
package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.ScanAdapter;
import fr.raldario.thuit.activities.utils.RecordEditActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;

import java.util.Iterator;
import java.util.List;

/**
 * Les codes-barres des tubes : un code lu par type de scan du catalogue.
 */
public class ScanActivity extends RecordEditActivity {

    /**
     * Key of the intent extra holding the sample record; it is handed to the superclass, which
     * reads the record from it.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.ScanActivity.record";

    public ScanActivity() {
        super(EXTRA_RECORD);
    }

    /**
     * Key of the saved state holding the type being scanned.
     */
    private static final String EXTRA_TYPE = "fr.raldario.thuit.activities.ScanActivity.type";

    /**
     * Built in onCreate; the listener and onActivityResult use it to find a type by position and
     * to redraw rows.
     */
    private ScanAdapter mAdapter;

    /**
     * Server key of the scan type whose code is being read.
     */
    private String mScanType;

    /**
     * Row callbacks from the adapter; they edit the appointment's bar code list in place.
     */
    private ScanAdapter.ScanSelectedListener mSelectedListener = new ScanAdapter.ScanSelectedListener() {
        @Override
        public void onSelectedItem(Context context, Environment environment, View view, int position) {
            // An appointment that is over keeps its codes, so no scan is started.
            if (mSampleRecord.getAppointment().isOver()) {
                return;
            }
            CatalogBeans type = mAdapter.getItem(position);
            // Stored before the scanner starts, because the result arrives later in
            // onActivityResult without the type.
            mScanType = type.getServerPK();
            new IntentIntegrator(ScanActivity.this).setPrompt(type.getLabel()).initiateScan();
        }

        @Override
        public void onClearItem(Context context, Environment env, View view, int position) {
            if (mSampleRecord.getAppointment().isOver()) {
                return;
            }
            // Removes every code of this type, then redraws only this row.
            removeBarCode(mAdapter.getItem(position).getServerPK());
            mAdapter.notifyItemChanged(position);
        }

        @Override
        public boolean onLongPressItem(Context context, Environment environment, View view, int position) {
            // Returning false leaves long presses unhandled.
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        Bundle bundle = readRecord(savedInstanceState);
        // Null when the bundle holds no type; a scan result is then ignored in onActivityResult.
        mScanType = bundle.getString(EXTRA_TYPE);

        // The scan types to list, one row each.
        List<CatalogBeans> scans = findCatalog(CatalogDao.TYPE_SCAN);

        RecyclerView list = (RecyclerView) findViewById(R.id.scan_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ScanAdapter(this, mEnvironment, scans, mSampleRecord.getAppointment());
        mAdapter.setSelectedListener(mSelectedListener);
        list.setAdapter(mAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending type if the activity is recreated while the scanner is open.
        outState.putString(EXTRA_TYPE, mScanType);
    }

    /**
     * The code read replaces the one the record had for the scanned type.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for a request that is not the scanner's, and
        // getContents is null when the scan was cancelled; neither case changes the record.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null && mScanType != null) {
            AppointmentBeans appointment = mSampleRecord.getAppointment();
            // Removing first makes the new code replace the old one: a type holding code A that is
            // scanned as B ends with only B.
            removeBarCode(mScanType);

            BarCodeBeans barCode = new BarCodeBeans();
            barCode.setTypePK(mScanType);
            barCode.setNumber(result.getContents());
            barCode.setAppointment(appointment);
            appointment.getBarcodeList().add(barCode);

            // The whole list is redrawn because the position of the scanned type is not kept.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Retire du dossier les codes du type donné.
     */
    private void removeBarCode(String type) {
        // Uses an explicit iterator because removing from the list inside a for-each loop would
        // throw ConcurrentModificationException. Every match is removed, not just the first.
        for (Iterator<BarCodeBeans> iterator = mSampleRecord.getAppointment().getBarcodeList().iterator(); iterator.hasNext(); ) {
            if (iterator.next().getTypePK().equals(type)) {
                iterator.remove();
            }
        }
    }

    /**
     * Builds the intent that opens this screen on the given record, stored under EXTRA_RECORD.
     */
    public static Intent newInstance(Context context, SampleRecord sampleRecord) {
        Intent intent = new Intent(context, ScanActivity.class);
        intent.putExtra(EXTRA_RECORD, sampleRecord);
        return intent;
    }
}
