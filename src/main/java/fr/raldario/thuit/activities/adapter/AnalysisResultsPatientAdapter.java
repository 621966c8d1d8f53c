/*
 * Binds one patient's analysis results into a list whose rows are result headers, under a header
 * that shows the patient's name. Each row combines a formatted date, a comment built from the
 * header plus a laboratory read through ThuitEnterpriseDaoImpl, and one dynamically built view per
 * result line. Read and unread headers are styled differently. The results come from the base
 * adapter's getAnalysisResults(), while the patient and the selection listener are held here and
 * used when the header is bound and when a row is clicked. Because rows are recycled, each bind
 * resets the line container and the styling before filling them.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.dao.sql.ThuitEnterpriseDaoImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Cette classe permet de créer l'adapter permettant de gérer les résultats d'un patient.
 */
public class AnalysisResultsPatientAdapter
        extends AbstractAnalysisResultsAdapter<AnalysisResultsPatientAdapter.AnalysisResultPatientHeaderViewHolder,
        AnalysisResultsPatientAdapter.AnalysisResultPatientViewHolder> {

    private static final String TAG = "fr.raldario";
    private final Context mContext;

    private final Environment mEnvironment;

    /**
     * Not final, so setPatient can swap it; onBindHeaderViewHolder dereferences it without a null
     * check, so it must be set before the header is bound.
     */
    private PatientBeans mPatient;
    /**
     * Optional: a null listener makes row clicks do nothing.
     */
    private SelectedListener mSelectedListener;

    /**
     * @param context Le contexte de l'application.
     * @param environment L'environnement.
     * @param patient Le patient dont les résultats sont affichés.
     */
    public AnalysisResultsPatientAdapter(final Context context, final Environment environment, PatientBeans patient) {
        super(context, environment);
        mContext = context;
        mEnvironment = environment;
        mPatient = patient;

    }

    @Override
    public void setSelectedListener(SelectedListener listener) {
        mSelectedListener = listener;
    }

    @Override
    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    /**
     * Only replaces the reference and does not call any notify method, so headers already on
     * screen keep the old name until the next bind.
     */
    public void setPatient(PatientBeans patient) {
        mPatient = patient;
    }

    @Override
    public AnalysisResultPatientViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_analysis_results_patient, parent, false);
        return new AnalysisResultPatientViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AnalysisResultPatientViewHolder holder, int position) {
        final AnalysisResultHeaderBeans header = getAnalysisResults().get(position);
        // FULL date style with SHORT time style, in the device's default locale.
        final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT);
        holder.date.setText(dateFormat.format(header.getResultDate()));
        // A DaoException from the laboratory lookup must not break the bind, so the row is still
        // shown with an empty comment instead of a stale one from a recycled holder.
        try {
            holder.comment.setText(createComment(header), TextView.BufferType.SPANNABLE);
        } catch (DaoException e) {
            // Le commentaire est vidé si le laboratoire ne peut être lu.
            holder.comment.setText("");
        }
        // Holders are reused, so lines added for a previous header are cleared first; without
        // this, lines from different results would pile up in the same row.
        holder.resultLines.removeAllViews();
        for (AnalysisResultBeans analysisResult : header.getResultLines()) {
            // Only lines whose getDateO() is null are shown; the others are skipped entirely
            // rather than rendered differently.
            if (analysisResult.getDateO() == null) {
                final View view = getResultLineView(analysisResult);
                holder.resultLines.addView(view);
            }
        }
        // Both branches set the typeface and the background, so a recycled holder never keeps the
        // bold or the colour of the result it showed before.
        if (header.isRead()) {
            holder.date.setTypeface(null, Typeface.NORMAL);
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.read));
        } else {
            holder.date.setTypeface(null, Typeface.BOLD);
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.unread));
        }

        // The position is read when the click happens, not captured at bind time, so it stays
        // correct after items move.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedListener != null) {
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
                }
            }
        });
    }


    /**
     * @param header L'entête du résultat d'analyse.
     * @return Le commentaire affiché pour ce résultat.
     * @throws DaoException Si le laboratoire ne peut être lu.
     */
    private String createComment(AnalysisResultHeaderBeans header) throws DaoException {
        // Builds one line per part, joined with '\n', for example "Numéro de dossier : 42", then
        // "Prélevé le dd/MM/yyyy" only if there is an appointment date, then "Laboratoire : " and
        // the name, then the free comment if present.
        final StringBuilder comment = new StringBuilder();
        comment.append("Numéro de dossier : ");
        comment.append(header.getResultSglPk());
        comment.append('\n');

        if (header.getAppointmentDate() != null) {
            comment.append("Prélevé le ");
            comment.append(new SimpleDateFormat("dd/MM/yyyy").format(header.getAppointmentDate()));
            comment.append('\n');
        }

        // Performs a database read on every bind; a failure here propagates as DaoException to
        // onBindViewHolder.
        EnterpriseBeans laboratory = new ThuitEnterpriseDaoImpl(mContext)
                .findByServerPK(mEnvironment, header.getLaboratoryCarePK());
        comment.append("Laboratoire : ");
        comment.append(laboratory.getName());

        if (header.getComment() != null) {
            comment.append('\n');
            comment.append(header.getComment());
        }

        return comment.toString();
    }

    /**
     * Cette méthode permet de retourner le détail d'un résultat d'une analyse.
     * @param analysisResult Le résultat d'une analyse médicale.
     * @return Le détail du résultat d'une analyse médicale.
     */
    private View getResultLineView(AnalysisResultBeans analysisResult) {
        // Wraps a separator above the text so that consecutive result lines are visually split;
        // the container is vertical and full width.
        final LinearLayout layout = new LinearLayout(mContext);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(getSeparator());
        layout.addView(getResultLineText(analysisResult));
        return layout;
    }

    private View getResultLineText(AnalysisResultBeans analysisResult) {
        final TextView text = new TextView(mContext);
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final StringBuilder content = new StringBuilder();
        // Falls back to the analysis code when no label is set, so each line starts with an
        // identifier.
        if (analysisResult.getAnalysisLabel() != null) {
            content.append(analysisResult.getAnalysisLabel());
        } else {
            content.append(analysisResult.getAnalysisCode());
        }
        content.append(" = ");
        // The value is appended as is, so a null value appears as the text "null".
        content.append(analysisResult.getValue());
        // Unit, norm and biologist are optional, each with its own leading separator; a full line
        // reads like "Label = 5.2 unit (Norme = range) validé par name le dd/MM/yyyy".
        if (analysisResult.getUnity() != null) {
            content.append(' ');
            content.append(analysisResult.getUnity());
        }
        if (analysisResult.getNormalValue() != null) {
            content.append(" (Norme = ");
            content.append(analysisResult.getNormalValue());
            content.append(')');
        }
        if (analysisResult.getBiologistName() != null) {
            content.append(" validé par ");
            content.append(analysisResult.getBiologistName());
        }
        content.append(" le ");
        // Unlike the optional parts, the result date is formatted without a null check.
        content.append(new SimpleDateFormat("dd/MM/yyyy").format(analysisResult.getResultDate()));


        text.setText(content.toString());
        // Lines whose status matches the corrected status from CatalogDao are drawn in red; other
        // lines keep the default text colour of a new TextView.
        if (CatalogDao.ANALYSIS_RESULT_CORRECTED.equals(analysisResult.getStatusPK())) {
            text.setTextColor(Color.RED);
        }
        return text;
    }

    private View getSeparator() {
        final LinearLayout globalLayout = new LinearLayout(mContext);
        final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.gravity = Gravity.CENTER_HORIZONTAL;
        globalLayout.setLayoutParams(lParams);
        globalLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Three dot images with equal weight and 5-pixel horizontal margins, centred together as a
        // small horizontal row.
        for (int i = 0; i < 3; i++) {
            final ImageView image = new ImageView(mContext);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1.0f;
            layoutParams.setMargins(5, 0, 5, 0);
            image.setLayoutParams(layoutParams);
            image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_information_dot));
            globalLayout.addView(image);
        }

        return globalLayout;
    }

    @Override
    public int getItemCount() {
        // Reports zero rows while the base class holds no list yet, instead of failing on a null
        // list.
        return (getAnalysisResults() == null) ? 0 : getAnalysisResults().size();
    }

    @Override
    public long getHeaderId(int position) {
        // Each position gets the same id, so all rows share one header.
        return 0L;
    }

    @Override
    public AnalysisResultPatientHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_analysis_results_patient_header, parent, false);
        return new AnalysisResultPatientHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(AnalysisResultPatientHeaderViewHolder holder, int position) {
        // Shown as name then first name separated by a space.
        final String name = mPatient.getName();
        final String firstName = mPatient.getFirstName();
        holder.name.setText(name + " " + firstName);
    }

    /**
     * Cette classe permet de créer le <code>ViewHolder</code> relatif à l'élément qui gère un header.
     */
    class AnalysisResultPatientHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView name;

        public AnalysisResultPatientHeaderViewHolder(View itemView) {
            super(itemView);

            this.name = (TextView) itemView.findViewById(R.id.row_analysis_results_header_sampler);
        }

    }

    /**
     * Cette classe permet de créer le <code>ViewHolder</code> relatif à l'élément qui gère un résultat d'analyse.
     */
    class AnalysisResultPatientViewHolder extends RecyclerView.ViewHolder {

        /**
         * Views looked up once per inflated row so that binding does not search the hierarchy
         * again.
         */
        TextView date;
        TextView comment;
        LinearLayout resultLines;

        public AnalysisResultPatientViewHolder(View itemView) {
            super(itemView);

            this.date = (TextView) itemView.findViewById(R.id.row_analysis_results_date);
            this.comment = (TextView) itemView.findViewById(R.id.row_analysis_results_comment);
            this.resultLines = (LinearLayout) itemView.findViewById(R.id.row_analysis_results_lines);
        }

    }


}
