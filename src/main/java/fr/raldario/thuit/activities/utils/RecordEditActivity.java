package fr.raldario.thuit.activities.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import fr.raldario.thuit.record.SampleRecord;

/**
 * Base of the screens that edit a part of a visit's record. The same key carries the record into
 * the screen and back to the caller, with RESULT_OK on back and up, so the caller gets the edits.
 */
public abstract class RecordEditActivity extends ThuitActivity {

    private final String mRecordKey;

    protected SampleRecord mSampleRecord;

    protected RecordEditActivity(String recordKey) {
        mRecordKey = recordKey;
    }

    /**
     * Reads the record; after recreation it comes from onSaveInstanceState, with the edits made here.
     *
     * @return the bundle it was read from
     */
    protected Bundle readRecord(Bundle savedInstanceState) {
        Bundle bundle = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        mSampleRecord = (SampleRecord) bundle.getSerializable(mRecordKey);
        return bundle;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(mRecordKey, mSampleRecord);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnRecord();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        returnRecord();
    }

    private void returnRecord() {
        Intent data = new Intent();
        data.putExtra(mRecordKey, mSampleRecord);
        setResult(RESULT_OK, data);
        finish();
    }
}
