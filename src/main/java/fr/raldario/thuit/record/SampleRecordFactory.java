/*
 * Builds SampleRecord objects in one of two ways: from a patient, by first filling a new
 * appointment with defaults taken from the environment, the patient's last appointment and local
 * catalogs, or from an existing appointment. The callback variants of create may first run one or
 * two background server fetches, renewable appointments and then patient attachments, chosen by
 * two sampler flags. Only after those fetches do they load attachments from the local database and
 * hand the record to the caller. The variants that return a record skip the fetches and load
 * attachments directly on the calling thread. Attachment loading merges the appointment's own
 * facts with the latest document of each configured type and sorts them newest first.
 */
package fr.raldario.thuit.record;

import android.content.Context;
import android.util.Log;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.rest.utils.Asynchronous;
import fr.raldario.core.dao.rest.utils.LoginException;
import fr.raldario.core.dao.rest.utils.ResetException;
import fr.raldario.core.dao.rest.utils.UpdateException;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.sql.EnterpriseDaoImpl;
import fr.raldario.core.dao.sql.FactDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit.R;
import fr.raldario.thuit.environment.Environment;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.dao.rest.ThuitFactDaoImpl;
import fr.raldario.thuit_core.dao.sql.AppointmentDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitCatalogDaoImpl;
import fr.raldario.thuit_core.dao.sql.ThuitEnterpriseDaoImpl;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.HttpStatusCodeException;

public class SampleRecordFactory {

    /**
     * Crée une RDV par défaut pour un patient.
     *
     * @param pContext     contexte applicatif
     * @param pEnvironment environnement
     * @param pPatient     patient
     * @return RDV
     */
    private static AppointmentBeans createAppointment(Context pContext, Environment pEnvironment, PatientBeans pPatient, Date pDate) {

        SamplerBeans sampler = pEnvironment.getSampler();
        AppointmentBeans appointment = new AppointmentBeans();
        // dateFait gets the moment of creation while date gets the caller's date, so the two
        // differ when, for example, tomorrow's appointment is built today.
        Date current = new Date();
        appointment.setStatus(AppointmentBeans.Status.TODO);
        appointment.setDateFait(current);
        appointment.setDate(pDate);
        appointment.setReportId("-1");
        // Choix par défaut du préleveur et de l'établissement d'où s'effectue le prélèvement
        appointment.setSamplerPK(sampler.getServerPK());

        // A sampler with the substitute function takes its sampling establishment from the user's
        // keys. Any other sampler uses its own establishment PK.
        if (pEnvironment.getSampler().getFonctionId().equals(SamplerBeans.SAMPLER_FUNCTION_REMPLACEMENT)) {

            List<UserKeyBeans> keys = new LinkedList<UserKeyBeans>(pEnvironment.getUser().getKeys());
            UserKeyBeans key = null;
            Iterator<UserKeyBeans> it = keys.iterator();
            // The loop does not stop at the first match, so when several keys carry that form
            // field the last one in the list wins. With no match, the establishment sample PK
            // stays unset.
            while (it.hasNext()) {
                UserKeyBeans curKey = it.next();
                if (curKey.getFormFieldId().equals(UserKeyBeans.REMPLACEMENT_SAMPLER_ESTABLISHMENT_SAMPLE)) {
                    key = curKey;
                }
            }
            if (key != null) {
                appointment.setEstablishmentSamplePK(Long.toString(key.getDataId()));
            }

        } else {
            appointment.setEstablishmentSamplePK(sampler.getEstablishmentSamplerPK());
        }

        appointment.setLibel(pContext.getString(R.string.appointment_title));
        appointment.setPhoneSamplePK(pEnvironment.getSampler().getPhoneSamplePK());
        appointment.setPrescription(new PrescriptionBeans());
        appointment.setPatient(pPatient);

        // The lookup uses the patient's local PK, and null means no prior appointment. If a
        // DaoException is thrown partway, fields set before it are kept and later ones stay empty.
        try {
            AppointmentBeans lastAppointment = new AppointmentDaoImpl(pContext).findLast(pEnvironment, pPatient.getPK());
            if (lastAppointment != null) {
                // Mode de transmission des resultats par défaut = celui du depier prelevement
                appointment.setTransmissionModeResultPK(lastAppointment.getTransmissionModeResultPK());
                // Mode de prise en charge du prélèvement
                appointment.setLaboratoryCarePK(getDefaultLaboratoryCarePK(pContext, pEnvironment, lastAppointment));
                // Poids du patient
                appointment.setPatientWeight(lastAppointment.getPatientWeight());

            } else {
                // With null, getDefaultLaboratoryCarePK always returns the establishment's default
                // care PK. Patient weight stays unset on this path.
                appointment.setLaboratoryCarePK(getDefaultLaboratoryCarePK(pContext, pEnvironment, null));
                appointment.setTransmissionModeResultPK(new CatalogDaoImpl(pContext).findDefault(pEnvironment, CatalogDao.TYPE_TRANSMISSION_PATIENT).getServerPK());
            }
        } catch (DaoException e) {
            // En cas d'erreur, les valeurs par défaut restent non renseignées
        }

        return appointment;
    }

    /**
     * Retourne une valeur par défaut de la pk du mode de prise en charge du prélèvement
     * Si la configuration permet de choisir ou qu'une valeur n'a jamais été choisi, on prend le mode de prise
     * en charge commun à l'établissement de prelevement et a l'établissement courant.
     * Sinon on reprend la dernière valeur choisie
     *
     * @param pContext      context
     * @param pEnvironment  environnement
     * @param pLastDepier   dernier dépier de prelevement du patient
     * @return              une pk pour le mode de prise en charge
     */
    private static String getDefaultLaboratoryCarePK(Context pContext, Environment pEnvironment, AppointmentBeans pLastDepier) {
        // Reusing the last value needs all three conditions: a prior appointment, the sampler's
        // multiple-care flag equal to "0", and the last PK still allowed for this sampler.
        // Example: flag "0" with last PK "42" allowed gives "42"; any other flag, or "42" not
        // allowed, gives the establishment default.
        if (pLastDepier != null
                && "0".equals(pEnvironment.getSampler().getLaboratoryCareMultiplePK())
                && isValidEnterprisePK(pContext, pEnvironment, pLastDepier.getLaboratoryCarePK())) {
            return pLastDepier.getLaboratoryCarePK();
        } else {
            return pEnvironment.getEstablishmentCareDefault().getServerPK();

        }
    }

    /**
     * Detetermine si uune pk donné correspond à un laboratoire de la liste des entreprises disponibles
     * pour l'établissement courant
     *
     * @param pContext      contexte
     * @param pEnvironment  environnement
     * @param pEnterprisePK pk de l'entreprise
     * @return boolean
     */
    private static boolean isValidEnterprisePK(Context pContext, Environment pEnvironment, String pEnterprisePK) {
        // The PK must first exist among local enterprises; an unknown PK returns false without
        // reading the allowed list.
        EnterpriseBeans lEnterprise = new EnterpriseDaoImpl(pContext).findByServerPK(pEnvironment, pEnterprisePK);
        if (lEnterprise != null) {
            // The allowed list is filtered by the sampler's server PK. The first entry whose
            // server PK equals the given one returns true, and an empty list returns false.
            List<EnterpriseBeans> lEnterpriseList = new ThuitEnterpriseDaoImpl(pContext).findByEntityType(pEnvironment, -112L, pEnvironment.getSampler().getServerPK(), null);
            for (EnterpriseBeans ent : lEnterpriseList) {
                if (ent.getServerPK().equals(pEnterprisePK)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void create(final Context pContext, final Environment pEnvironment, final PatientBeans pPatient, final SampleRecordFactoryCallback pCallback) {
        // The current moment becomes the appointment date.
        create(pContext, pEnvironment, pPatient, new Date(), pCallback);
    }

    public static void create(final Context pContext, final Environment pEnvironment, final PatientBeans pPatient, final Date pDate, final SampleRecordFactoryCallback pCallback) {
        // createAppointment runs on the calling thread, including its local database reads, before
        // any background task starts.
        final AppointmentBeans appointment = createAppointment(pContext, pEnvironment, pPatient, pDate);
        final SampleRecord record = new SampleRecord(appointment);
        loadData(pContext, pEnvironment, record, pCallback);
    }

    public static void create(final Context pContext, final Environment pEnvironment, final AppointmentBeans pAppointment, final SampleRecordFactoryCallback pCallback) {
        // The given appointment is used as is, without any defaults filled in.
        final SampleRecord record = new SampleRecord(pAppointment);
        loadData(pContext, pEnvironment, record, pCallback);
    }


    /**
     * Every branch ends with loadAttachment followed by pCallback.success. Task failures only
     * choose the next step, and pCallback.failure is never called here. Example: prescription flag
     * "0" with pictures flag "1" runs only RenewableSync, while both flags at "1" run no
     * background task.
     */
    private static void loadData(final Context pContext, final Environment pEnvironment, final SampleRecord pRecord, final SampleRecordFactoryCallback pCallback) {

        // With the prescription flag at "0", the renewable fetch runs first. The attachment fetch
        // can only follow from its success callback.
        if ("0".equals(pEnvironment.getSampler().getPhonePrescriptionPK())) {
            new RenewableSync(pContext, pEnvironment, new Callback() {
                @Override
                public void success() {
                    if ("0".equals(pEnvironment.getSampler().getMultiPictsPk())) {
                        new AttachmentSync(pContext, pEnvironment, new Callback() {
                            @Override
                            public void success() {
                                // The local load runs in the completion callback, so it happens
                                // after the remote fetch has finished.
                                loadAttachment(pContext, pEnvironment, pRecord);
                                pCallback.success(pRecord);
                            }

                            @Override
                            public void failure(Exception pE) {
                                loadAttachment(pContext, pEnvironment, pRecord);
                                pCallback.success(pRecord);
                            }
                        }).execute(pRecord);
                    } else {
                        loadAttachment(pContext, pEnvironment, pRecord);
                        pCallback.success(pRecord);
                    }
                }

                @Override
                public void failure(Exception pE) {
                    // When the renewable fetch fails, the attachment fetch is skipped even if the
                    // pictures flag is "0".
                    loadAttachment(pContext, pEnvironment, pRecord);
                    pCallback.success(pRecord);
                }
            }).execute(pRecord);

        } else if ("0".equals(pEnvironment.getSampler().getMultiPictsPk())) {
            new AttachmentSync(pContext, pEnvironment, new Callback() {
                @Override
                public void success() {
                    loadAttachment(pContext, pEnvironment, pRecord);
                    pCallback.success(pRecord);
                }

                @Override
                public void failure(Exception pE) {
                    loadAttachment(pContext, pEnvironment, pRecord);
                    pCallback.success(pRecord);
                }
            }).execute(pRecord);

        } else {

            // With neither flag at "0", attachments load at once on the calling thread, and the
            // callback fires before create returns.
            loadAttachment(pContext, pEnvironment, pRecord);
            pCallback.success(pRecord);
        }
    }

    /**
     * Permet de créer un dossier sans passer par le callback
     *
     * @param pContext         context
     * @param pEnvironment     environnement
     * @param pPatient         patient
     * @return SampleRecord
     */
    public static SampleRecord create(Context pContext, Environment pEnvironment, PatientBeans pPatient) {
        // Unlike the callback variants, no server fetch runs here, and the caller's thread blocks
        // until the local reads finish.
        return create(pContext, pEnvironment, pPatient, new Date());
    }

    /**
     * Permet de créer un dossier sans passer par le callback
     *
     * @param pContext         context
     * @param pEnvironment     environnement
     * @param pPatient         patient
     * @param pDate            date du rdv
     * @return SampleRecord
     */
    public static SampleRecord create(Context pContext, Environment pEnvironment, PatientBeans pPatient, Date pDate) {
        AppointmentBeans appointment = createAppointment(pContext, pEnvironment, pPatient, pDate);
        // The new appointment gets the same defaults as in the callback path, but attachments come
        // only from the local database.
        return create(pContext, pEnvironment, appointment);
    }

    /**
     * Permet de créer un dossier sans passer par le callback
     *
     * @param pContext         context
     * @param pEnvironment     environnement
     * @param pAppointment     rdv
     * @return SampleRecord
     */
    public static SampleRecord create(Context pContext, Environment pEnvironment, AppointmentBeans pAppointment) {
        SampleRecord lRecord = new SampleRecord(pAppointment);
        // A loading error is only logged, so the returned record may have an empty attachment
        // list.
        loadAttachment(pContext, pEnvironment, lRecord);

        return lRecord;
    }

    private static void loadAttachment(Context pContext, Environment pEnvironment, SampleRecord pRecord) {
        try {

            // On va trier les fichiers plus récents aux plus anciens
            List<FactBeans> attachments = new LinkedList<FactBeans>();
            List<FactBeans> lCurrentFacts;
            FactDaoImpl dao = new FactDaoImpl(pContext);
            // The starting set is the facts whose father is this appointment.
            lCurrentFacts = dao.findByFather(pEnvironment, pRecord.getAppointment());

            attachments.addAll(lCurrentFacts);
            // For each configured document type, the patient's latest document of that type is
            // added on top of the appointment's own facts, unless it is already one of them.
            List<CatalogBeans> documentTypes = new ThuitCatalogDaoImpl(pContext).findPatientAttachmentDocumentType(pEnvironment, pEnvironment.getParams().getAppointmentDocumentTypeIdList());
            for (CatalogBeans documentType : documentTypes) {
                FactBeans doc = new FactDaoImpl(pContext).findLastDocument(pEnvironment, documentType.getServerPK(), pRecord.getAppointment().getPatient());
                // contains relies on FactBeans equality, so a latest document already among the
                // appointment's facts is not added twice.
                if (doc != null && !attachments.contains(doc)) {
                    attachments.add(doc);
                }
            }
            Collections.sort(attachments, new Comparator<FactBeans>() {
                @Override
                public int compare(FactBeans o1, FactBeans o2) {
                    // Newest first. Facts with equal dateFait are all kept, in the order they were
                    // added. Facts at 12:00, 12:00 and 10:00 give three entries.
                    return o2.getDateFait().compareTo(o1.getDateFait());
                }
            });
            // Results are appended after the record's existing entries, so loading twice into one
            // record holds each fact twice. Because this is the last step, nothing is appended if
            // any lookup throws.
            pRecord.getAttachments().addAll(attachments);
        } catch (DaoException e) {
            // The error reaches only the log; the record keeps its previous attachments and the
            // caller is not told.
            Log.e("fr.raldario", "Erreur lors du chargement des pièces jointes", e);
        }

    }

    /**
     * Internal completion signal for the two background fetches. It carries no data, only whether
     * the task ended in success or failure.
     */
    private interface Callback {
        void success();

        void failure(Exception pE);
    }

    /**
     * Public result hook for the callback variants of create; in this class only success is ever
     * called.
     */
    public interface SampleRecordFactoryCallback {
        void success(SampleRecord pRecord);

        void failure(Exception pE);
    }

    /**
     * Background task that asks the server for the patient's renewable appointments. The returned
     * value is not read; the task only sequences loadData. A patient without a server PK skips the
     * call and still ends in success.
     */
    private static class RenewableSync extends Asynchronous<SampleRecord, Void, Void> {

        private Context mContext;
        private Environment mEnvironment;
        private Callback mCallback;

        RenewableSync(Context pContext, Environment pEnvironment, Callback pCallback) {
            super(pContext);
            mContext = pContext;
            mEnvironment = pEnvironment;
            mCallback = pCallback;
        }

        @Override
        protected Void doIt(SampleRecord... pParams) throws DaoException, LoginException, UpdateException, ResetException {
            // An HTTP error status is swallowed, so the task still reports success and loadData
            // goes on as if the fetch had worked.
            try {
                AppointmentBeans lAppointment = pParams[0].getAppointment();
                if (lAppointment.getPatient().getServerPK() != null) {
                    fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl dao = new fr.raldario.thuit_core.dao.rest.AppointmentDaoImpl(mContext);
                    dao.findRenewableByPatient(mEnvironment, lAppointment.getPatient().getServerPK());
                }
            } catch (HttpStatusCodeException e) {
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(Void pVoid) {
            mCallback.success();
        }

        /**
         * Each failure route, whatever its exception type, ends in the same failure callback.
         */
        @Override
        protected void onFailExecute(Exception pException) {
            mCallback.failure(pException);
        }

        @Override
        protected void onLoginFailExecute(LoginException pException) {
            mCallback.failure(pException);
        }

        @Override
        protected void onUpdateException(UpdateException pException) {
            mCallback.failure(pException);
        }

        @Override
        protected void onResetException(ResetException pException) {
            mCallback.failure(pException);
        }
    }

    /**
     * Follows the same pattern as RenewableSync, but fetches the patient's attachments for the
     * appointment's server PK. Its result is likewise not read.
     */
    private static class AttachmentSync extends Asynchronous<SampleRecord, Void, Void> {

        private Context mContext;
        private Environment mEnvironment;
        private Callback mCallback;

        AttachmentSync(Context pContext, Environment pEnvironment, Callback pCallback) {
            super(pContext);
            mContext = pContext;
            mEnvironment = pEnvironment;
            mCallback = pCallback;
        }

        @Override
        protected Void doIt(SampleRecord... pParams) throws DaoException, LoginException, UpdateException, ResetException {
            // HTTP error statuses are swallowed here too, so an HTTP error status leads loadData
            // down the same path as success.
            try {
                AppointmentBeans lAppointment = pParams[0].getAppointment();
                if (lAppointment.getPatient().getServerPK() != null) {
                    ThuitFactDaoImpl dao = new ThuitFactDaoImpl(mContext);
                    dao.findPatientAttachment(mEnvironment, lAppointment.getPatient().getServerPK(), lAppointment.getServerPK());
                }
            } catch (HttpStatusCodeException e) {
            }
            return null;
        }

        @Override
        protected void onSuccessExecute(Void pVoid) {
            mCallback.success();
        }

        @Override
        protected void onFailExecute(Exception pException) {
            mCallback.failure(pException);
        }

        @Override
        protected void onLoginFailExecute(LoginException pException) {
            mCallback.failure(pException);
        }

        @Override
        protected void onUpdateException(UpdateException pException) {
            mCallback.failure(pException);
        }

        @Override
        protected void onResetException(ResetException pException) {
            mCallback.failure(pException);
        }
    }
}
