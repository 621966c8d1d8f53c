package fr.raldario.thuit.activities.analysis;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.beans.ColorBeans;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.ThuitActivity;
import fr.raldario.thuit.environment.Environment;

/**
 * Détail d'un examen : nature de l'échantillon et tube, volumes, modalité de prélèvement,
 * température de conservation, délais, remboursement et commentaire de préparation.
 */
public class AnalysisDetailActivity extends ThuitActivity {

    public static final String EXTRA_ANALYSIS = "fr.raldario.thuit.activities.analysis.AnalysisDetailActivity.analysis";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_analysis_detail);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        BiologyAnalysisBeans analysis = (BiologyAnalysisBeans) getIntent().getSerializableExtra(EXTRA_ANALYSIS);
        setTitle(analysis.getLabel());

        show(R.id.analysis_detail_code, R.string.analysis_detail_code, analysis.getCode());
        show(R.id.analysis_detail_synonymous, R.string.analysis_detail_synonymous, analysis.getSynonymous());
        show(R.id.analysis_detail_chapter, R.string.analysis_detail_chapter, analysis.getChapter());
        show(R.id.analysis_detail_nature, R.string.analysis_detail_nature, analysis.getSentSampleNature());
        show(R.id.analysis_detail_collected_volume, R.string.analysis_detail_collected_volume, analysis.getCollectedVolume());
        show(R.id.analysis_detail_sent_volume, R.string.analysis_detail_sent_volume, analysis.getSentVolume());
        show(R.id.analysis_detail_modality, R.string.analysis_detail_modality, analysis.getCollectedModality());
        show(R.id.analysis_detail_temperature, R.string.analysis_detail_temperature, analysis.getStorageTemperature());
        show(R.id.analysis_detail_technical_delay, R.string.analysis_detail_technical_delay, analysis.getTechnicalDelay());
        show(R.id.analysis_detail_result_delay, R.string.analysis_detail_result_delay, analysis.getResultDelay());
        show(R.id.analysis_detail_preparation, R.string.analysis_detail_preparation, analysis.getPreparationComment());

        // Same rule as the lists: a refund key of "0" means the analysis is not refunded.
        ((TextView) findViewById(R.id.analysis_detail_refund)).setText("0".equals(analysis.getRefundPK())
                ? R.string.analysis_detail_not_refunded : R.string.analysis_detail_refunded);

        // A tube colour key of "0" means no tube colour, as in the catalogue headers.
        ColorBeans tube = analysis.getColorCodedTube();
        ImageView tubeView = (ImageView) findViewById(R.id.analysis_detail_tube);
        if (tube == null || "0".equals(tube.getServerPK())) {
            tubeView.setVisibility(View.GONE);
        } else {
            tubeView.setColorFilter(Color.argb(tube.getAlpha(), tube.getRed(), tube.getGreen(), tube.getBlue()));
        }
    }

    /**
     * Shows "label : value", or hides the line when the analysis has no value for it.
     */
    private void show(int viewId, int labelId, String value) {
        TextView view = (TextView) findViewById(viewId);
        if (value == null || value.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(getString(labelId, value));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Intent showing the detail of an analysis. The screen works in the application's current
     * environment, like every {@link ThuitActivity}.
     *
     * @param context     context used to build the intent
     * @param environment current environment
     * @param analysis    the analysis to show
     * @return intent starting this activity
     */
    public static Intent newIntance(Context context, Environment environment, BiologyAnalysisBeans analysis) {
        Intent intent = new Intent(context, AnalysisDetailActivity.class);
        intent.putExtra(EXTRA_ANALYSIS, analysis);
        return intent;
    }
}
