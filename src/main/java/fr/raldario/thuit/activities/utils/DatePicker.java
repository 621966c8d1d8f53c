package fr.raldario.thuit.activities.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import fr.raldario.thuit.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Sélecteur de date generique
 */
public class DatePicker extends DialogFragment {
    /**
     * Argument keys read back in setArguments().
     */
    public static final String DATE = "date";
    public static final String MIN_DATE = "minDate";
    public static final String MAX_DATE = "maxDate";
    public static final String DELETE = "delete";

    /**
     * Not stored in the arguments, so it must be set with setCallBack(). The delete button does
     * nothing while it is null.
     */
    DatePickerDialog.OnDateSetListener ondateSet;
    private Date date;
    private Date maxDate;
    private Date minDate;
    private boolean canDelete;

    /**
     * Crée une nouvelle instance du DatePicker
     */
    public static DatePicker newInstance() {
        // Starts on today, with no bounds and no delete button.
        DatePicker datePicker = new DatePicker();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DatePicker.DATE, new Date());
        datePicker.setArguments(bundle);
        return datePicker;
    }

    /**
     * Crée une nouvelle instance du DatePicker avec des bornes
     * @param pMinDate date minimum que l'on doit pouvoir choisir
     * @param pMaxDate date maximum que l'on doit pouvoir choisir
     * @return le DatePicker créé
     */
    public static DatePicker newInstance(Date pMinDate, Date pMaxDate) {
        // Starts on today; either bound may be null to leave that side open.
        DatePicker datePicker = new DatePicker();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DatePicker.DATE, new Date());
        bundle.putSerializable(DatePicker.MIN_DATE, pMinDate);
        bundle.putSerializable(DatePicker.MAX_DATE, pMaxDate);
        datePicker.setArguments(bundle);
        return datePicker;
    }

    /**
     * Crée une nouvelle instance du DatePicker qui contient
     * @param pDate date que l'on doit initialisée
     * @param pMinDate date minimum que l'on doit pouvoir choisir
     * @param pMaxDate date maximum que l'on doit pouvoir choisir
     * @return le DatePicker créé
     */
    public static DatePicker newInstance(Date pDate, Date pMinDate, Date pMaxDate) {
        DatePicker datePicker = new DatePicker();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DatePicker.DATE, pDate);
        bundle.putSerializable(DatePicker.MIN_DATE, pMinDate);
        bundle.putSerializable(DatePicker.MAX_DATE, pMaxDate);
        datePicker.setArguments(bundle);
        return datePicker;
    }

    /**
     * Crée une nouvelle instance du DatePicker qui contient
     * @param pDate date que l'on doit initialisée
     * @param pMinDate date minimum que l'on doit pouvoir choisir
     * @param pMaxDate date maximum que l'on doit pouvoir choisir
     * @param pDelete affiche ou non un bouton pour supprimer la date saisie
     * @return le DatePicker créé
     */
    public static DatePicker newInstance(Date pDate, Date pMinDate, Date pMaxDate, boolean pDelete) {
        DatePicker datePicker = new DatePicker();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DatePicker.DATE, pDate);
        bundle.putSerializable(DatePicker.MIN_DATE, pMinDate);
        bundle.putSerializable(DatePicker.MAX_DATE, pMaxDate);
        // Only this overload stores DELETE; the others leave it false.
        bundle.putBoolean(DELETE, pDelete);
        datePicker.setArguments(bundle);
        return datePicker;
    }

    /**
     * Modifie la classe qui gère l'action de l'utilisateur
     * @param pCallBack référenece à la classe gérant l'utilisateur
     */
    public void setCallBack(DatePickerDialog.OnDateSetListener pCallBack) {
        this.ondateSet = pCallBack;
    }

    @Override
    public void setArguments(Bundle pArgs) {
        super.setArguments(pArgs);
        // pArgs must not be null. A missing key gives a null date.
        date = (Date) pArgs.get(DatePicker.DATE);
        minDate = (Date) pArgs.get(DatePicker.MIN_DATE);
        maxDate = (Date) pArgs.get(DatePicker.MAX_DATE);
        canDelete = pArgs.getBoolean(DatePicker.DELETE, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle pSavedInstanceState) {
        Calendar c = Calendar.getInstance();
        // A null date leaves the calendar on today.
        if(date != null) {
            c.setTime(date);
        }
        // Create a new instance of DatePickerDialog and return it
        final DatePickerDialog picker = new DatePickerDialog(getActivity(), ondateSet, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        if (canDelete) {
            picker.setButton(DialogInterface.BUTTON_NEUTRAL, getText(R.string._delete), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface pDialog, int pWhich) {
                    // Year, month and day all 0 mean the date was deleted, and listeners must
                    // check for this before building a date.
                    if (ondateSet != null) {
                        ondateSet.onDateSet(picker.getDatePicker(), 0, 0, 0);
                    }
                }
            });
        }
        if(minDate != null) {
            // Bounds are given in milliseconds since the epoch.
            picker.getDatePicker().setMinDate(minDate.getTime());
        }
        if(maxDate != null) {
            picker.getDatePicker().setMaxDate(maxDate.getTime());
        }
        return picker;
    }
}
