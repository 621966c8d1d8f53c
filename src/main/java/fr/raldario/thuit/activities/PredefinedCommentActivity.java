package fr.raldario.thuit.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.adapter.PredefinedCommentAdapter;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.activities.utils.RecordEditActivity;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;

import java.util.Iterator;
import java.util.List;

/**
 * Les commentaires prédéfinis du catalogue, cochés pour les joindre au dossier.
 */
public class PredefinedCommentActivity extends RecordEditActivity {

    /**
     * The same key carries the record into this activity and back to the caller in the result.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.PredefinedCommentActivity.record";

    public PredefinedCommentActivity() {
        super(EXTRA_RECORD);
    }

    private PredefinedCommentAdapter mAdapter;

    private SelectedListener mSelectedListener = new SelectedListener() {
        @Override
        public void onSelectedItem(Context context, Environment environment, View view, int position) {
            toggle(mAdapter.getItem(position));
            mAdapter.notifyItemChanged(position);
        }

        @Override
        public boolean onLongPressItem(Context context, Environment environment, View view, int position) {
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predefined_comment);

        readRecord(savedInstanceState);

        List<CatalogBeans> comments = findCatalog(CatalogDao.TYPE_COMMENT);

        RecyclerView list = (RecyclerView) findViewById(R.id.predefined_comment_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new PredefinedCommentAdapter(this, mEnvironment, comments, mSampleRecord.getAppointment());
        mAdapter.setSelectedListener(mSelectedListener);
        list.setAdapter(mAdapter);
    }

    /**
     * Retire du dossier la phrase du commentaire, ou l'y ajoute s'il ne l'a pas.
     */
    private void toggle(CatalogBeans comment) {
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        for (Iterator<SentenceBeans> iterator = appointment.getSentenceList().iterator(); iterator.hasNext(); ) {
            if (iterator.next().getCatalogPK().equals(comment.getServerPK())) {
                iterator.remove();
                return;
            }
        }

        SentenceBeans sentence = new SentenceBeans();
        sentence.setCatalogPK(comment.getServerPK());
        sentence.setAppointment(appointment);
        appointment.getSentenceList().add(sentence);
    }

    /**
     * Builds the intent that opens this screen with the given record under EXTRA_RECORD.
     */
    public static Intent newInstance(Context context, SampleRecord sampleRecord) {
        Intent intent = new Intent(context, PredefinedCommentActivity.class);
        intent.putExtra(EXTRA_RECORD, sampleRecord);
        return intent;
    }
}
