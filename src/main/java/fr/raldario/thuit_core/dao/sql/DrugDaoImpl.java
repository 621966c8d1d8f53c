/*
 * Lookups for drug rows, including the most recent drug of a given type recorded for one patient,
 * found by joining drugs to appointments to patients.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.dao.DrugDao;

import java.sql.SQLException;

public class DrugDaoImpl extends AbstractDao<DrugBeans> implements DrugDao {

    public DrugDaoImpl(Context context) {
        super(context);
    }

    @Override
    public DrugBeans find(Environment environment, String localPk) {
        return super.find(environment, localPk, DrugBeans.class);
    }

    /**
     * Filters drugs on typeId, joins appointments sorted by date descending, and joins those to
     * the patient with the given internalPK. queryForFirst then yields the drug from that
     * patient's latest appointment, or null when none matches.
     */
    public DrugBeans findLast(Environment environment, int patientInternalPK, long drugTypeId) throws DaoException {
        try {
            QueryBuilder<DrugBeans, String> drugBuilder = this.getDao(environment, DrugBeans.class).queryBuilder();
            drugBuilder.where().eq("typeId", drugTypeId);

            QueryBuilder<AppointmentBeans, String> appointmentBuilder = this.getDao(environment, AppointmentBeans.class).queryBuilder();
            appointmentBuilder.orderBy("date", false);
            // The joins rely on ORMLite foreign-field links from drug to appointment and from
            // appointment to patient. The patient filter is attached to the appointment builder,
            // not to the drug builder.
            drugBuilder.join(appointmentBuilder);

            QueryBuilder<PatientBeans, String> patientBuilder = this.getDao(environment, PatientBeans.class).queryBuilder();
            patientBuilder.where().eq("internalPK", patientInternalPK);
            appointmentBuilder.join(patientBuilder);

            return drugBuilder.queryForFirst();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
