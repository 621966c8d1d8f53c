/*
 * Binds each analysis result header to a row that shows the patient's sex, name, birthday and
 * address, a comment, the result time and one text line per result. Rows are grouped under day
 * headers, and getHeaderId gives every result from the same local calendar day the same id.
 * Patient, laboratory and patient-name details are looked up through sql DAOs while each row is
 * bound. A row click goes to the SelectedListener given to setSelectedListener.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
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
import fr.raldario.core.dao.sql.PatientDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SelectedListener;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.dao.sql.ThuitEnterpriseDaoImpl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * List adapter to display analysis results
 */
public class AnalysisResultsAdapter extends AbstractAnalysisResultsAdapter<AnalysisResultsAdapter.AnalysisResultHeaderViewHolder,
        AnalysisResultsAdapter.AnalysisResultViewHolder> {

    /** Debug cat */
    private static final String TAG = "fr.raldario";

    /** Context */
    private final Context mContext;

    /** Current environment */
    private final Environment mEnvironment;

    /** Listener for selected items */
    private SelectedListener mSelectedListener;

    /**
     * The constructor keeps its own copies of context and environment because the superclass
     * fields are private.
     */
    public AnalysisResultsAdapter(@NonNull Context context, @NonNull Environment environment) {
        super(context, environment);
        mContext = context;
        mEnvironment = environment;
    }

    @Override
    public void setSelectedListener(SelectedListener listener) {
        mSelectedListener = listener;
    }

    @Override
    public SelectedListener getSelectedListener() {
        return mSelectedListener;
    }

    @Override
    public AnalysisResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_analysis_results, parent, false);
        return new AnalysisResultViewHolder(v);
    }

    /**
     * Every patient field is cleared first because holders are recycled and could otherwise show
     * another patient's data.
     */
    @Override
    public void onBindViewHolder(final AnalysisResultViewHolder holder, int position) {
        AnalysisResultHeaderBeans dto = getAnalysisResults().get(position);

        //initialization of patient info
        holder.sex.setImageResource(R.drawable.ic_patient_sex_i);
        holder.name.setText("");
        holder.birthday.setText("");
        holder.address.setText("");
        holder.comment.setText("");
        try {
            // The patient is found by the server key stored on the result header. A null result
            // leaves every patient field blank.
            PatientBeans patient = new PatientDaoImpl(mContext).findByServerPK(mEnvironment, dto.getPatientPK());
            if (patient != null) {
                // Sex codes other than "M", "F" and "I" keep the "I" icon set at the top of the
                // method.
                if ("M".equals(patient.getSex())) {
                    holder.sex.setImageResource(R.drawable.ic_patient_sex_m);
                } else if ("F".equals(patient.getSex())) {
                    holder.sex.setImageResource(R.drawable.ic_patient_sex_f);
                } else if ("I".equals(patient.getSex())) {
                    holder.sex.setImageResource(R.drawable.ic_patient_sex_i);
                }
                holder.name.setText(patient.getName() + " " + patient.getFirstName());
                // The string form of the birthday is preferred over the Date form.
                if (patient.getBirthdayString() != null) {
                    String pattern = "YYYYMMDD";
                    String date = patient.getBirthdayString();
                    // Positions come from the "YYYYMMDD" template: year is indices 0–4, month 4–6
                    // and day 6–8. For example, "19850312" becomes "12/03/1985". A string shorter
                    // than 8 characters makes substring throw.
                    String year = date.substring(pattern.indexOf('Y'), pattern.lastIndexOf('Y') + 1);
                    String month = date.substring(pattern.indexOf('M'), pattern.lastIndexOf('M') + 1);
                    String day = date.substring(pattern.indexOf('D'), pattern.lastIndexOf('D') + 1);
                    String birthday = day + "/" + month + "/" + year;
                    holder.birthday.setText(birthday);
                } else if (patient.getBirthday() != null) {
                    // Uses the device's medium date format in UTC, so the stored day does not
                    // shift with the local time zone.
                    DateFormat format = android.text.format.DateFormat.getMediumDateFormat(mContext.getApplicationContext());
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    holder.birthday.setText(format.format(patient.getBirthday()));
                }
                holder.address.setText(address(patient));
            } else {
                holder.sex.setImageResource(R.drawable.ic_patient_sex_i);
                holder.name.setText("");
                holder.birthday.setText("");
                holder.address.setText("");
            }
            // The comment may itself query the enterprise DAO. If that DAO throws, the exception
            // is logged and the comment stays blank, while the earlier patient fields stay as
            // already set.
            holder.comment.setText(createComment(dto));
        } catch (DaoException e) {
            Log.e(TAG, "DAOException", e);
        }

        //removing views that could already exists
        holder.resultLines.removeAllViews();

        //creating views for analysis results
        for (AnalysisResultBeans rBeans : dto.getResultLines()) {
            // Only result lines with a null dateO become views; the others are not displayed.
            if (rBeans.getDateO() == null) {
                View view = getResultLineView(rBeans);
                holder.resultLines.addView(view);
            }
        }

        //set background color and text style
        if (dto.isRead()) {
            holder.name.setTypeface(null, Typeface.NORMAL);
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.read));
        } else {
            holder.name.setTypeface(null, Typeface.BOLD);
            holder.itemView.setBackgroundColor(mContext.getResources().getColor(R.color.unread));
        }

        //showing result date
        DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
        // Shows only the time, because the day is already shown by the section header.
        holder.hour.setText(df.format(dto.getResultDate()));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectedListener != null) {
                    // The position is read at click time through getAdapterPosition, not taken
                    // from the bind call, so it stays correct after items move.
                    mSelectedListener.onSelectedItem(mContext, mEnvironment, holder.itemView, holder.getAdapterPosition());
                }
            }
        });

    }

    /**
     * Joins the address parts that are not null with spaces, in the order adr1, adr2, town,
     * postcode. The postcode gets no trailing space, but a missing postcode leaves one after the
     * last part.
     */
    @NonNull
    private String address(@NonNull PatientBeans patient) {
        StringBuilder builder = new StringBuilder();
        if (patient.getAdr1() != null) {
            builder.append(patient.getAdr1());
            builder.append(" ");
        }
        if (patient.getAdr2() != null) {
            builder.append(patient.getAdr2());
            builder.append(" ");
        }
        if (patient.getTown() != null) {
            builder.append(patient.getTown());
            builder.append(" ");
        }
        if (patient.getPostCodeNumber() != null) {
            builder.append(patient.getPostCodeNumber());
        }
        return builder.toString();
    }

    /**
     * Builds a case number line, an optional sampling date line and an optional laboratory line.
     * The patient comment is added after a newline. Null parts are skipped, and an unknown
     * laboratory key adds nothing.
     */
    @NonNull
    private String createComment(@NonNull AnalysisResultHeaderBeans results) throws DaoException {
        StringBuilder builder = new StringBuilder();
        builder.append("Numéro de dossier : ").append(results.getResultSglPk()).append('\n');
        if (results.getAppointmentDate() != null) {
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            builder.append("Prélevé le ").append(dateFormat.format(results.getAppointmentDate())).append('\n');
        }
        if (results.getLaboratoryCarePK() != null) {
            EnterpriseBeans enterprise = new ThuitEnterpriseDaoImpl(mContext).findByServerPK(mEnvironment, results.getLaboratoryCarePK());
            if (enterprise != null) {
                builder.append("Laboratoire : ").append(enterprise.getName());
            }
        }
        if (results.getComment() != null) {
            builder.append('\n').append(results.getComment());
        }
        return builder.toString();
    }

    /**
     * Each result line is a vertical container holding a dotted separator above the result text.
     */
    @NonNull
    private View getResultLineView(@NonNull AnalysisResultBeans rBeans) {

        LinearLayout containerLayout = new LinearLayout(mContext);
        containerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        containerLayout.setOrientation(LinearLayout.VERTICAL);

        //separator
        containerLayout.addView(getSeparator());

        //text
        containerLayout.addView(getResultLineText(rBeans));

        return containerLayout;
    }

    /**
     * Text has the form "label = value unit (Norme = normal) validé par biologist le dd/MM/yyyy".
     * The analysis code replaces a null label, and the unit, norm and biologist parts are omitted
     * when null. For example, "Glucose = 1.0 g/L le 12/03/2020". The result date is formatted
     * without a null check.
     */
    @NonNull
    private View getResultLineText(@NonNull AnalysisResultBeans rBeans) {

        TextView text = new TextView(mContext);
        text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        //set text
        StringBuilder builder = new StringBuilder();
        if (rBeans.getAnalysisLabel() != null) {
            builder.append(rBeans.getAnalysisLabel());
        } else {
            builder.append(rBeans.getAnalysisCode());
        }
        builder.append(" = ").append(rBeans.getValue());
        if (rBeans.getUnity() != null) {
            builder.append(' ').append(rBeans.getUnity());
        }
        if (rBeans.getNormalValue() != null) {
            builder.append(" (Norme = ").append(rBeans.getNormalValue()).append(')');
        }
        if (rBeans.getBiologistName() != null) {
            builder.append(" validé par ").append(rBeans.getBiologistName());
        }
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        builder.append(" le ").append(dateFormat.format(rBeans.getResultDate()));

        text.setText(builder.toString());

        //set color if corrected
        if (CatalogDao.ANALYSIS_RESULT_CORRECTED.equals(rBeans.getStatusPK())) {
            text.setTextColor(Color.RED);
        }

        return text;
    }

    /**
     * Builds a centred horizontal row of three dot images with equal weight and 5 px side margins.
     */
    @NonNull
    private View getSeparator() {

        LinearLayout layout = new LinearLayout(mContext);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = 0 ; i < 3 ; i++) {
            ImageView line = new ImageView(mContext);
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lineParams.weight=1;
            lineParams.setMargins(5, 0, 5, 0);
            line.setLayoutParams(lineParams);
            line.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_information_dot));
            layout.addView(line);
        }

        return layout;
    }

    @Override
    public int getItemCount() {
        // A null result list shows as an empty list instead of throwing.
        if (getAnalysisResults() == null) {
            return 0;
        }
        return getAnalysisResults().size();
    }

    /**
     * Takes the result date in the default time zone and clears it to midnight. For example,
     * results at 08:15 and 17:40 on the same day both return that day's midnight in milliseconds,
     * so they share one header.
     */
    @Override
    public long getHeaderId(int position) {
        AnalysisResultHeaderBeans dto = getAnalysisResults().get(position);
        Calendar c = Calendar.getInstance();
        c.setTime(dto.getResultDate());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Override
    public AnalysisResultHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_analysis_results_header, parent, false);
        return new AnalysisResultHeaderViewHolder(v);
    }

    /**
     * The header shows the full date of the item at that position; the header id ensures every
     * item in its group has the same day.
     */
    @Override
    public void onBindHeaderViewHolder(AnalysisResultHeaderViewHolder holder, int position) {
        AnalysisResultHeaderBeans dto = getAnalysisResults().get(position);

        DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
        holder.date.setText(df.format(dto.getResultDate()));
    }

    /**
     * Holds the date text view of a section header so it is looked up once per holder.
     */
    class AnalysisResultHeaderViewHolder extends RecyclerView.ViewHolder {

        TextView date;

        public AnalysisResultHeaderViewHolder(View itemView) {
            super(itemView);
            date = (TextView) itemView.findViewById(R.id.row_analysis_results_header_date);
        }
    }

    /**
     * Caches the row's views once per holder so binding avoids repeated findViewById calls.
     */
    class AnalysisResultViewHolder extends RecyclerView.ViewHolder {

        ImageView sex;

        TextView name;

        TextView hour;

        TextView address;

        TextView birthday;

        TextView comment;

        LinearLayout resultLines;

        public AnalysisResultViewHolder(View itemView) {
            super(itemView);
            sex = (ImageView) itemView.findViewById(R.id.row_analysis_results_sex);
            name = (TextView) itemView.findViewById(R.id.row_analysis_results_name);
            hour = (TextView) itemView.findViewById(R.id.row_analysis_results_hour);
            address = (TextView) itemView.findViewById(R.id.row_analysis_results_address);
            birthday = (TextView) itemView.findViewById(R.id.row_analysis_results_birthday);
            comment = (TextView) itemView.findViewById(R.id.row_analysis_results_comment);
            resultLines = (LinearLayout) itemView.findViewById(R.id.row_analysis_results_lines);
        }
    }

}
