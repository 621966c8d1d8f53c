/*
 * Extends the base patient query with a sampler filter: when a ThuitPatientFilter carries an
 * establishment sampler key, patients are joined to patient-sampler rows whose dateO is null and
 * whose establishmentSampleId equals that key. Every other condition comes from the parent's
 * createQuery.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.PatientDaoImpl;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PatientSamplerBeans;

import java.sql.SQLException;

public class ThuitPatientDaoImpl extends PatientDaoImpl {
	
	/**
	 * Adds the establishment sampler key, as a decimal string, to the patient filter; toString
	 * prints only this field.
	 */
	public static class ThuitPatientFilter extends PatientFilter {
		
		public String establishmentSamplerPK;
		
		@Override
		public String toString() {
			return "ThuitPatientFilter{" +
					"establishmentSamplerPK='" + establishmentSamplerPK + '\'' +
					'}';
		}
	}

	public ThuitPatientDaoImpl(Context context) {
		super(context);
	}

	@Override
	protected QueryBuilder<PatientBeans, Integer> createQuery(Environment environment, PatientFilter filter, Long formId, Long enterpriseId)
			throws DaoException {
		try {
			QueryBuilder<PatientBeans, Integer> patientQueryBuilder = super.createQuery(environment, filter, formId, enterpriseId);
			QueryBuilder<PatientSamplerBeans, Integer> patientSamplerQueryBuilder = getDao(environment, PatientSamplerBeans.class).queryBuilder();
			Where<PatientSamplerBeans, Integer> patientSamplerWhere = patientSamplerQueryBuilder.where();
			patientSamplerWhere.isNull("dateO");

			if (filter != null) {
				// Any non-null filter must be a ThuitPatientFilter, otherwise the cast throws
				// ClassCastException.
				ThuitPatientFilter thuitFilter = (ThuitPatientFilter) filter;
				if (thuitFilter.establishmentSamplerPK != null) {
					patientSamplerWhere.and();
					// The key is parsed as a long, so "42" matches establishmentSampleId 42 and a
					// non-numeric key throws NumberFormatException.
					patientSamplerWhere.eq("establishmentSampleId", Long.parseLong(thuitFilter.establishmentSamplerPK));
					// The join is added only here; without a sampler key the dateO condition built
					// above never reaches the patient query.
					patientQueryBuilder.join(patientSamplerQueryBuilder);
				}
			}
			return patientQueryBuilder;
		} catch (SQLException sqle) {
			throw new DaoException(sqle);
		}
	}

}
