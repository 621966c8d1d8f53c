/*
 * Reads prescriptions by local key and saves server copies. An incoming prescription is marked
 * synced, then either created or merged into the stored row with the same server key.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.core.dao.utils.DaoException;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.dao.PrescriptionDao;

public class PrescriptionDaoImpl extends AbstractDao<PrescriptionBeans> implements PrescriptionDao {

    public PrescriptionDaoImpl(Context context) {
        super(context);
    }

    @Override
    public PrescriptionBeans find(Environment environment, String localPk) {
        return super.find(environment, localPk, PrescriptionBeans.class);
    }

    @Override
    public PrescriptionBeans saveByServerPK(Environment environment, PrescriptionBeans prescriptionBeans) throws DaoException {
        // The sync flag is set before the create or update branch, so both paths store it as true.
        prescriptionBeans.setSync(true);

        // The raw Class cast lets the base lookup accept the bean's runtime class.
        PrescriptionBeans existingBeans = findByServerPK(environment, prescriptionBeans.getServerPK(), (Class) prescriptionBeans.getClass());
        if (existingBeans == null) {
            return create(environment, prescriptionBeans);
        } else {
            // For an existing row, id, link and uploaded are copied from storage onto the incoming
            // bean, so update writes over the same row and keeps those three values, which the
            // server copy does not supply.
            prescriptionBeans.setId(existingBeans.getId());
            prescriptionBeans.setLink(existingBeans.getLink());
            prescriptionBeans.setUploaded(existingBeans.isUploaded());

            return update(environment, prescriptionBeans);
        }
    }
}
