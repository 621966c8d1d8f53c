package fr.raldario.thuit_core.dao.sql;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.CatalogDaoImpl;
import fr.raldario.core.dao.utils.DaoException;

import java.sql.SQLException;
import java.util.List;

public class ThuitCatalogDaoImpl extends CatalogDaoImpl {

    public ThuitCatalogDaoImpl(Context context) {
        super(context);
    }

    /**
     * The document types, among the given server keys, that are attached to the patient rather
     * than to one appointment. Deleted entries are skipped; no key gives an empty list.
     */
    public List<CatalogBeans> findPatientAttachmentDocumentType(Environment environment, List<String> documentTypeIds) throws DaoException {
        try {
            QueryBuilder<CatalogBeans, Integer> catalogQb = getDao(environment, CatalogBeans.class).queryBuilder();
            Where<CatalogBeans, Integer> where = catalogQb.where();
            where.in("serverPK", documentTypeIds);
            where.and();
            where.isNull("dateO");
            catalogQb.orderByRaw("orderNumber, label COLLATE NOCASE");
            return catalogQb.query();
        } catch (SQLException e) {
            throw new DaoException(e);
        }
    }
}
