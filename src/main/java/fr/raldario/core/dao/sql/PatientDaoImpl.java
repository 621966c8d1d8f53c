/*
 * Reads and writes patient rows through the ORMLite DAO that the inherited getDao returns for an
 * environment, and wraps each SQLException raised here in DaoException. Lookups go by internal,
 * server or external key, or by an unset sync flag. The filtered search builds one query in
 * createQuery from a PatientFilter, and findBySampler runs it with optional paging. create and
 * update recompute upperName from name and first name before passing to the parent, and both
 * save-by-key methods write through them. Those save methods also mark the patient as synced and
 * can carry stored coordinates over to an unchanged address.
 */
package fr.raldario.core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.dao.PatientDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.core.utils.DateUtils;
import fr.raldario.core.utils.StringUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class PatientDaoImpl extends AbstractDao<PatientBeans> implements PatientDao {

	public PatientDaoImpl(Context mContext) {
		super(mContext);
	}

    @Override
    public PatientBeans find(Environment environment, String internalPK) {
        try {
            // Returns the first row whose internalPK column equals the key, or null when none
            // matches.
            return (PatientBeans) getDao(environment, PatientBeans.class)
                    .queryBuilder()
                    .where()
                    .eq("internalPK", internalPK)
                    .queryForFirst()
            ;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

	/**
	 * Récupère un item
	 * 
	 * @param environment
	 * @param serverPK
	 * @return
	 */
	@Override
	public PatientBeans findByServerPK(Environment environment, String serverPK)
			throws DaoException {
		return super.findByServerPK(environment, serverPK, PatientBeans.class);
	}

    /**
     *
     * @param environment
     * @return
     * @throws DaoException
     */
    public List<PatientBeans> findNotSync(Environment environment)
            throws DaoException {
        try {
            // Returns every patient whose sync column is false; rows written through
            // saveByServerPK or saveByExternalPK have sync set to true first, so they drop out of
            // this list.
            Where<PatientBeans,Integer> where = getDao(environment, PatientBeans.class)
                    .queryBuilder()
                    .where()
                    ;
            where.eq("sync", Boolean.FALSE);
            return where.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

	/**
	 * Récupère un item
	 * 
	 * @param environment
	 * @param externalPK
	 * @return
	 */
	@Override
	public PatientBeans findByExternalPK(Environment environment,
			String externalPK) {
		try {
			// Returns the first row whose externalPk column equals the key, or null when none
			// matches.
			return (PatientBeans) getDao(environment, PatientBeans.class).queryBuilder()
					.where().eq("externalPk", externalPK).queryForFirst();
		} catch (SQLException e) {
			throw new DaoException(e);
		}
	}

    /**
     * Holds search criteria as public mutable fields; createQuery leaves out any criterion that is
     * null, and also leaves out sex when the set is empty.
     */
    public static class PatientFilter {

        /**
         * Split on spaces, hyphens and dots; each part must match either upperName or
         * upperFirstName.
         */
        public String        name;
        /**
         * Starts as an empty set, so callers can add values directly; any listed value matches.
         */
        public Collection<String> sex = new HashSet<String>();
        /**
         * Matched between the values DateUtils.startOfDay and endOfDay return for this date.
         */
        public Date          birthday;
        /**
         * Tri-state: true keeps only rows with a deathday, false only rows without one, null
         * applies no condition.
         */
        public Boolean       deathday;
        /**
         * Applied only when exactly 8 characters long; the query joins its three substrings back
         * into the same 8 characters, so it is an exact match on the birthdayString column.
         */
        public String        birthdayString;

        @Override
        public String toString() {
            return "PatientFilter{" +
                    "name='" + name + '\'' +
                    ", sex=" + sex +
                    ", birthday=" + birthday +
                    ", deathday=" + deathday +
                    ", birthdayString='" + birthdayString + '\'' +
                    '}';
        }
    }

    /**
     *
     * @param environment
     * @param filter
     * @return
     *
     * @throws fr.raldario.core.dao.utils.DaoException
     */
    public List<PatientBeans> findBySampler(Environment environment, PatientFilter filter)
            throws DaoException {
        // Passes null offset and limit, so createQuery applies no paging.
        return findBySampler(environment, filter, null, null);
    }

    /**
     *
     * @param environment
     * @param filter
     * @param offset
     * @param limit
     * @return
     * @throws DaoException
     */
    public List<PatientBeans> findBySampler(Environment environment, PatientFilter filter, Long offset, Long limit)
            throws DaoException {

        try {
            QueryBuilder<PatientBeans, Integer> qb = createQuery(environment, filter, offset, limit);
            return qb.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Always starts from dateO being null, then ANDs each present filter criterion onto that
     * clause, orders by name then firstName, and adds paging only when both offset and limit are
     * given.
     */
    protected QueryBuilder<PatientBeans, Integer> createQuery(Environment environment, PatientFilter filter, Long offset, Long limit) throws DaoException {
        try {
            // Requête
            QueryBuilder<PatientBeans, Integer> qb = getDao(environment, PatientBeans.class)
                    .queryBuilder();
            // On exclut les patients dont dateO est renseignée
            Where<PatientBeans, Integer>         where = qb.where().isNull("dateO");

            if (filter != null) {

                // On filtre par le nom
                if (filter.name != null) {
                    // Example: "Jean-Paul M." yields "Jean", "Paul" and "M". Each part becomes a
                    // pattern of "%#", the normalized part and "%". One clause is added per part,
                    // so every part must match. Two separators in a row give an empty part, whose
                    // pattern is just "%#%".
                    String[] names = filter.name.split(" |-|\\.");
                    for (String name : names) {
                        where.and(where, where.or(
                                where.like("upperName", String.format("%%#%s%%", StringUtils.normalize(name))),
                                where.like("upperFirstName", String.format("%%#%s%%", StringUtils.normalize(name)))));
                    }
                }
                // On filtre par le sexe
                if (filter.sex != null && filter.sex.size() > 0) {
                    where.and();
                    where.in("sex", filter.sex);
                }
                // On filtre par la date de naissance
                if (filter.birthday != null) {
                    where.and();
                    where.between("birthday", DateUtils.startOfDay(filter.birthday), DateUtils.endOfDay(filter.birthday));
                }
                // On filtre par la date de décès
                if (filter.deathday != null) {
                    where.and();
                    // Both branches follow the and() above, so the deathday condition is always
                    // joined to the earlier clauses.
                    if (filter.deathday) {
                        where.isNotNull("deathday");
                    } else {
                        where.isNull("deathday");
                    }
                }
                // On filtre par la date de naissance sous forme de chaîne de caractère
                if (filter.birthdayString != null && filter.birthdayString.length() == 8) {
                    where.and();
                    where.eq("birthdayString", filter.birthdayString.substring(0, 2) + filter.birthdayString.substring(2, 4) + filter.birthdayString.substring(4, 8));
                }
            }

            // On ordonne la réponse (par défaut)
            qb.orderBy("name", true);
            // Ordering is set whether or not a filter is given; a tie on name is broken by first
            // name.
            qb.orderBy("firstName", true);

            // offset
            if (offset != null && limit != null) {
                // Offset and limit are applied only as a pair; if only one of them is given, the
                // query is not paged.
                qb.offset(offset);
                qb.limit(limit);
            }

            return qb;
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }

    /**
     * Créé un patient en base
     *
     * @param environment
     * @param patient
     * @return
     */
    @Override
    public PatientBeans create(Environment environment, PatientBeans patient) {
        // Mutates the caller's object: upperName is recomputed from name and first name on every
        // create, so a value passed in is overwritten.
        patient.setUpperName(StringUtils.normalizeSearch(patient.getName(), patient.getFirstName()));
        return super.create(environment, patient);
    }

    /**
     * Met à jour un patient en base
     *
     * @param environment
     * @param patient
     * @return
     */
    @Override
    public PatientBeans update(Environment environment, PatientBeans patient) {
        // Same recomputation as create, so a change of name or first name is reflected in
        // upperName on each update.
        patient.setUpperName(StringUtils.normalizeSearch(patient.getName(), patient.getFirstName()));
        return super.update(environment, patient);
    }

	/**
	 * Crée ou met à jour un patient
	 *
     * @param environment
	 * @param patient
	 * @return
	 */
	@Override
	public PatientBeans saveByServerPK(Environment environment, PatientBeans patient)
			throws DaoException {
        // Set on the passed object before the lookup, so both the create and the update branch
        // write the row as synced.
        patient.setSync(true);
		// Calls the parent's three-argument lookup directly rather than this class's two-argument
		// override.
		PatientBeans patientDb = findByServerPK(environment, patient
				.getServerPK(), PatientBeans.class);
		if (patientDb == null) {
			return create(environment, patient);
		} else {
			// Coordinates are carried over only when adr1, town and postcode are all non-null and
			// equal to the stored ones. Even then, this happens only if the incoming latitude or
			// longitude is null, and both values are copied as a pair. Example: same address with
			// a null incoming latitude gives the stored pair. A different town keeps the incoming
			// nulls.
			if (patient.getAdr1() != null
					&& patient.getAdr1().equals(patientDb.getAdr1())
					&& patient.getTown() != null
					&& patient.getTown().equals(patientDb.getTown())
					&& patient.getPostCodeNumber() != null
					&& patient.getPostCodeNumber().equals(patientDb.getPostCodeNumber())) {
                if (patient.getLatitude() == null || patient.getLongitude() == null) {
                    patient.setLatitude(patientDb.getLatitude());
                    patient.setLongitude(patientDb.getLongitude());
                }
			}
			// Copying the stored id makes update write to the existing row.
			patient.setId(patientDb.getId());
			return update(environment, patient);
		}
	}

    /**
     * Crée ou met à jour un patient
     *
     * @param environment
     * @param patient
     * @return
     */
    public PatientBeans saveByExternalPK(Environment environment, PatientBeans patient)
            throws DaoException {
        // Same flow as saveByServerPK, but the existing row is found through findByExternalPK on
        // the patient's externalPk.
        patient.setSync(true);
        PatientBeans patientDb = findByExternalPK(environment, patient
                .getExternalPk());
        if (patientDb == null) {
            return create(environment, patient);
        } else {
            if (patient.getAdr1() != null
                    && patient.getAdr1().equals(patientDb.getAdr1())
                    && patient.getTown() != null
                    && patient.getTown().equals(patientDb.getTown())
                    && patient.getPostCodeNumber() != null
                    && patient.getPostCodeNumber().equals(patientDb.getPostCodeNumber())) {
                // Same rule as in saveByServerPK: both stored coordinates replace the incoming
                // pair only when either incoming value is null.
                if (patient.getLatitude() == null || patient.getLongitude() == null) {
                    patient.setLatitude(patientDb.getLatitude());
                    patient.setLongitude(patientDb.getLongitude());
                }
            }
            patient.setId(patientDb.getId());
            return update(environment, patient);
        }
    }
}
