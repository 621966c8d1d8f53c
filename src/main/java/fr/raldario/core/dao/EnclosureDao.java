package fr.raldario.core.dao;

import fr.raldario.core.beans.EnclosureBeans;

/**
 * Interface d'accés au enclosure
 */
public interface EnclosureDao extends Dao<EnclosureBeans> {
}
