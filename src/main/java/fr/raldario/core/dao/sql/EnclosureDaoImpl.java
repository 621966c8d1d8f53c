package fr.raldario.core.dao.sql;

import android.content.Context;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.dao.EnclosureDao;
import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.utils.DaoException;

/**
 * Implémentation du dao des fichiers attachés
 *
 */
public class EnclosureDaoImpl extends AbstractDao<EnclosureBeans> implements EnclosureDao {

	public EnclosureDaoImpl(Context context) {
		super(context);
	}

	@Override
	public EnclosureBeans find(Environment env, String id) {
		return super.find(env, id, EnclosureBeans.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public EnclosureBeans saveByServerPK(Environment environment, EnclosureBeans data) throws DaoException {

		// Marked as synced before the lookup, so the flag is set on both the create and the update
		// path.
		data.setSync(true);
		EnclosureBeans entry = findByServerPK(environment, data.getServerPK(), (Class<EnclosureBeans>) data.getClass());
		//création
		if (entry == null) {
			return create(environment, data);
		} else {
			// Reusing the local id makes update target the existing row for this server key.
			data.setId(entry.getId());

            /*
             * Si la version locale n'a pas de date de modification ou est plus ancienne que la version reçue,
             * on oublie le fichier local et son état d'envoi.
             *
             * Dans le cas inverse, on conserve le lien et l'état d'envoi du fichier local.
             */
            if (entry.getDateM() == null || entry.getDateM().before(data.getDateM())) {
                data.setLink(null);
                data.setUploaded(false);
            } else {
                data.setLink(entry.getLink());
                data.setUploaded(entry.isUploaded());
            }

			//update
			return update(environment, data);
		}
	}
}
