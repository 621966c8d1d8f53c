/*
 * Shows one patient's details as a list of five sections: identity, address, phone numbers, mobile
 * and e-mail. setPatient stores the patient and asks for a refresh. getNumberOfSection and
 * getNumberOfRow report the shape of the list. getCell builds each cell by passing its section to
 * one private builder per section. Each builder inflates a new row view and fills it straight from
 * mPatient, so the row counts and the cell builders must agree on which patient fields are null.
 */
package fr.raldario.thuit.activities.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.activities.utils.SectionAdapter;
import fr.raldario.thuit.environment.Environment;

/**
 * Adapter utilisé pour afficher les informations concernant le patient associé
 * à un rendez-vous.
 */
public class EventDetailAdapter extends SectionAdapter {

    private static final String TAG = "fr.raldario";

    /**
     * Context de l'application
     */
    private Context mContext;

    /**
     * Environnement de l'application
     */
    private Environment mEnvironment;

    /**
     * Bêan représentant le patient
     */
    private PatientBeans mPatient;

    public EventDetailAdapter(Context context, Environment environment){
        super(context);

        mContext = context;
        mEnvironment = environment;
    }

    /**
     * The row counts and every cell builder read mPatient, so a patient must be set before the
     * list asks for sections 1 to 4.
     */
    public void setPatient(PatientBeans patient){
        mPatient = patient;
        notifyDataSetChanged();
    }

    /**
     * Rows have no backing item object, so this returns null and getItemId returns 0; every cell
     * is built from mPatient in getCell instead.
     */
    @Override
    public Object getItem(int sectionIndex, int rowIndex) {
        return null;
    }

    @Override
    public long getItemId(int sectionIndex, int rowIndex) {
        return 0;
    }

    /**
     * Five sections, one for each case 0 to 4 handled in getCell.
     */
    @Override
    public int getNumberOfSection() {
        return 5;
    }

    /**
     * Section 0 always has seven rows. Each other section counts only the patient fields it will
     * show, so an absent field gives an empty section rather than a blank row. Any section index
     * outside 0 to 4 gives zero rows.
     */
    @Override
    public int getNumberOfRow(int sectionIndex) {
        int numberOfRow = 0;

        if(sectionIndex == 0){
            numberOfRow = 7;
        }
        // Section contenant les adresses
        else if(sectionIndex == 1 && mPatient.getAdr1() != null) {
            numberOfRow++;
        }
        // Section contenant le téléphons et mobiles
        else if(sectionIndex == 2) {
            // With both numbers present, this section has two rows, phone and then mobile. With
            // only one present, it has one row, which getCellAtSection2 fills from whichever
            // number exists.
            if(mPatient.getPhone() != null){
                numberOfRow++;
            }
            if(mPatient.getPortablePhone() != null){
                numberOfRow++;
            }
        }
        // Section pour les mobiles
        else if(sectionIndex == 3 && mPatient.getPortablePhone() != null){
            numberOfRow++;
        }
        // Section pour les mails
        else if(sectionIndex == 4 && mPatient.getMail() != null){
            numberOfRow++;
        }

        return numberOfRow;
    }

    /**
     * The same header layout is inflated as a new view for every section; the section index is not
     * used.
     */
    @Override
    public View getHeaderCell(ViewGroup parent, View convertView, int section) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        View headerView = inflater.inflate(R.layout.row_appointment_header, parent, false);
        return headerView;
    }

    /**
     * Each case maps one section to its builder; a section outside 0 to 4 leaves rowView null.
     */
    @Override
    public View getCell(ViewGroup parent, View convertView, int section, int row) {
        View rowView = null;
        switch (section) {
            // Affichage des informations du patient
            case 0:
                rowView = getCellAtSection0(parent, row);
                break;

            // Affichage des informations de l'adresse du patient
            case 1:
                rowView = getCellAtSection1(parent, row);
                break;

            // Affichage des informations du téléphone du patient
            case 2:
                rowView = getCellAtSection2(parent, row);
                break;

            // Affichage des informations du mobile du patient
            case 3:
                rowView = getCellAtSection3(parent, row);
                break;

            // Affichage des informations de l'email du patient
            case 4:
                rowView = getCellAtSection4(parent, row);
                break;
        }
        return rowView;
    }

    /**
     * Builds one of the seven identity rows: last name, birth name, first name, age with a sex
     * icon, birth date, social security number and the external key. The content text is coloured
     * by sex.
     */
    private View getCellAtSection0(ViewGroup parent, int row){
        TextView detailLabel;
        TextView detailContent;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        View rowView;
        int layoutId = R.layout.row_right_label;
        // Only the last row (6) uses the bottom-detail layout; rows 0 to 5 use the right-label
        // layout.
        if(row == 6){
            layoutId = R.layout.row_bottom_detail;
            rowView = inflater.inflate(layoutId, parent, false);
        }
        else{
            rowView = inflater.inflate(layoutId, parent, false);
        }

        PatientBeans patient = mPatient;
        detailLabel = (TextView) rowView.findViewById(R.id.row_detail);
        detailContent = (TextView) rowView.findViewById(R.id.patient_row_address);

        int labelResId = 0;
        String content = null;

        if(row == 0){
            labelResId = R.string.appointment_label_patient_lastname;
            content = patient.getName();
        }
        else if(row == 1){
            labelResId = R.string.appointment_label_patient_birthname;
            content = patient.getBirthName();
        }
        else if(row == 2){
            labelResId = R.string.appointment_label_patient_firstname;
            content = patient.getFirstName();
        }
        else if(row == 3){
            // The sex icon uses the image view with id row_label. "M" and "F" choose their own
            // icons; any other value, null included, keeps the default icon.
            ImageView sex = (ImageView) rowView.findViewById(R.id.row_label);

            int sexResId = R.drawable.ic_patient_sex_i;
            if("M".equals(patient.getSex())){
                sexResId = R.drawable.ic_patient_sex_m;
            }
            else if("F".equals(patient.getSex())){
                sexResId = R.drawable.ic_patient_sex_f;
            }
            sex.setImageResource(sexResId);

            labelResId = R.string.appointment_label_patient_age;

            // With no birthday, content stays null and the age text is left empty.
            if(patient.getBirthday() != null){
                int age = DateUtils.getAge(mContext, patient.getBirthday());
                content = String.format("%d ans", age);
            }
        }
        else if(row == 4){
            labelResId = R.string.appointment_label_patient_birthdate;

            // A birthday string takes priority over the birthday date and switches to its own
            // label resource.
            if(patient.getBirthdayString() != null){
                labelResId = R.string.appointment_label_patient_birthdate_string;
                String birthday = patient.getBirthdayString();

                // The string is read as year, month and day in fixed positions, so it must have at
                // least eight characters. For example, "19840312" becomes "12/03/1984".
                String year = birthday.substring(0, 4);
                String month = birthday.substring(4, 6);
                String day = birthday.substring(6, 8);

                content = day + "/" + month + "/" + year;
            }
            else if(patient.getBirthday() != null){
                // With only a date, the device's medium date format is used.
                java.text.DateFormat df = DateFormat.getMediumDateFormat(mContext.getApplicationContext());
                content = df.format(patient.getBirthday());
            }
        }
        else if(row == 5){
            labelResId = R.string.appointment_label_patient_socialsecurity;
            content = patient.getSocialSecurity();
        }
        else if(row == 6){
            labelResId = R.string.appointment_label_patient_iplabo;
            content = patient.getExternalPk();
        }

        // The social security and IPP labels are the header's format strings; their value is shown apart.
        detailLabel.setText(mContext.getString(labelResId, ""));
        detailContent.setText(content);
        // A patient with no sex, or any value other than "M" or "F", keeps the layout's default
        // text colour. Because each row is freshly inflated, no earlier colour has to be reset.
        if("M".equals(patient.getSex())) {
            detailContent.setTextColor(mContext.getResources().getColor(R.color.sex_male));
        }
        else if("F".equals(patient.getSex())){
            detailContent.setTextColor(mContext.getResources().getColor(R.color.sex_female));
        }

        return rowView;
    }

    /**
     * Joins the address parts that are not null, each followed by one space. For example, with
     * only adr1 and the town set, the text is adr1 + " " + town + " ", which ends with a space.
     */
    private View getCellAtSection1(ViewGroup parent, int row){
        TextView detail;
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.row_label, parent, false);
        detail = (TextView) rowView.findViewById(R.id.row_detail);

        PatientBeans patient = mPatient;
        StringBuilder builder = new StringBuilder();

        if(patient.getAdr1() != null){
            builder.append(patient.getAdr1());
            builder.append(" ");
        }
        if(patient.getAdr2() != null){
            builder.append(patient.getAdr2());
            builder.append(" ");
        }
        if(patient.getPostCodeNumber() != null){
            builder.append(patient.getPostCodeNumber());
            builder.append(" ");
        }
        if(patient.getTown() != null){
            builder.append(patient.getTown());
            builder.append(" ");
        }

        detail.setText(builder.toString());
        return rowView;
    }

    private View getCellAtSection2(ViewGroup parent, int row){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.row_label, parent, false);
        TextView detail = (TextView) rowView.findViewById(R.id.row_detail);

        // Row 0 shows the phone number, or the mobile number when there is no phone. This matches
        // the single-row count getNumberOfRow gives when only the mobile is present.
        if(row == 0){
            if(mPatient.getPhone() != null){
                detail.setText(mPatient.getPhone());
            }
            else{
                detail.setText(mPatient.getPortablePhone());
            }
        }

        if(row == 1){
            detail.setText(mPatient.getPortablePhone());
        }

        return rowView;
    }

    /**
     * Its one row exists only when the mobile number is non-null, as counted in getNumberOfRow.
     * The row index is not read.
     */
    private View getCellAtSection3(ViewGroup parent, int row){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.row_label, parent, false);
        TextView detail = (TextView) rowView.findViewById(R.id.row_detail);
        detail.setText(mPatient.getPortablePhone());
        return rowView;
    }

    /**
     * Its one row exists only when the mail is non-null; the row index is not read.
     */
    private View getCellAtSection4(ViewGroup parent, int row){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context
                .LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.row_label, parent, false);
        TextView detail = (TextView) rowView.findViewById(R.id.row_detail);
        detail.setText(mPatient.getMail());
        return rowView;
    }
}
