/*
 * Builds the context menu for one patient and carries out the entry the user picks. fill() must
 * run first: it stores the context, environment and patient that every action later reads. Each
 * entry uses its option bit as its menu item id, so onSelectedItem maps a selection back to its
 * action. A deceased patient gets only the DCD entry, relabelled to revive. Death and revival are
 * written to the local database, then sent through PatientSave, and the registered callback is
 * told with DCD.
 */
package fr.raldario.thuit.activities.menu;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.maps.model.LatLng;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.PatientDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.GeocodingUtils;
import fr.raldario.thuit.R;
import fr.raldario.thuit.ThuitApplication;
import fr.raldario.thuit.activities.AesActivity;
import fr.raldario.thuit.activities.AnalysisResultsActivity;
import fr.raldario.thuit.activities.EventActivity;
import fr.raldario.thuit.activities.PermissionRequest;
import fr.raldario.thuit.activities.utils.DatePicker;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit.utils.PadAsyncTask;
import fr.raldario.thuit_core.dao.sql.AnalysisResultHeaderDaoImpl;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import pl.tajchert.nammu.PermissionCallback;

/**
 * Gère le menu propre à un patient. La liste des évènements possible est disponible dans les constantes suivantes
 * {@link #NEW_APPOINTMENT} {@link #PHONE} {@link #MOBILE} {@link #NAVIGATION} {@link #LOCATION} {@link #ANALYSIS_RESULT}
 * {@link #AES} et {@link #DCD}.<br>
 * Par défaut, les différentes entrées du menu contextuel sont créées que si elles sont disponibles.
 */
public class PatientMenu implements ThuitMenu<PatientBeans> {
    /**
     * Log tag used when a save fails in savePosition and kill.
     */
    private static final String TAG = "fr.raldario";

    /** Constante permettant de créer un nouvel rendez-vous (agenda) */
    public static final int NEW_APPOINTMENT = 1 << 0;
    /** Constante indiquant que nous affichons le numéro de téléphone */
    public static final int PHONE = 1 << 1;
    /** Constante indiquant que nous affichons le numéro de téléphone mobile*/
    public static final int MOBILE = 1 << 2;
    /** Constante indiquant que nous proposons une navigation par GPS */
    public static final int NAVIGATION = 1 << 3;
    /** Constante permettant d'enregistrer les coordonnées GPS du patient */
    public static final int LOCATION = 1 << 4;
    /** Constante gérant l'affichage le listing des rapports d'analyses */
    public static final int ANALYSIS_RESULT = 1 << 5;
    /** Constante gérant l'affichage du point AES  */
    public static final int AES = 1 << 6;
    /** Constante permettant d'initier le processus de décès du patient */
    public static final int DCD = 1 << 7;

    /**
     * Set by fill(). It is cast to Activity for calls, navigation, tracking and the date picker,
     * so it must be an Activity.
     */
    private Context mContext;
    private Environment mEnvironment;
    /**
     * Bitmask of the entries to offer. For example, PHONE | MOBILE = 2 | 4 = 6 offers only the two
     * numbers, and only those the patient has.
     */
    private final int mMenuOption;
    private PatientBeans mPatient;
    /**
     * Optional. While it is null, closeMenu does nothing.
     */
    private PatientMenuCallBack mCallback;

    /**
     * Initialise une nouvelle instance ThuitMenu avec le maximum d'option disponible
     */
    public PatientMenu() {
        // All eight bits set (255), so every entry is offered when its data allows it.
        this(NEW_APPOINTMENT | PHONE | MOBILE | NAVIGATION | LOCATION | ANALYSIS_RESULT | AES | DCD);
    }

    /**
     * Initialise une nouvelle instance ThuitMenu
     */
    public PatientMenu (int pOption) {
        // Not checked. Bits other than the eight constants are never tested by fill, so they have
        // no effect.
        mMenuOption = pOption;
    }

    /**
     * Enregistre la classe qui gèrera la fermeture du menu
     * @param pCallback référence à la classe gérant la fermeture du menu
     */
    public void setCallback(PatientMenuCallBack pCallback) {
        mCallback = pCallback;
    }

    @Override
    public void fill(Context pContext, Environment pEnvironment, Menu pMenu, PatientBeans pPatient) {
        // The menu must be a ContextMenu. Any other Menu would throw ClassCastException on this
        // cast.
        ContextMenu menu = (ContextMenu) pMenu;
        // Kept for onSelectedItem. Filling again with another patient replaces these values for
        // later selections.
        mPatient = pPatient;
        mContext = pContext;
        mEnvironment = pEnvironment;

        menu.setHeaderTitle(pPatient.getName() + " " + pPatient.getFirstName());
        // A null death day means the patient is alive. Only this branch adds entries other than
        // DCD.
        if(mPatient.getDeathday() == null) {  //----- Patient vivant
            if((mMenuOption & NEW_APPOINTMENT) != 0) {
                // rendez-vous
                menu.add(0, NEW_APPOINTMENT, 0, mContext.getString(R.string.patient_menu_label_new_appointment));
            }

            // The number itself becomes the entry title. The entry is skipped only for null, not
            // for an empty string.
            if((mMenuOption & PHONE) != 0 && mPatient.getPhone() != null) {
                // fixe
                menu.add(0, PHONE, 0, mPatient.getPhone());
            }

            if((mMenuOption & MOBILE) != 0 && mPatient.getPortablePhone() != null) {
                // portable
                menu.add(0, MOBILE, 0, mPatient.getPortablePhone());
            }

            if((mMenuOption & NAVIGATION) != 0) {
                // navigatation
                String str = GeocodingUtils.getAddress(mPatient);
                // The GPS entry appears only when the patient yields a non-empty address string.
                if(!str.isEmpty()) {
                    menu.add(0, NAVIGATION, 0, mContext.getString(R.string.patient_menu_label_gps));
                }
            }

            // Always added when the bit is set, even if the patient already has coordinates.
            if((mMenuOption & LOCATION) != 0) {
                // récupération de la position du PAD relié au patient
                menu.add(0, LOCATION, 0, mContext.getString(R.string.patient_menu_label_latlng));
            }

            if((mMenuOption & ANALYSIS_RESULT) != 0) {
                // affiche les rapports d'analyses
                Long nbAnalysisResult = 0L;
                try {
                    // The count is filtered by the sampler's server PK, the patient's server PK
                    // and Boolean.FALSE.
                    nbAnalysisResult = new AnalysisResultHeaderDaoImpl(pContext).count(mEnvironment,
                            mEnvironment.getSampler().getServerPK(), mPatient.getServerPK(), Boolean.FALSE);
                } catch (DaoException pE) {
                    pE.printStackTrace();
                }
                // The count both picks the plural form and fills the format argument. intValue()
                // truncates counts beyond the int range.
                menu.add(0, ANALYSIS_RESULT, 0, mContext.getResources().getQuantityString(
                        R.plurals.patient_menu_label_analysis_result, nbAnalysisResult.intValue(),
                        nbAnalysisResult.intValue()));
            }

            if((mMenuOption & AES) != 0) {
                // affiche le point AES
                menu.add(0, AES, 0, mContext.getString(R.string.patient_menu_label_aes));
            }

            if((mMenuOption & DCD) != 0) {

                // Wraps the title in a SpannableString with a red span over its whole length, e.g.
                // 0 to 5 for a five-letter label.
                MenuItem m = menu.add(0, DCD, 0, mContext.getString(R.string.patient_menu_label_dcd));
                SpannableString s = new SpannableString(m.getTitle().toString());
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
                m.setTitle(s);
            }

        } else {  //----- Patient décèdé
            if((mMenuOption & DCD) != 0) {
                // Same DCD id as for a living patient. kill() decides between death and revival
                // from the death day.
                MenuItem m = menu.add(0, DCD, 0, mContext.getString(R.string.patient_menu_label_revive));
                SpannableString s = new SpannableString(m.getTitle().toString());
                s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), 0);
                m.setTitle(s);
            }

        }
    }

    @Override
    public boolean onSelectedItem(MenuItem pItem) {
        // Item ids are the bit constants. Ids not in the switch are ignored, yet true is still
        // returned, so the selection counts as handled.
        int item = pItem.getItemId();
        switch(item) {
            case NEW_APPOINTMENT:
                newAppointment();
                break;

            case PHONE:
                // The number is read from mPatient at selection time, not from the entry title.
                call(mPatient.getPhone());
                break;

            case MOBILE:
                call(mPatient.getPortablePhone());
                break;

            case NAVIGATION:
                navigation();
                break;

            case LOCATION:
                location();
                break;

            case ANALYSIS_RESULT:
                // The patient is handed over only to build the intent. The rest is left to the
                // activity.
                Intent intentAnalysis = AnalysisResultsActivity.newInstance(mContext, mPatient);
                mContext.startActivity(intentAnalysis);
                break;

            case AES:
                Intent intentAes = AesActivity.newInstance(mContext, mPatient);
                mContext.startActivity(intentAes);
                break;

            case DCD:
                // Toggles the death state, see kill().
                kill();
                break;
        }
        return true;
    }

    private void newAppointment() {
        Intent intent = EventActivity.newInstance(mContext, mPatient);
        mContext.startActivity(intent);
    }

    /**
     * Logs a tracker event first. This needs mContext to be an Activity whose application is a
     * ThuitApplication.
     */
    private void call(final String pPhone) {
        ((ThuitApplication) ((Activity) mContext).getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("patient call")
                .build());

        // The call intent is started only in the granted callback, so nothing is dialed before
        // permission is known.
        PermissionRequest.checkCallPermission((Activity) mContext, new PermissionCallback() {
            @Override
            public void permissionGranted() {
                Intent intent = new Intent(Intent.ACTION_CALL);
                // ACTION_CALL with a tel: URI dials at once. For example "0601" becomes
                // "tel:0601".
                intent.setData(Uri.parse(String.format("tel:%s", pPhone)));
                mContext.startActivity(intent);
            }

            @Override
            public void permissionRefused() {
                // On refusal only an error dialog is shown and no call is made.
                new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getString(R.string._error))
                        .setMessage(mContext.getString(R.string.permission_error_phone))
                        .setPositiveButton(android.R.string.ok, null)
                        .create().show();
            }
        });
    }

    private void navigation() {
        ((ThuitApplication) ((Activity) mContext).getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory("ui_action")
                .setAction("button_press")
                .setLabel("patient gps")
                .build());

        // A null URI means no destination could be built. A toast is shown and nothing else
        // happens.
        String uri = GeocodingUtils.getNavigationUri(mPatient);
        if(uri == null) {
            Toast.makeText(mContext, mContext.getString(R.string.patient_menu_error_destination), Toast.LENGTH_LONG).show();
            return;
        }

        Uri gmmIntentUri = Uri.parse(uri);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        // Restricts the intent to the Google Maps package. If it is not installed, resolveActivity
        // returns null and the selection silently does nothing.
        mapIntent.setPackage("com.google.android.apps.maps");
        // Attempt to start an activity that can handle the Intent
        if (mapIntent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(mapIntent);
        }
    }

    private void location() {
        // Asks for confirmation before overwriting the stored coordinates. "No" dismisses the
        // dialog without changes.
        new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.patient_menu_label_location_title))
                .setMessage(mContext.getString(R.string.patient_menu_label_location))
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface pDialog, int pWhich) {
                        savePosition();
                    }
                })
                .create().show();
    }

    private void savePosition() {
        // Récupère les nouvelles coordonnées du PAD
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        // Current device position. When it is null, a toast is shown and nothing is written.
        LatLng latLng = GeocodingUtils.getMyLocation(locationManager);
        if(latLng == null) {
            Toast.makeText(mContext, mContext.getString(R.string.patient_menu_error_location), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            PatientDaoImpl dao = new PatientDaoImpl(mContext);
            // The record is read again from the database, so only latitude and longitude change.
            // mPatient is given the same coordinates once the record is saved.
            PatientBeans beans = dao.find(mEnvironment, mPatient.getPK());
            beans.setLatitude(latLng.latitude);
            beans.setLongitude(latLng.longitude);
            dao.update(mEnvironment, beans);
            mPatient.setLatitude(latLng.latitude);
            mPatient.setLongitude(latLng.longitude);
        } catch (DaoException pE) {
            // A DaoException from find or update skips the assignments to mPatient, leaving the
            // in-memory coordinates unchanged. The user sees only a generic error.
            Log.e(TAG, "error", pE);
            Toast.makeText(mContext, mContext.getString(R.string._error), Toast.LENGTH_LONG).show();
        }
    }

    // ----- mise a mort du patient
    private void kill() {
        // The death day chooses the direction: null records a death, otherwise the death day is
        // cleared.
        if(mPatient.getDeathday() == null) {
            // patient en vie
            DatePicker datePicker = DatePicker.newInstance(null, new Date());
            datePicker.setCallBack(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(android.widget.DatePicker pDatePicker, int pYear, int pMonthOfYear, int pDayOfMonth) {
                    // Both DatePicker and Calendar use zero-based months, so the month passes
                    // through unchanged. Milliseconds keep whatever value the calendar had when it
                    // was created.
                    Calendar deathday = new GregorianCalendar();
                    deathday.set(pYear, pMonthOfYear, pDayOfMonth, 0, 0, 0);
                    mPatient.setDeathday(deathday.getTime());
                    // Marked unsynced before the local update, so the record stays pending until
                    // PatientSave succeeds.
                    mPatient.setSync(false);

                    try {
                        // The local update comes first. If it throws, PatientSave is not started,
                        // but closeMenu still runs.
                        new PatientDaoImpl(mContext).update(mEnvironment, mPatient);
                        new PatientSave(mContext, mEnvironment).execute(mPatient);
                    } catch (DaoException pE) {
                        Log.e(TAG, "Impossible de sauvegarder le patient", pE);
                    }
                    // Reached only when a date is chosen. Dismissing the picker leaves the patient
                    // unchanged and the callback uncalled.
                    closeMenu(DCD);
                }
            });
            // Uses the framework FragmentManager because DatePicker extends
            // android.app.DialogFragment.
            datePicker.show(((Activity)mContext).getFragmentManager(), "Date Picker");

        } else {
            // patient déjà mort
            mPatient.setDeathday(null);
            mPatient.setSync(false);

            try {
                new PatientDaoImpl(mContext).update(mEnvironment, mPatient);
                new PatientSave(mContext, mEnvironment).execute(mPatient);
            } catch (DaoException pE) {
                Log.e(TAG, "Impossible de sauvegarder le patient", pE);
            }
            // Notifies the callback as in the death branch, even when the local save failed.
            closeMenu(DCD);
        }

    }

    /**
     * Passes the action id so the listener can tell which action finished. In this class only DCD
     * is passed.
     */
    private void closeMenu(int pEvent)  {
        if(mCallback != null) {
            mCallback.onClose(this, mPatient, pEvent);
        }
    }

    // ----- Classes internes
    class PatientSave extends PadAsyncTask<PatientBeans, Void, PatientBeans> {
        /**
         * The context and environment are passed to PadAsyncTask, which doIt reads back through
         * getContext() and getEnvironment().
         */
        public PatientSave(Context pContext, Environment pEnvironment) {
            super(pContext, pEnvironment);
        }

        @Override
        protected PatientBeans doIt(PatientBeans... pPatients) throws DaoException, LoginException,
                UpdateException, ResetException {
            // Only the first patient is used. Callers pass exactly one, as kill() does.
            PatientBeans patient = pPatients[0];
            // Fully qualified because the imported PatientDaoImpl is the SQL one; this is the REST
            // DAO.
            fr.raldario.core.dao.rest.PatientDaoImpl dao = new fr.raldario.core.dao.rest.PatientDaoImpl(getContext());
            // The saved patient is returned as the task result to PadAsyncTask.
            return dao.saveByExternalPK(getEnvironment(), patient);
        }
    }

    /**
     * Receives the menu, the patient and the option bit of the action that completed.
     */
    public interface PatientMenuCallBack {
        void onClose(PatientMenu pMenu, PatientBeans pPatient, int pOption);
    }
}
