/*
 * Reads sample rows by local key through the shared base-class lookup; every other operation comes
 * from the base class unchanged.
 */
package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.AbstractDao;
import fr.raldario.thuit_core.beans.SampleBeans;
import fr.raldario.thuit_core.dao.SampleDao;

public class SampleDaoImpl extends AbstractDao<SampleBeans> implements SampleDao {

    public SampleDaoImpl(Context context) {
        super(context);
    }

    @Override
    public SampleBeans find(Environment environment, String localPk) {
        return super.find(environment, localPk, SampleBeans.class);
    }

}
