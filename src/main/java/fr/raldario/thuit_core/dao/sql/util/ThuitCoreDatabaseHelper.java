/*
 * Opens the app's SQLite database at schema version 109, registers the entity classes for the
 * inherited helper to manage, and applies per-version schema changes. Each onUpgrageToN step first
 * runs the inherited step of the same number and then adds columns through addColumn or creates
 * tables through TableUtils.createTable. Steps 106 and 107 both add the same column, so each
 * guards against it already being there. The private column check reads only the table's column
 * names, with no rows.
 */
package fr.raldario.thuit_core.dao.sql.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fr.raldario.core.dao.environment.Environment;
import fr.raldario.core.dao.sql.utils.DatabaseHelper;
import fr.raldario.thuit_core.beans.AesBeans;
import fr.raldario.thuit_core.beans.AnalysisBeans;
import fr.raldario.thuit_core.beans.AnalysisResultBeans;
import fr.raldario.thuit_core.beans.AnalysisResultHeaderBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;
import fr.raldario.thuit_core.beans.ArticleBeans;
import fr.raldario.thuit_core.beans.BarCodeBeans;
import fr.raldario.thuit_core.beans.ContenerBeans;
import fr.raldario.thuit_core.beans.DiscountBeans;
import fr.raldario.thuit_core.beans.DriverBeans;
import fr.raldario.thuit_core.beans.DrugBeans;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.OrderHeaderBeans;
import fr.raldario.thuit_core.beans.OrderLineBeans;
import fr.raldario.thuit_core.beans.PasserelleParamsBeans;
import fr.raldario.thuit_core.beans.PatientSamplerBeans;
import fr.raldario.thuit_core.beans.PrescriptionBeans;
import fr.raldario.thuit_core.beans.RacingBeans;
import fr.raldario.thuit_core.beans.RacingDepositBeans;
import fr.raldario.thuit_core.beans.SampleBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.SamplerEstablishmentBeans;
import fr.raldario.thuit_core.beans.SamplerPasserelleBeans;
import fr.raldario.thuit_core.beans.SentenceBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;
import fr.raldario.thuit_core.beans.TourBagBeans;
import fr.raldario.thuit_core.beans.TourBeans;
import fr.raldario.thuit_core.beans.TourContenerBeans;
import fr.raldario.thuit_core.beans.TourDepositBeans;
import fr.raldario.thuit_core.beans.VehicleBeans;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Database Helper.
 */
public class ThuitCoreDatabaseHelper extends DatabaseHelper {
	
	/**
	 * Stores the new helper in the inherited static instance. The application context is used so
	 * the helper does not keep a short-lived component's context alive.
	 */
	public static void init(Context context, Environment environment) {
		// The file name comes from the environment's client, so a client "acme" opens
		// "acme.sqlite". The number 109 is the schema version handed to the base helper, and it
		// equals the highest upgrade step overridden below.
		instance = new ThuitCoreDatabaseHelper(context.getApplicationContext(), environment, environment.getClient() + ".sqlite", 109);
	}

	protected ThuitCoreDatabaseHelper(Context context, Environment environment, String dbName, int version) {
		super(context, environment, dbName, version);
	}

	@Override
	public Collection<Class<?>> getClasses() {
		// Starts from the base helper's classes and appends this module's 30 entity classes in
		// alphabetical order.
		Collection<Class<?>> classes = super.getClasses();
		
		classes.add(AesBeans.class);
		classes.add(AnalysisBeans.class);
		classes.add(AnalysisResultBeans.class);
		classes.add(AnalysisResultHeaderBeans.class);
		classes.add(AppointmentBeans.class);
		classes.add(ArticleBeans.class);
		classes.add(BarCodeBeans.class);
		classes.add(ContenerBeans.class);
		classes.add(DiscountBeans.class);
		classes.add(DriverBeans.class);
		classes.add(DrugBeans.class);
		classes.add(EstablishmentSampleBeans.class);
		classes.add(OrderHeaderBeans.class);
		classes.add(OrderLineBeans.class);
		classes.add(PasserelleParamsBeans.class);
		classes.add(PatientSamplerBeans.class);
		classes.add(PrescriptionBeans.class);
		classes.add(RacingBeans.class);
		classes.add(RacingDepositBeans.class);
		classes.add(SampleBeans.class);
		classes.add(SamplerBeans.class);
		classes.add(SamplerEstablishmentBeans.class);
		classes.add(SamplerPasserelleBeans.class);
		classes.add(SentenceBeans.class);
		classes.add(ThuitParamsBeans.class);
		classes.add(TourBagBeans.class);
		classes.add(TourBeans.class);
		classes.add(TourContenerBeans.class);
		classes.add(TourDepositBeans.class);
		classes.add(VehicleBeans.class);
		
		return classes;
	}

	/**
	 * Upgrade to version 109:<ul>
	 * <li>Add:</li>
	 * <ul>
	 * <li>ThuitParams:ipeBarcodeLaboratoryContent</li>
	 * <li>Sampler:patientFilterControlPK</li>
	 * <li>Create: PasserelleParamsBeans</li>
	 * </ul>
	 * </ul>
	 */
	@Override
	public void onUpgrageTo109(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
		// The inherited step runs before this step's changes, so the base schema for version 109
		// is in place first.
		super.onUpgrageTo109(db, connectionSource);

		// ThuitParams
		addColumn(db, "thuitparams", "ipeBarcodeLaboratoryContent", SqlType.STRING);

		// Sampler
		addColumn(db, "sampler", "patientFilterControlPK", SqlType.STRING);

		// Create
		TableUtils.createTable(connectionSource, PasserelleParamsBeans.class);
	}

	/**
	 * Upgrade to version 108:<ul>
	 * <li>Add:</li>
	 * <ul>
	 * <li>Sampler:town</li>
	 * <li>Appointment:transmissionResultEstablishmentId</li>
	 * <li>EstablishmentSample:depositRacingId</li>
	 * <li>ThuitParams:appointmentDocumentTypeIds, loginDelay, loginQuantityMax</li>
	 * <li>Create: OrderHeaderBeans, OrderLineBeans, ArticleBeans and others</li>
	 * </ul>
	 * </ul>
	 */
	@Override
	public void onUpgrageTo108(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
		// The three order tables are created before any column change. They do not depend on the
		// columns added below.
		super.onUpgrageTo108(db, connectionSource);
		
		// OrderHeader, OrderLine, OrderArticle
		TableUtils.createTable(connectionSource, OrderHeaderBeans.class);
		TableUtils.createTable(connectionSource, OrderLineBeans.class);
		TableUtils.createTable(connectionSource, ArticleBeans.class);
		
		// Sampler: town
		addColumn(db, "sampler", "town", SqlType.STRING);
		
		// Appo/Est
		addColumn(db, "appointment", "transmissionResultEstablishmentId", SqlType.LONG);
		// The LONG columns added here hold identifiers. Existing rows get no value in the new
		// columns.
		addColumn(db, "establishmentSample", "depositRacingId", SqlType.LONG);
		
		// These tables are created empty. A later failure in this method leaves them in place,
		// because each call works on its own.
		TableUtils.createTable(connectionSource, SamplerEstablishmentBeans.class);
		TableUtils.createTable(connectionSource, PatientSamplerBeans.class);
		TableUtils.createTable(connectionSource, AesBeans.class);
		TableUtils.createTable(connectionSource, DiscountBeans.class);
		TableUtils.createTable(connectionSource, SamplerPasserelleBeans.class);
		
		// ThuitParams: appointmentDocumentTypeIds
		addColumn(db, "thuitparams", "appointmentDocumentTypeIds", SqlType.STRING);
		
		// ThuitParams: loginDelay
		// ThuitParams: loginQuantityMax
		addColumn(db, "thuitparams", "loginDelay", SqlType.INTEGER);
		addColumn(db, "thuitparams", "loginQuantityMax", SqlType.INTEGER);
		
		// The tour and transport tables come last, after all column additions on existing tables.
		TableUtils.createTable(connectionSource, ContenerBeans.class);
		TableUtils.createTable(connectionSource, DriverBeans.class);
		TableUtils.createTable(connectionSource, RacingBeans.class);
		TableUtils.createTable(connectionSource, RacingDepositBeans.class);
		TableUtils.createTable(connectionSource, TourBagBeans.class);
		TableUtils.createTable(connectionSource, TourBeans.class);
		TableUtils.createTable(connectionSource, TourContenerBeans.class);
		TableUtils.createTable(connectionSource, TourDepositBeans.class);
		TableUtils.createTable(connectionSource, VehicleBeans.class);
	}

	@Override
	public void onUpgrageTo107(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
		super.onUpgrageTo107(db, connectionSource);
		
		// Step 106 adds this same column, so when 106 and 107 run in one upgrade, this add finds
		// the existing column and leaves it as it is.
		try {
             // The catch takes any exception, not only a duplicate column, so this step never
             // stops the upgrade.
             addColumn(db, "thuitparams", "qrcodePatientLbrtr", SqlType.BOOLEAN);
        } catch (Exception ex) {
             // Do nothing. The column may already exist.
        }
	}

	@Override
	public void onUpgrageTo106(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
		// Runs the inherited step first, then adds the column only when it is missing. A database
		// that already has the column passes through without error.
		super.onUpgrageTo106(db, connectionSource);
		
		if (!existsColumnInTable(db, "thuitparams", "qrcodePatientLbrtr")) {
			addColumn(db, "thuitparams", "qrcodePatientLbrtr", SqlType.BOOLEAN);
		}
	}

	@Override
	public void onUpgrageTo105(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
		super.onUpgrageTo105(db, connectionSource);
		
		// ThuitParams
		addColumn(db, "thuitparams", "appointmentDocumentTypeIds", SqlType.STRING);
	}

	/**
	 * Step 104 adds nothing of its own. Only the inherited step runs.
	 */
	@Override
	public void onUpgrageTo104(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
		super.onUpgrageTo104(db, connectionSource);
	}

	/**
	 * Step 103 adds nothing of its own. Only the inherited step runs.
	 */
	@Override
	public void onUpgrageTo103(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
		super.onUpgrageTo103(db, connectionSource);
	}

	/**
	 * Step 102 adds nothing of its own. Only the inherited step runs.
	 */
	@Override
	public void onUpgrageTo102(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
		super.onUpgrageTo102(db, connectionSource);
	}

	/**
	 * Step 101 adds nothing of its own. Only the inherited step runs.
	 */
	@Override
	public void onUpgrageTo101(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
		super.onUpgrageTo101(db, connectionSource);
	}
	
	/**
	 * Returns true only when the table exists and has a column with exactly this name. For a table
	 * with columns id and name, checking "town" gets index -1 and returns false.
	 */
	private boolean existsColumnInTable(SQLiteDatabase db, String tableName, String columnToCheck) {
		// Declared outside the try so the finally block can close it on every path.
		Cursor cursor = null;
		// Starts at -1, the value getColumnIndex returns for an absent column, so any path that
		// skips the lookup reports false.
		int columnIndex = -1;
		
		// A SELECT with LIMIT 0 returns no rows, but the cursor still carries the full column
		// list, so the check costs no row reads.
		try {
			// Query no rows, only the column names
			cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
			
			// Get column index
			columnIndex = cursor.getColumnIndex(columnToCheck);
		} catch (Exception ex) {
			// Any failure of the query, such as a table that does not exist, counts as the column
			// being absent.
			return false;
		} finally {
			// Runs on both the normal and the exception path, so the cursor is released before the
			// method returns.
			if (cursor != null) cursor.close();
		}
		
		return (columnIndex != -1);
	}
}
