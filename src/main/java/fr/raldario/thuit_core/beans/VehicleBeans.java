package fr.raldario.thuit_core.beans;

import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;

/**
 * A vehicle of the laboratory, which tours name by server key (TourBeans.vehiclePK). Only the
 * columns common to every bean are kept.
 */
@DatabaseTable(tableName = VehicleBeans.TABLE_NAME)
public class VehicleBeans extends AbstractBeans {

    static final String TABLE_NAME = "vehicle";
}
