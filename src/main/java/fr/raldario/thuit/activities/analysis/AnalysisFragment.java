package fr.raldario.thuit.activities.analysis;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.adapter.BioAnalysisAdapter;
import fr.raldario.thuit.activities.utils.ThuitFragment;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.util.Iterator;

/**
 * Un onglet de {@link AnalysisPagerActivity} : une liste d'examens que l'on coche pour les ajouter
 * au dossier, ou décoche pour les en retirer.
 */
public abstract class AnalysisFragment extends ThuitFragment implements BioAnalysisAdapter.BioAnalysisSelectedListener {

    /**
     * Key of the fragment arguments holding the sample record.
     */
    public static final String EXTRA_RECORD = "fr.raldario.thuit.activities.analysis.AnalysisFragment.record";

    /**
     * The sample record, shared by every tab of the activity.
     */
    protected SampleRecord mSampleRecord;

    /**
     * The adapter of the list, built on the first call.
     */
    public abstract BioAnalysisAdapter<?> getAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSampleRecord = (SampleRecord) getArguments().getSerializable(EXTRA_RECORD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_analysis, container, false);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.analysis_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        BioAnalysisAdapter<?> adapter = getAdapter();
        adapter.setSelectedListener(this);
        list.setAdapter(adapter);
        list.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Another tab may have changed the record's analyses since this list was drawn.
        if (isVisibleToUser && getView() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Adds the analysis of the row to the record, or removes it when the record already has it.
     * An appointment that is over keeps its analyses.
     */
    @Override
    public void onSelectedItem(Context context, Environment environment, View view, int position) {
        AppointmentBeans appointment = mSampleRecord.getAppointment();
        if (appointment.isOver()) {
            return;
        }

        BiologyAnalysisBeans biology = getAdapter().getItem(position);
        boolean removed = false;
        for (Iterator<AnalysisBeans> iterator = appointment.getAnalysisList().iterator(); iterator.hasNext(); ) {
            AnalysisBeans analysis = iterator.next();
            if (biology.equals(analysis.getAnalysis())) {
                iterator.remove();
                analysis.getAnalysis().setUseCount(analysis.getAnalysis().getUseCount() - 1);
                removed = true;
                break;
            }
        }

        if (!removed) {
            AnalysisBeans analysis = new AnalysisBeans();
            analysis.setAnalysis(biology);
            analysis.setAnalysisPK(biology.getServerPK());
            analysis.setAppointment(appointment);
            analysis.setOrder(appointment.getAnalysisList().size());
            appointment.getAnalysisList().add(analysis);
            // Counted for the most frequent tab; the count is saved with the record.
            biology.setUseCount(biology.getUseCount() + 1);
        } else {
            int order = 0;
            for (AnalysisBeans remaining : appointment.getAnalysisList()) {
                remaining.setOrder(order++);
            }
        }

        getAdapter().notifyDataSetChanged();
        ((AnalysisPagerActivity) getActivity()).setSampleRecord(mSampleRecord);
    }

    @Override
    public boolean onLongPressItem(Context context, Environment environment, View view, int position) {
        return false;
    }

    @Override
    public void onDetailPress(Context context, Environment environment, View view, int index) {
        // detailActivity reads the analysis from the tag of the view.
        view.setTag(getAdapter().getItem(index));
        ((AnalysisPagerActivity) getActivity()).detailActivity(view);
    }
}
