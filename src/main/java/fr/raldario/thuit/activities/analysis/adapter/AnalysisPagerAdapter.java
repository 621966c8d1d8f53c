/*
 * Supplies the four tabs of the analysis pager: lexique, patient, most frequent and recent.
 * getItem, getPageTitle and getPageIcon share the same position order, and getCount bounds it to
 * 0–3. Each fragment is created by class name and gets its own argument Bundle carrying the sample
 * record under AnalysisFragment.EXTRA_RECORD. AnalysisPagerActivity adds one action bar tab per
 * count, using getPageIcon for each.
 */
package fr.raldario.thuit.activities.analysis.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.AnalysisFragment;
import fr.raldario.thuit.activities.analysis.AnalysisLexiqueFragment;
import fr.raldario.thuit.activities.analysis.AnalysisMostFrequentFragment;
import fr.raldario.thuit.activities.analysis.AnalysisPatientFragment;
import fr.raldario.thuit.activities.analysis.AnalysisRecentFragment;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.record.SampleRecord;

/**
 * The adapter for the container of the fragment
 *
 */
public class AnalysisPagerAdapter extends FragmentPagerAdapter {

    /**
     * The context of the caller
     */
    private Context mContext;

    /**
     * The environment
     */
    private Environment mEnvironment;

    /**
     * The sample record
     */
    private SampleRecord mSampleRecord;


    /**
     * Constructor
     */
    public AnalysisPagerAdapter(FragmentManager fragmentManager,
                                Context context,
                                Environment environment,
                                SampleRecord sampleRecord) {
        super(fragmentManager);
        this.mContext = context;
        this.mEnvironment = environment;
        this.mSampleRecord = sampleRecord;
    }

    /**
     * A fresh Bundle is built on each call, so no two fragments share one arguments object.
     * FragmentPagerAdapter calls this only when the fragment for a position is not already held by
     * the fragment manager.
     */
    @Override
    public Fragment getItem(int position) {

        // The arguments
        Bundle argument = new Bundle();
        // Fragments must read the record back from their arguments using this same key.
        argument.putSerializable(AnalysisFragment.EXTRA_RECORD, mSampleRecord);

        // Get the fragment
        switch (position) {
            // Fragment.instantiate creates the fragment by reflection from its class name and
            // attaches the arguments, so each tab fragment needs a public no-argument constructor.
            case 0:
                return Fragment.instantiate(mContext, AnalysisLexiqueFragment.class.getName(), argument);
            case 1:
                return Fragment.instantiate(mContext, AnalysisPatientFragment.class.getName(), argument);
            case 2:
                return Fragment.instantiate(mContext, AnalysisMostFrequentFragment.class.getName(), argument);
            case 3:
                return Fragment.instantiate(mContext, AnalysisRecentFragment.class.getName(), argument);
        }

        // Positions outside 0–3 get null. The pager never asks for them, because getCount returns
        // 4.
        return null;
    }

    /**
     * This count must match the cases in all three switches. Adding a tab means updating getItem,
     * getPageTitle, getPageIcon and this value together.
     */
    @Override
    public int getCount() {
        // 4 fragments
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles follow the same position order as getItem.
        switch (position) {
            case 0:
                return mContext.getString(R.string.analysis_pager_tab_lexique);
            case 1:
                return mContext.getString(R.string.analysis_pager_tab_patient);
            case 2:
                return mContext.getString(R.string.analysis_pager_tab_reccurent);
            case 3:
                return mContext.getString(R.string.analysis_pager_tab_recent);
        }

        // For other positions, the PagerAdapter default is used, which gives null.
        return super.getPageTitle(position);
    }

    /**
     * Retourne l'icone de l'onglet.
     * @param position L'index pour lequel on souhaite l'icone de la page.
     *
     * @return L'identifiant de la ressource associee
     */
    public int getPageIcon(int position) {
        // Icon resources follow the same order; for example, position 2 gives the most frequent
        // tab's icon.
        switch (position) {
            case 0:
                return R.drawable.ic_menu_exam_lexique;
            case 1:
                return R.drawable.ic_menu_exam_patient;
            case 2:
                return R.drawable.ic_menu_exam_top;
            case 3:
                return R.drawable.ic_menu_exam_last;
        }

        // Other positions get 0 instead of a drawable id.
        return 0;
    }
}
