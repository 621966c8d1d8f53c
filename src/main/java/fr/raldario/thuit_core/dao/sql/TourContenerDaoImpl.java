package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.TourContenerBeans;

/**
 * Stores the containers of a tour. The tour DAO points each one at its tour first.
 */
public class TourContenerDaoImpl extends AbstractDao<TourContenerBeans> {

    public TourContenerDaoImpl(Context context) {
        super(context);
    }
}
