/*
 * Reads and writes appointment rows through ORMLite query builders, each call scoped by an
 * Environment, and carries writes on to the appointment's patient, prescription and child lists.
 * The child lists are analyses, drugs, samples, barcodes and sentences. Several finders skip rows
 * whose dateO is set, and most pass their results through fillAppointment. That method refreshes
 * the linked patient and prescriptions and attaches to each analysis its biology analysis, found
 * by server key. Writes store the prescription first, and for create also a new patient, then the
 * appointment row, then point every child at the appointment and save each list through its own
 * DAO. update and save end by deleting stored children that the lists no longer hold, and each
 * caught SQLException is rethrown wrapped in DaoException.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.CatalogDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.sql.BiologyAnalysisDaoImpl;
import fr.raldario.core.dao.sql.PatientDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.SampleBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;
import fr.raldario.thuit_core.dao.AppointmentDao;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppointmentDaoImpl extends AbstractDao<AppointmentBeans> implements AppointmentDao {

    public AppointmentDaoImpl(Context context) {
        super(context);
    }

    /**
     * Returns every appointment row of the environment with no filter, no ordering and no
     * fillAppointment step, so linked objects stay as the query loaded them.
     */
    public List<AppointmentBeans> find(Environment environment) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Long> query = getDao(environment, AppointmentBeans.class).queryBuilder();

            return query.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    @Override
    public AppointmentBeans find(Environment environment, String internalPK) {
        return null;
    }

    /**
     * Counts the sampler's appointments without dateO whose planned date lies in from..to, with
     * both bounds inclusive through ge and le. Each trailing and() joins the clause before it to
     * the next, so the four tests form one conjunction. Example: with to at 18:00, an appointment
     * at 18:00 counts and one at 18:00:01 does not.
     */
    public int countBySampler(Environment environment, String samplerPK, Date from, Date to) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Long> query = getDao(environment, AppointmentBeans.class).queryBuilder();

            Where<AppointmentBeans, Long> where = query.where();
            where.eq("samplerPK", samplerPK).and();
            where.ge("date", from).and();
            where.le("date", to).and();
            where.isNull("dateO");

            // countOf runs a SELECT COUNT over the same WHERE instead of loading the rows.
            return (int) query.countOf();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Lists the sampler's appointments without dateO, oldest date first, each one filled with its
     * patient, prescriptions and biology analyses.
     */
    public List<AppointmentBeans> findBySampler(Environment environment, String samplerPK) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Long> query = getDao(environment, AppointmentBeans.class).queryBuilder();

            Where<AppointmentBeans, Long> where = query.where();
            where.eq("samplerPK", samplerPK).and();
            where.isNull("dateO");

            return fillAppointment(environment, query.orderBy("date", true).query());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Same as the two-argument form, plus a filter on a single establishmentSampleId.
     */
    public List<AppointmentBeans> findBySampler(Environment environment, String samplerPK, Long establishmentSampleId) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Long> query = getDao(environment, AppointmentBeans.class).queryBuilder();

            Where<AppointmentBeans, Long> where = query.where();
            where.eq("samplerPK", samplerPK).and();
            where.eq("establishmentSampleId", establishmentSampleId).and();
            where.isNull("dateO");

            return fillAppointment(environment, query.orderBy("date", true).query());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Returns the sampler's appointments that fall on the calendar day of date. When dateSample is
     * null the planned date must fall in that day; otherwise the actual dateSample must. Example:
     * planned on Monday but sampled on Tuesday, the appointment is found by querying Tuesday and
     * not by querying Monday.
     */
    @Override
    public List<AppointmentBeans> findBySampler(Environment environment, String samplerPK, String idSampler, Date date) throws DaoException {
        // The bounds of the day are inclusive in the ge and le tests below.
        Date from = DateUtils.startOfDay(date);
        Date to = DateUtils.endOfDay(date);

        try {
            QueryBuilder<AppointmentBeans, Long> query = getDao(environment, AppointmentBeans.class).queryBuilder();

            // ORMLite keeps the clauses on one stack, and and(...) or or(...) with arguments
            // combines the clauses just pushed. The day window therefore becomes one bracketed OR
            // before the next conditions are chained on with and().
            Where<AppointmentBeans, Long> where = query.where();
            where.or(
                    where.and(where.isNull("dateSample"), where.ge("date", from), where.le("date", to)),
                    where.and(where.isNotNull("dateSample"), where.ge("dateSample", from), where.le("dateSample", to)));
            where.and();
            where.eq("samplerPK", samplerPK);
            // idSampler is optional: null widens the result to every establishment of the sampler.
            if (idSampler != null) {
                where.and();
                where.eq("establishmentSampleId", idSampler);
            }
            where.and();
            where.isNull("dateO");

            return fillAppointment(environment, query.orderBy("date", true).query());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Finds appointments that are over, synced and without dateO, joined to a prescription that is
     * not itself a renewal (original null) and whose renewal date is today or later. The
     * descending dateRenewal order is set on the joined prescription query.
     */
    public List<AppointmentBeans> findRenewables(Environment environment) throws DaoException {
        try {
            // Truncating to midnight in the default time zone lets a renewal dated earlier today
            // still qualify. Example: at 15:30 the cutoff is 00:00, so a dateRenewal of 09:00
            // today passes ge.
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            QueryBuilder<AppointmentBeans, Long> appointmentQuery = getDao(environment, AppointmentBeans.class).queryBuilder();
            Where<AppointmentBeans, Long> where = appointmentQuery.where();
            where.isNull("dateO").and();
            where.eq("over", true).and();
            where.eq("sync", true);

            QueryBuilder<PrescriptionBeans, Long> prescriptionQuery = getDao(environment, PrescriptionBeans.class).queryBuilder();
            Where<PrescriptionBeans, Long> prescriptionWhere = prescriptionQuery.where();
            prescriptionWhere.isNotNull("dateRenewal").and();
            prescriptionWhere.ge("dateRenewal", today.getTime()).and();
            prescriptionWhere.isNull("original");
            prescriptionQuery.orderBy("dateRenewal", false);

            // Inner join through the appointment's prescription link, so appointments with no
            // matching prescription row are dropped.
            appointmentQuery.join(prescriptionQuery);
            return fillAppointment(environment, appointmentQuery.query());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Like findRenewables but for one patient, without the over condition and ordered by renewal
     * date ascending. Instead of fillAppointment it refreshes the prescription and its original
     * and attaches the biology analyses inline.
     */
    @Override
    public List<AppointmentBeans> findRenewableByPatient(Environment environment, String patientPK) throws DaoException {
        try {
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            QueryBuilder<AppointmentBeans, Long> appointmentQuery = getDao(environment, AppointmentBeans.class).queryBuilder();
            Where<AppointmentBeans, Long> where = appointmentQuery.where();
            where.eq("sync", true).and();
            where.isNull("dateO");

            Dao<PrescriptionBeans, Long> prescriptionDao = getDao(environment, PrescriptionBeans.class);
            QueryBuilder<PrescriptionBeans, Long> prescriptionQuery = prescriptionDao.queryBuilder();
            Where<PrescriptionBeans, Long> prescriptionWhere = prescriptionQuery.where();
            prescriptionWhere.ge("dateRenewal", today.getTime()).and();
            prescriptionWhere.isNotNull("dateRenewal").and();
            prescriptionWhere.isNull("original");
            prescriptionQuery.orderBy("dateRenewal", true);

            appointmentQuery.join(prescriptionQuery);

            QueryBuilder<PatientBeans, Long> patientQuery = getDao(environment, PatientBeans.class).queryBuilder();
            Where<PatientBeans, Long> patientWhere = patientQuery.where();
            patientWhere.eq("internalPK", patientPK);

            // The second join keeps only appointments of the patient with this internalPK.
            appointmentQuery.join(patientQuery);
            List<AppointmentBeans> appointments = appointmentQuery.query();

            for (AppointmentBeans appointment : appointments) {
                // refresh reloads the linked prescription's columns from its own table.
                prescriptionDao.refresh(appointment.getPrescription());
                prescriptionDao.refresh(appointment.getPrescription().getOriginal());

                for (AnalysisBeans analysis : appointment.getAnalysisList()) {
                    // A new BiologyAnalysisDaoImpl is built for each analysis to look up the
                    // catalogue entry by the analysis's server key.
                    analysis.setAnalysis(new BiologyAnalysisDaoImpl(mContext).findByServerPK(environment, analysis.getAnalysisPK()));
                }
            }

            return appointments;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Newest appointment of the patient by date, whatever its dateO. queryForFirst yields null
     * when the patient has none, and the result is not filled.
     */
    public AppointmentBeans findLast(Environment environment, String patientPK) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Long> appointmentQuery = getDao(environment, AppointmentBeans.class).queryBuilder();
            appointmentQuery.orderBy("date", false);

            QueryBuilder<PatientBeans, Long> patientQuery = getDao(environment, PatientBeans.class).queryBuilder();
            Where<PatientBeans, Long> patientWhere = patientQuery.where();
            patientWhere.eq("internalPK", patientPK);

            appointmentQuery.join(patientQuery);

            return appointmentQuery.queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * All appointments of the patient, newest first, keeping only those with at least one analysis
     * before they are filled.
     */
    public List<AppointmentBeans> findByPatient(Environment environment, String patientPK) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Long> appointmentQuery = getDao(environment, AppointmentBeans.class).queryBuilder();
            appointmentQuery.orderBy("date", false);

            QueryBuilder<PatientBeans, Long> patientQuery = getDao(environment, PatientBeans.class).queryBuilder();
            Where<PatientBeans, Long> patientWhere = patientQuery.where();
            patientWhere.eq("internalPK", patientPK);

            appointmentQuery.join(patientQuery);

            List<AppointmentBeans> beans = appointmentQuery.query();

            // Removing through the iterator avoids ConcurrentModificationException while walking
            // the result list.
            for (Iterator<AppointmentBeans> iterator = beans.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getAnalysisList().isEmpty()) {
                    iterator.remove();
                }
            }

            return fillAppointment(environment, beans);
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Latest appointments of the sampler, newest first. The row cap is applied in SQL before
     * appointments without analyses are dropped, so fewer rows than the cap can come back.
     * Example: three rows fetched and one with an empty analysis list gives two.
     */
    public List<AppointmentBeans> findLast(Environment environment, String samplerPK, int max) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Long> appointmentQuery = getDao(environment, AppointmentBeans.class).queryBuilder();
            appointmentQuery.where().eq("samplerPK", samplerPK);
            appointmentQuery.orderBy("date", false);
            appointmentQuery.limit(3L);

            List<AppointmentBeans> beans = appointmentQuery.query();

            for (Iterator<AppointmentBeans> iterator = beans.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getAnalysisList().isEmpty()) {
                    iterator.remove();
                }
            }

            return fillAppointment(environment, beans);
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Finds a row by the key the server assigned. The result is returned as loaded, without
     * fillAppointment, and is null when no row matches.
     */
    @Override
    public AppointmentBeans findByServerPK(Environment environment, String serverPK) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Long> appointmentQuery = getDao(environment, AppointmentBeans.class).queryBuilder();
            Where<AppointmentBeans, Long> appointmentWhere = appointmentQuery.where();
            appointmentWhere.eq("serverPK", serverPK);

            return appointmentQuery.queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Unsynced appointments of the sampler that are either in created status, or in to-do status
     * with a dateSample newer than twelve hours ago. Example: at 20:00 the cutoff is 08:00, so a
     * to-do sampled at 09:00 is returned and one sampled at 07:00 is not.
     */
    public List<AppointmentBeans> findNotSync(Environment environment, Long samplerPK) throws DaoException {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.HOUR_OF_DAY, -12);

            QueryBuilder<AppointmentBeans, Long> appointmentQuery = getDao(environment, AppointmentBeans.class).queryBuilder();
            Where<AppointmentBeans, Long> appointmentWhere = appointmentQuery.where();
            // The three arguments of and(...) are combined as one conjunction; inside or(...), the
            // chained gt().and().eq() counts as a single clause.
            appointmentWhere.and(
                    appointmentWhere.eq("sync", false),
                    appointmentWhere.eq("samplerPK", samplerPK),
                    appointmentWhere.or(
                            appointmentWhere
                                    .gt("dateSample", calendar.getTime())
                                    .and()
                                    .eq("communicationStatusId", CatalogDao.STATUS_APPOINTMENT_TODO),
                            appointmentWhere.eq("communicationStatusId", CatalogDao.STATUS_APPOINTMENT_CREATED)));

            return fillAppointment(environment, appointmentQuery.query());
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Appointments planned before limit whose prescription has no renewal date or one before
     * limit, so a renewal still due at limit keeps its appointment out of the result. Prescription
     * refresh and analysis lookup are done inline here.
     */
    public List<AppointmentBeans> findOlder(Environment environment, Date limit) throws DaoException {
        try {
            QueryBuilder<AppointmentBeans, Long> appointmentQuery = getDao(environment, AppointmentBeans.class).queryBuilder();
            Where<AppointmentBeans, Long> appointmentWhere = appointmentQuery.where();
            appointmentWhere.lt("date", limit);

            Dao<PrescriptionBeans, Long> prescriptionDao = getDao(environment, PrescriptionBeans.class);
            QueryBuilder<PrescriptionBeans, Long> prescriptionQuery = prescriptionDao.queryBuilder();
            Where<PrescriptionBeans, Long> prescriptionWhere = prescriptionQuery.where();
            // or() joins the two prescription tests so either one is enough.
            prescriptionWhere.lt("dateRenewal", limit).or();
            prescriptionWhere.isNull("dateRenewal");

            appointmentQuery.join(prescriptionQuery);

            List<AppointmentBeans> appointments = appointmentQuery.query();

            for (AppointmentBeans appointment : appointments) {
                prescriptionDao.refresh(appointment.getPrescription());
                prescriptionDao.refresh(appointment.getPrescription().getOriginal());

                for (AnalysisBeans analysis : appointment.getAnalysisList()) {
                    analysis.setAnalysis(new BiologyAnalysisDaoImpl(mContext).findByServerPK(environment, analysis.getAnalysisPK()));
                }
            }

            return appointments;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Counts the sampler's appointments per day, newest day first. Each row is keyed by the day of
     * dateFait when present, else by the day of dateSample. Rows where both are null group under a
     * null day and are skipped below. Example: a dateFait row and a dateSample-only row on the
     * same day give one entry with count 2.
     */
    public Map<Date, Integer> countByDate(Environment environment, String samplerPK, String idSampler) throws DaoException {
        try {
            Dao<AppointmentBeans, Long> dao = getDao(environment, AppointmentBeans.class);
            GenericRawResults<String[]> results;
            if (idSampler == null) {
                // Raw SQL names the appointment table and its columns directly, and samplerPK is
                // bound to the ? placeholder.
                results =
                        dao.queryRaw(
                                "SELECT ifnull(DATE(dateFait), DATE( dateSample )) as d, COUNT(*) as c FROM appointment WHERE samplerPK = ? GROUP BY d ORDER BY d DESC",
                                samplerPK);
            } else {
                results =
                        dao.queryRaw(
                                "SELECT ifnull(DATE(dateFait), DATE( dateSample )) as d, COUNT(*) as c FROM appointment WHERE samplerPK = ? AND establishmentSampleId = ? GROUP BY d ORDER BY d DESC",
                                samplerPK,
                                idSampler);
            }

            // LinkedHashMap keeps the descending day order the SQL produced.
            Map<Date, Integer> count = new LinkedHashMap<>();
            // Matches the yyyy-MM-dd text that SQLite's DATE() returns; each parsed key is
            // midnight in the default time zone.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            for (String[] result : results.getResults()) {
                if (result[0] != null && result[1] != null) {
                    try {
                        Date date = format.parse(result[0]);
                        count.put(date, Integer.valueOf(result[1]));
                    } catch (ParseException | NumberFormatException e) {
                        // A row that fails to parse is logged and left out instead of aborting the
                        // whole count.
                        Log.e("Parse", "", e);
                    }
                }
            }
            return count;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Inserts a new appointment graph. A patient with id 0 is created first, then the
     * prescription, then the appointment, so that its foreign keys resolve. Each child list is
     * then saved with its appointment link set. Children go through save rather than create, and
     * no stored child is deleted here.
     */
    @Override
    public AppointmentBeans create(Environment environment, AppointmentBeans bean) {
        try {

            // Patient
            if (bean.getPatient() != null && bean.getPatient().getId() == 0) {
                new PatientDaoImpl(mContext).create(environment, bean.getPatient());
            }

            // Prescription
            if (bean.getPrescription() != null) {
                new PrescriptionDaoImpl(mContext).create(environment, bean.getPrescription());
            }

            Dao<AppointmentBeans, Long> appointmentDao = getDao(environment, AppointmentBeans.class);
            // ORMLite's create sets the generated id on bean, which the children then reference.
            appointmentDao.create(bean);

            // Analysis
            for (AnalysisBeans analysis : bean.getAnalysisList()) {
                // Children must point at the stored appointment before they are saved, or their
                // appointment column is left unset.
                analysis.setAppointment(bean);
            }
            new AnalysisDaoImpl(mContext).save(environment, bean.getAnalysisList());

            // Drug
            for (DrugBeans drug : bean.getDrugList()) {
                drug.setAppointment(bean);
            }
            new DrugDaoImpl(mContext).save(environment, bean.getDrugList());

            // Sample
            for (SampleBeans sample : bean.getSampleList()) {
                sample.setAppointment(bean);
            }
            new SampleDaoImpl(mContext).save(environment, bean.getSampleList());

            // BarCode
            for (BarCodeBeans barCode : bean.getBarcodeList()) {
                barCode.setAppointment(bean);
            }
            new BarCodeDaoImpl(mContext).save(environment, bean.getBarcodeList());

            // Sentence
            for (SentenceBeans sentence : bean.getSentenceList()) {
                sentence.setAppointment(bean);
            }
            new SentenceDaoImpl(mContext).save(environment, bean.getSentenceList());

            return bean;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Updates an existing appointment row and, unlike create, leaves the patient untouched. After
     * the child saves, deleteRemoved drops stored children missing from the lists, so emptying a
     * list here clears those children from the database.
     */
    @Override
    public AppointmentBeans update(Environment environment, AppointmentBeans bean) {
        try {
            // Prescription
            if (bean.getPrescription() != null) {
                new PrescriptionDaoImpl(mContext).update(environment, bean.getPrescription());
            }

            Dao<AppointmentBeans, Long> appointmentDao = getDao(environment, AppointmentBeans.class);
            appointmentDao.update(bean);

            // Analysis
            for (AnalysisBeans analysis : bean.getAnalysisList()) {
                analysis.setAppointment(bean);
            }
            new AnalysisDaoImpl(mContext).save(environment, bean.getAnalysisList());

            // Drug
            for (DrugBeans drug : bean.getDrugList()) {
                drug.setAppointment(bean);
            }
            new DrugDaoImpl(mContext).save(environment, bean.getDrugList());

            // Sample
            for (SampleBeans sample : bean.getSampleList()) {
                sample.setAppointment(bean);
            }
            new SampleDaoImpl(mContext).save(environment, bean.getSampleList());

            // BarCode
            for (BarCodeBeans barCode : bean.getBarcodeList()) {
                barCode.setAppointment(bean);
            }
            new BarCodeDaoImpl(mContext).save(environment, bean.getBarcodeList());

            // Sentence
            for (SentenceBeans sentence : bean.getSentenceList()) {
                sentence.setAppointment(bean);
            }
            new SentenceDaoImpl(mContext).save(environment, bean.getSentenceList());
            // Runs after the saves, so children just added already have ids and are kept.
            deleteRemoved(environment, bean);

            return bean;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Insert-or-update form: the prescription goes through its DAO's save and the appointment
     * through createOrUpdate, which chooses by id. Children and cleanup then follow as in update;
     * the patient is not saved.
     */
    @Override
    public AppointmentBeans save(Environment environment, AppointmentBeans bean) throws DaoException {
        try {

            // Prescription
            if (bean.getPrescription() != null) {
                new PrescriptionDaoImpl(mContext).save(environment, bean.getPrescription());
            }

            Dao<AppointmentBeans, Long> appointmentDao = getDao(environment, AppointmentBeans.class);
            appointmentDao.createOrUpdate(bean);

            // Analysis
            for (AnalysisBeans analysis : bean.getAnalysisList()) {
                analysis.setAppointment(bean);
            }
            new AnalysisDaoImpl(mContext).save(environment, bean.getAnalysisList());

            // Drug
            for (DrugBeans drug : bean.getDrugList()) {
                drug.setAppointment(bean);
            }
            new DrugDaoImpl(mContext).save(environment, bean.getDrugList());

            // Sample
            for (SampleBeans sample : bean.getSampleList()) {
                sample.setAppointment(bean);
            }
            new SampleDaoImpl(mContext).save(environment, bean.getSampleList());

            // BarCode
            for (BarCodeBeans barCode : bean.getBarcodeList()) {
                barCode.setAppointment(bean);
            }
            new BarCodeDaoImpl(mContext).save(environment, bean.getBarcodeList());

            // Sentence
            for (SentenceBeans sentence : bean.getSentenceList()) {
                sentence.setAppointment(bean);
            }
            new SentenceDaoImpl(mContext).save(environment, bean.getSentenceList());
            deleteRemoved(environment, bean);

            return bean;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Merges an appointment received from the server. Patient, prescription and the prescription's
     * original are merged by server key first, then the status is derived, then the inherited
     * saveByServerPK stores the appointment. Children are merged last, and no stale child is
     * deleted here.
     */
    @Override
    public AppointmentBeans saveByServerPK(Environment environment, AppointmentBeans bean) throws DaoException {
        // Patient
        if (bean.getPatient() != null) {
            new PatientDaoImpl(mContext).saveByServerPK(environment, bean.getPatient());
        }

        // Prescription
        if (bean.getPrescription() != null) {

            new PrescriptionDaoImpl(mContext).saveByServerPK(environment, bean.getPrescription());

            if (bean.getPrescription().getOriginal() != null) {
                new PrescriptionDaoImpl(mContext).saveByServerPK(environment, bean.getPrescription().getOriginal());
            }
        }

        if (bean.getErrorMessage() != null) {
            bean.setStatus(AppointmentBeans.Status.ERROR);
        } else if (bean.getDateSample() != null) {
            bean.setOver(true);
            if (bean.isSync()) {
                bean.setStatus(AppointmentBeans.Status.SYNCHRONIZED);
            } else {
                bean.setStatus(AppointmentBeans.Status.COLLECTED);
            }
        } else {
            bean.setStatus(AppointmentBeans.Status.TODO);
        }

        // From here on, children are linked to the bean that the inherited call returns, not to
        // the argument.
        bean = super.saveByServerPK(environment, bean);

        // Analysis
        for (AnalysisBeans analysis : bean.getAnalysisList()) {
            analysis.setAppointment(bean);
        }
        new AnalysisDaoImpl(mContext).saveByServerPK(environment, bean.getAnalysisList());

        // Drug
        for (DrugBeans drug : bean.getDrugList()) {
            drug.setAppointment(bean);
        }
        new DrugDaoImpl(mContext).saveByServerPK(environment, bean.getDrugList());

        // Sample
        for (SampleBeans sample : bean.getSampleList()) {
            sample.setAppointment(bean);
        }
        new SampleDaoImpl(mContext).saveByServerPK(environment, bean.getSampleList());

        // BarCode
        for (BarCodeBeans barCode : bean.getBarcodeList()) {
            barCode.setAppointment(bean);
        }
        new BarCodeDaoImpl(mContext).saveByServerPK(environment, bean.getBarcodeList());

        // Sentence
        for (SentenceBeans sentence : bean.getSentenceList()) {
            sentence.setAppointment(bean);
        }
        new SentenceDaoImpl(mContext).saveByServerPK(environment, bean.getSentenceList());

        return bean;
    }

    /**
     * Merges each bean in order and returns the results in the same order; a DaoException stops
     * the loop with the earlier beans already stored.
     */
    public List<AppointmentBeans> saveByServerPK(Environment environment, List<AppointmentBeans> beans)
            throws DaoException {
        List<AppointmentBeans> appointmentBeans = new ArrayList<>();
        for (AppointmentBeans appointment : beans) {
            appointmentBeans.add(saveByServerPK(environment, appointment));
        }
        return appointmentBeans;
    }

    /**
     * Deletes the stored children of the appointment that its lists no longer hold: once the
     * record has gone through an Intent, removing a child from its lists no longer reaches the
     * database.
     */
    private void deleteRemoved(Environment environment, AppointmentBeans bean) throws SQLException {
        deleteRemoved(environment, AnalysisBeans.class, "appointment_id", bean, bean.getAnalysisList());
        // Drug rows name their appointment column through a constant, while the other children use
        // appointment_id.
        deleteRemoved(environment, DrugBeans.class, DrugBeans.COLUMN_APPOINTMENT, bean, bean.getDrugList());
        deleteRemoved(environment, SampleBeans.class, "appointment_id", bean, bean.getSampleList());
        deleteRemoved(environment, BarCodeBeans.class, "appointment_id", bean, bean.getBarcodeList());
        deleteRemoved(environment, SentenceBeans.class, "appointment_id", bean, bean.getSentenceList());
    }

    /**
     * Collects the ids of the kept children, loads every stored row of clazz whose column refers
     * to bean, and deletes each one whose id is not among them. An empty kept list deletes all
     * stored children of that type for the appointment.
     */
    private <T extends AbstractBeans> void deleteRemoved(Environment environment, Class<T> clazz, String column,
            AppointmentBeans bean, Collection<T> kept) throws SQLException {
        List<Integer> ids = new ArrayList<>();
        for (T child : kept) {
            ids.add(child.getId());
        }
        Dao<T, Integer> dao = getDao(environment, clazz);
        // SelectArg binds the appointment as a query parameter, and ORMLite compares it through
        // its id.
        for (T row : dao.queryBuilder().where().eq(column, new SelectArg(bean)).query()) {
            if (!ids.contains(row.getId())) {
                dao.delete(row);
            }
        }
    }

    /**
     * Completes a loaded appointment in place. It refreshes the patient, the prescription and that
     * prescription's original, then resolves each analysis's biology analysis by server key.
     */
    private AppointmentBeans fillAppointment(Environment environment, AppointmentBeans bean)
            throws DaoException, SQLException {

        Dao<PatientBeans, Long> patientDao = getDao(environment, PatientBeans.class);
        patientDao.refresh(bean.getPatient());

        Dao<PrescriptionBeans, Long> prescriptionDao = getDao(environment, PrescriptionBeans.class);
        if (bean.getPrescription() != null) {
            prescriptionDao.refresh(bean.getPrescription());
            if (bean.getPrescription().getOriginal() != null) {
                prescriptionDao.refresh(bean.getPrescription().getOriginal());
            }
        }

        // Analyse biologique
        for (AnalysisBeans analysis : bean.getAnalysisList()) {
            analysis.setAnalysis(new BiologyAnalysisDaoImpl(mContext).findByServerPK(environment, analysis.getAnalysisPK()));
        }

        return bean;
    }

    /**
     * Fills each appointment in place and returns the same list instance.
     */
    private List<AppointmentBeans> fillAppointment(Environment environment, List<AppointmentBeans> bean)
            throws DaoException, SQLException {
        for (AppointmentBeans appointment : bean) {
            fillAppointment(environment, appointment);
        }
        return bean;
    }
}
