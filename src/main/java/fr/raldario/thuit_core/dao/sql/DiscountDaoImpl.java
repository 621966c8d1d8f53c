package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.DiscountBeans;

/**
 * Keeps the discounts read from the server. They are only ever listed from the server, by account
 * key, which the stored rows do not hold.
 */
public class DiscountDaoImpl extends AbstractDao<DiscountBeans> {

    public DiscountDaoImpl(Context context) {
        super(context);
    }
}
