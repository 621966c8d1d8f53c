package fr.raldario.thuit.activities.analysis;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.analysis.adapter.AnalysisPagerAdapter;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.record.SampleRecord;

/**
 * The activity showing the analysis tabs.
 *
 */
public class AnalysisPagerActivity extends ThuitActivity {

    /**
     * Tag for the log
     */
    private static final String TAG = "fr.raldario";

    /**
     * Key for the intent extras to know the sample record.
     */
    public static final String EXTRA_RECORD =
            "fr.raldario.thuit.activities.analysis.AnalysisPagerActivity.record";

    /**
     * The viewPager.
     */
    private ViewPager mViewPager;

    /**
     * The analysisPagerAdapter.
     */
    private AnalysisPagerAdapter mAnalysisPagerAdapter;

    /**
     * The sampleRecord
     */
    private SampleRecord mSampleRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_pager);

        // Get the sample record
        mSampleRecord = (SampleRecord)
                getIntent().getSerializableExtra(EXTRA_RECORD);

        // Init
        mViewPager = (ViewPager) findViewById(R.id.analysis_pager);
        // The adapter must exist before the tabs are added, because the tab count and the tab
        // icons come from it.
        mAnalysisPagerAdapter = new AnalysisPagerAdapter(
                getSupportFragmentManager(),
                this,
                mEnvironment,
                mSampleRecord
        );

        // Set the TAB navigation
        ActionBar actionBar = getSupportActionBar();
        // Tabs and pages are kept in step both ways: selecting a tab moves the pager, and swiping
        // the pager selects the matching tab.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        ActionBar.TabListener tabListener = new ActionBar.TabListener() {
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
                // Select the fragment
                mViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) { }

            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) { }
        };

        // One tab is added per pager page, in page order, so tab position i always matches page i.
        for (int i = 0, size = mAnalysisPagerAdapter.getCount(); i < size; i++) {
            actionBar.addTab(
                    actionBar.newTab()
                            .setIcon(mAnalysisPagerAdapter.getPageIcon(i))
                            .setTabListener(tabListener)
            );
        }

        mViewPager.setAdapter(mAnalysisPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) { }

            @Override
            public void onPageSelected(int position) {
                // Display the corresponding TAB
                getSupportActionBar().setSelectedNavigationItem(position);
                mViewPager.setCurrentItem(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) { }
        });
    }

    /**
     * Create the Intent to send to this Activity.
     *
     * @param context The context of the caller
     * @param sampleRecord The sample record
     * @return The Intent
     */
    public static Intent newInstance(Context context, SampleRecord sampleRecord) {
        // The record travels as a Serializable extra under EXTRA_RECORD, the same key that
        // onCreate reads back.
        Intent intent = new Intent(context, AnalysisPagerActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD, sampleRecord);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_analysis_pager, menu);

        // Hide the button call if there is no emergency number set up
        if (mEnvironment.getEmergencyPhone() == null) {
            // The call item is hidden only when no emergency number is set; otherwise it stays as
            // the menu resource defines it.
            MenuItem call = menu.findItem(R.id.action_apps_call);
            call.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        int id = item.getItemId();
        // The up button behaves like back: both hand the record back to the caller.
        if (id == android.R.id.home) {
            returnAnalysis();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does not call super here; returnAnalysis sets the result and finishes the activity
        // itself.
        returnAnalysis();
    }

    /**
     * Always reports RESULT_OK with the current record, whether the user left by the up button or
     * by back.
     */
    private void returnAnalysis() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(EXTRA_RECORD, mSampleRecord);

        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Start an activity with the detail of the specified analysis.
     *
     * @param view The view of the analysis
     */
    public void detailActivity(View view) {
        // The view's tag must hold a BiologyAnalysisBeans, or this cast throws.
        BiologyAnalysisBeans biologyAnalysisBeans = (BiologyAnalysisBeans) view.getTag();
        startActivity(
                AnalysisDetailActivity.newIntance(this, mEnvironment, biologyAnalysisBeans)
        );
    }

    /**
     * Replaces the record that returnAnalysis sends back to the caller.
     */
    public void setSampleRecord(SampleRecord sampleRecord) {
        this.mSampleRecord = sampleRecord;
    }
}
