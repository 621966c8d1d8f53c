package fr.raldario.thuit.activities.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.StackTraceUtils;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.record.SampleRecord;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * The lab's catalog entries of a type; an empty list, reported as non-fatal, when the local
     * database fails.
     */
    protected List<CatalogBeans> findCatalog(Long type) {
        try {
            return new CatalogDaoImpl(this).findByType(mEnvironment, type);
        } catch (DaoException e) {
            ((ThuitApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ExceptionBuilder()
                    .setDescription(StackTraceUtils.print(e))
                    .setFatal(false)
                    .build());
            return new ArrayList<>();
        }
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
