package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.TourBagBeans;

/**
 * Stores the bags of a tour. The tour DAO points each one at its tour first.
 */
public class TourBagDaoImpl extends AbstractDao<TourBagBeans> {

    public TourBagDaoImpl(Context context) {
        super(context);
    }
}
