/*
 * Gives barcode rows the shared AbstractDao persistence, adding only lookup by internal key within
 * an environment.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.dao.BarCodeDao;

/**
 * SQL implementation of barcode dao
 */
public class BarCodeDaoImpl extends AbstractDao<BarCodeBeans> implements BarCodeDao {

    public BarCodeDaoImpl(Context context) {
        super(context);
    }

    @Override
    public BarCodeBeans find(Environment environment, String internalPK) {
        // Passes the bean class that the generic inherited finder needs.
        return super.find(environment, internalPK, BarCodeBeans.class);
    }
}
