/*
 * Manages one SQLite database per client through ORMLite. init builds the single shared helper,
 * names the file after the environment's client, and stores that environment in a static field
 * that getmEnvironment returns. When the file is first created, every bean class returned by
 * getClasses gets a table. When the version rises, onUpgrade runs the numbered steps in ascending
 * order, each only when the stored version is below its number. Those steps add missing columns
 * through addColumn, create tables, and rebuild a table to move data between column names through
 * renameColumn, and both helpers read the live schema through getTableColumns.
 */
package fr.raldario.core.dao.sql.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.BiologyAnalysisBeans;
import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.beans.ColorBeans;
import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.beans.EntityCommentBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.MedicationBeans;
import fr.raldario.core.beans.MenuBeans;
import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.beans.Synchronize;
import fr.raldario.core.beans.UserBeans;
import fr.raldario.core.beans.UserKeyBeans;
import fr.raldario.core.beans.VideoBeans;
import fr.raldario.core.beans.VideoSeenBeans;
import fr.raldario.core.dao.environment.Environment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Cette classe dérive de la classe OrmLiteSqliteOpenHelper et conserve l'environnement courant.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Log tag shared by every log call in the class.
	 */
	private final static String TAG = "fr.raldario";
	private final Context mContext;
	/**
	 * Static, so each constructor call overwrites it for all instances, and getmEnvironment
	 * returns whichever environment was passed last.
	 */
	private static Environment mEnvironment;

    /**
     * Builds the helper only on the first call; later calls return the existing instance and
     * ignore both arguments, even a different env.
     */
    public static DatabaseHelper getInstance(Context context, Environment env) {
        if (instance == null) {
            init(context, env);
        }
        return instance;
    }

    protected static DatabaseHelper instance;
    /**
     * Opening a file stored with a lower version makes onUpgrade run with that stored version as
     * oldVersion.
     */
    protected static final int DB_VERSION = 109;

    /**
     * Always replaces the shared instance, even if one exists. The file name is the client of env
     * plus ".sqlite", so a client "demo" opens demo.sqlite, and the application context is stored
     * rather than the caller's own context.
     */
    public static void init(Context context, Environment env) {
        instance = new DatabaseHelper(context.getApplicationContext(),
                env, env.getClient() + ".sqlite", DB_VERSION);
    }

    protected DatabaseHelper(Context context, Environment env, String dbName, int DBVersion) {
        // Passes null as cursor factory, so SQLite's default is used; DBVersion decides whether
        // onCreate or onUpgrade runs when the file is opened.
        super(context, dbName, null, DBVersion);
        this.mContext = context;
        mEnvironment = env;
    }
    
    public Context getContext() {
        return this.mContext;
    }

	public static Environment getmEnvironment() {
		return mEnvironment;
	}

	/**
	 * Permet de retourner une collection de toutes les classes de tables
	 */
	public Collection<Class<?>> getClasses() {
		// A HashSet, so onCreate walks these classes in no fixed order rather than in the order
		// they are added below.
		Collection<Class<?>> classes = new HashSet<Class<?>>();
		classes.add(CatalogBeans.class);
		classes.add(UserBeans.class);
		classes.add(EnterpriseBeans.class);
		classes.add(ColorBeans.class);
		classes.add(PatientBeans.class);
		classes.add(BiologyAnalysisBeans.class);
        classes.add(Synchronize.class);
        classes.add(FactBeans.class);
        classes.add(EnclosureBeans.class);
        classes.add(MedicationBeans.class);
        classes.add(UserKeyBeans.class);
        classes.add(EntityCommentBeans.class);
        classes.add(MenuBeans.class);
        classes.add(VideoBeans.class);
        classes.add(VideoSeenBeans.class);
		return classes;
	}

	/**
	 * Executé lorsque la database est créée
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		// Declared outside the loop so the catch block can name the table whose creation failed.
		Class<?> c=null;
		try {
			Log.d(TAG, "Creating table");
			for (Class<?> cl : getClasses()) {
				c = cl;
				Log.d(TAG, "Creating table " + c.getName());
				// A failure ends the loop; tables created in earlier iterations are not removed
				// here and the error is rethrown unchecked.
				TableUtils.createTable(connectionSource, cl);
			}
		} catch (SQLException e) {
			Log.e(TAG, "Can't create database (error on table " + c.getName() + ")", e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * Each step is guarded by oldVersion < N and the guards run in ascending order, so upgrading
	 * from 103 runs the steps for 104, 107, 108 and 109 in that order, and a database at 100 runs
	 * all seven. Later steps may therefore rely on tables and columns made by earlier ones.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Log.i(TAG,String.format("oldVersion %d, newVersion %d",oldVersion,newVersion));

		try {
            if (oldVersion < 101) {
                onUpgrageTo101(sqLiteDatabase, connectionSource);
            }
            if (oldVersion < 102) {
                onUpgrageTo102(sqLiteDatabase, connectionSource);
            }
            if (oldVersion < 103) {
                onUpgrageTo103(sqLiteDatabase, connectionSource);
            }
            if (oldVersion < 104) {
                onUpgrageTo104(sqLiteDatabase, connectionSource);
            }
            if (oldVersion < 107) {
                onUpgrageTo107(sqLiteDatabase, connectionSource);
            }
            if (oldVersion < 108) {
                onUpgrageTo108(sqLiteDatabase, connectionSource);
            }
            if (oldVersion < 109) {
                onUpgrageTo109(sqLiteDatabase, connectionSource);
            }

            // Logged only after every applicable step returned without an exception.
            Log.i(TAG,"MAJ bdd réussi");
		} catch (SQLException e) {
			Log.e(TAG, "Error onUpgrade ", e);
			// The SQLException is wrapped because this callback cannot throw checked exceptions.
			throw new RuntimeException(e);
		}
	}

    /**
     * Has no body; running it for versions below 104 changes nothing.
     */
    public void onUpgrageTo104(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
    }

    /**
     * rien
     */
    public void onUpgrageTo105(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
    }

    /**
     * rien
     */
    public void onUpgrageTo106(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
    }

    /**
     * rien
     */
    public void onUpgrageTo107(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
    }

    /**
     * Adds the four userkey data columns, creates the two video tables, then adds one column each
     * to user and biologyAnalysis. The addColumn calls skip existing columns, but the createTable
     * calls have no existence check.
     */
    public void onUpgrageTo108(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        addColumn(db, "userkey", "dataId", SqlType.LONG);
        addColumn(db, "userkey", "dataDate", SqlType.DATE);
        addColumn(db, "userkey", "dataStr", SqlType.STRING);
        addColumn(db, "userkey", "formFieldId", SqlType.LONG);
        TableUtils.createTable(connectionSource,VideoBeans.class);
        TableUtils.createTable(connectionSource,VideoSeenBeans.class);
        addColumn(db, "user", "town", SqlType.STRING);
        addColumn(db, "biologyAnalysis", "resultDelay", SqlType.STRING);
    }
    /**
     * Has no body; it is reached for any database below 109 and changes nothing.
     */
    public void onUpgrageTo109(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {

    }


    /**
     * On doit en plus créer la liste des tables
     */
    public void onUpgrageTo103(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
        // Creates the new tables first, then extends existing tables. The seven tables named at
        // the end each receive the shared columns of onUpgrageAbstractTo103.
        TableUtils.createTable(connectionSource,EnclosureBeans.class);
        TableUtils.createTable(connectionSource,MedicationBeans.class);
        TableUtils.createTable(connectionSource,UserKeyBeans.class);
        addColumn(db,"fact","fatherId",SqlType.STRING);
        addColumn(db,"fact","fatherInternalId",SqlType.STRING);
        addColumn(db, "fact", "entityInternalPk", SqlType.STRING);
        addColumn(db, "fact", "authorPk", SqlType.STRING);
        addColumn(db, "user", "roleCode", SqlType.STRING);
        addColumn(db, "catalog", "upperLabel", SqlType.STRING);
        addColumn(db, "catalog", "defaultValue", SqlType.STRING);
        TableUtils.createTable(connectionSource,EntityCommentBeans.class);
        TableUtils.createTable(connectionSource,MenuBeans.class);

        addColumn(db,"entreprise","label1",SqlType.STRING);
        addColumn(db,"user","firstName",SqlType.STRING);
        addColumn(db,"user","adr1",SqlType.STRING);
        addColumn(db,"user","adr2",SqlType.STRING);
        addColumn(db,"user","phone",SqlType.STRING);
        addColumn(db,"user","phonePortable",SqlType.STRING);
        addColumn(db,"user","mail",SqlType.STRING);
        // addColumn only rewrites STRING, so this column is declared with the enum name
        // LONG_STRING as its type.
        addColumn(db,"user","fonctionId",SqlType.LONG_STRING);
        addColumn(db,"user","sex",SqlType.STRING);
        addColumn(db,"user","birthday",SqlType.DATE);
        addColumn(db,"user","prefixId",SqlType.LONG_STRING);

        addColumn(db,"user","maritalStatusId",SqlType.LONG_STRING);
        addColumn(db,"user","nationality",SqlType.STRING);
        addColumn(db,"user","rootApplicationId",SqlType.STRING);
        addColumn(db,"user","externalId",SqlType.STRING);
        addColumn(db,"user","postCode",SqlType.STRING);
        addColumn(db,"user","postCodeBirthPlace",SqlType.STRING);
        addColumn(db,"user","phonePersonal",SqlType.STRING);
        addColumn(db,"user","mailPersonal",SqlType.STRING);
        addColumn(db,"user","maritalStatusBeginDate",SqlType.DATE);
        addColumn(db,"user","fax",SqlType.STRING);
        addColumn(db,"user","birthTown",SqlType.STRING);

        addColumn(db,"user","nationalNumber",SqlType.STRING);
        addColumn(db,"user","qualificationLine1",SqlType.STRING);
        addColumn(db,"user","qualificationLine2",SqlType.STRING);
        addColumn(db,"user","qualificationLine3",SqlType.STRING);
        addColumn(db,"user","qualificationLine4",SqlType.STRING);
        onUpgrageAbstractTo103(db, "catalog");
        onUpgrageAbstractTo103(db, "user");
        onUpgrageAbstractTo103(db, "entreprise");
        onUpgrageAbstractTo103(db, "color");
        onUpgrageAbstractTo103(db, "patient");
        onUpgrageAbstractTo103(db, "biologyAnalysis");
        onUpgrageAbstractTo103(db, "fact");
    }

    /**
     * Adds the same seven columns to tableName. Each is skipped if present, so a second call on
     * the same table changes nothing.
     */
    protected final void onUpgrageAbstractTo103(SQLiteDatabase db, String tableName) {
        addColumn(db, tableName, "dateC", SqlType.DATE);
        addColumn(db, tableName, "dateM", SqlType.DATE);
        addColumn(db, tableName, "userC", SqlType.STRING);
        addColumn(db, tableName, "userM", SqlType.STRING);
        addColumn(db, tableName, "modify", SqlType.BOOLEAN);
        addColumn(db, tableName, "del", SqlType.BOOLEAN);
        addColumn(db, tableName, "uuid", SqlType.STRING);
    }


    /**
     * Adds one column to each of catalog, entreprise and patient; a rerun skips all three.
     */
    public void onUpgrageTo102(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {

        addColumn(db,"catalog","orderNumber",SqlType.STRING);

        addColumn(db,"entreprise","finess",SqlType.STRING);

        addColumn(db,"patient","birthdayString",SqlType.STRING);
        Log.i(TAG,"MAJ bdd 102 réussi");
    }
    
	/**
	 * Of all the steps, the only one that rebuilds a table and the only one that deletes rows.
	 */
	public void onUpgrageTo101(SQLiteDatabase db, ConnectionSource connectionSource) throws SQLException {
            TableUtils.createTable(connectionSource,FactBeans.class);
            addColumn(db,"catalog","shortLabel",SqlType.STRING);
            addColumn(db,"user","merge",SqlType.BOOLEAN);
            addColumn(db,"entreprise","natureId",SqlType.LONG);
            addColumn(db,"entreprise","merge",SqlType.BOOLEAN);
            addColumn(db,"color","orderNumber",SqlType.STRING);
            addColumn(db,"patient","upperFirstName",SqlType.STRING);
            addColumn(db,"patient","merge",SqlType.BOOLEAN);
            addColumn(db,"biologyAnalysis","colorCodedTube_id",SqlType.STRING);
            // If the bean's table has a refundPK column, its values are copied from paidAnalysisPk
            // of the existing table, because renameColumn matches its fifth argument against the
            // old schema.
            renameColumn(db, connectionSource, BiologyAnalysisBeans.class, "biologyAnalysis", "paidAnalysisPk", "refundPK");
            // Removes every row of the Synchronize table but keeps the table itself.
            TableUtils.clearTable(connectionSource, Synchronize.class);
	}

    /**
     * Reads the live schema through getTableColumns before altering, so repeated calls with the
     * same arguments run the ALTER at most once.
     */
    public final void addColumn(SQLiteDatabase db, String tableName, String columName, SqlType sqlType) {
        // The type is written as the enum name, except STRING which is written as VARCHAR so the
        // column gets text affinity, for example ("user", "town", STRING) gives ALTER TABLE 'user'
        // ADD COLUMN town VARCHAR. A column that already exists is left as it is.
        if (getTableColumns(db, tableName).contains(columName)) {
            return;
        }
        db.execSQL((String.format(ALTER_TABLE_ADD_COLUMN, tableName, columName, sqlType == SqlType.STRING ? "VARCHAR" : sqlType)));
    }

    /**
     * The ALTER templates quote the table name, while the INSERT and DROP templates insert names
     * unquoted.
     */
    private static final String ALTER_TABLE_RENAME = "ALTER TABLE '%s' RENAME TO %s";
    private static final String ALTER_TABLE_ADD_COLUMN = "ALTER TABLE '%s' ADD COLUMN %s %s";
    private static final String INSERT_FROM_SELECT = "INSERT INTO %s (%s) SELECT %s FROM %s";
    private static final String DROP_TABLE = "DROP TABLE %s";

    /**
     * columNameNew is the name the data has in the existing table, and columNameOld is the name in
     * the table the bean now defines. Of the statements getCreateTableStatements returns, only the
     * first is executed.
     */
    public final void renameColumn(SQLiteDatabase db, ConnectionSource connectionSource, Class<? extends  AbstractBeans> beans, String tableName, String columNameNew, String columNameOld) throws SQLException {
        // Rename the table;
        db.execSQL(String.format(ALTER_TABLE_RENAME, tableName, tableName + "_old"));
        // Recreate the table from the bean definition
        db.execSQL(TableUtils.getCreateTableStatements(connectionSource, beans).get(0));
        // move the old data over...
        List<String> oldColumns = getTableColumns(db, tableName + "_old");
        // Example: bean columns [id, refundPK, x] and old columns [id, paidAnalysisPk, x], with
        // columNameOld refundPK; "refundPK" becomes "paidAnalysisPk", which the old table has, so
        // all three are kept. cols is then "id,refundPK,x" and the SELECT reads
        // "id,paidAnalysisPk,x".
        List<String> columns = new ArrayList<String>();
        for (String column : getTableColumns(db, tableName)) {
            if (oldColumns.contains(column.replace(columNameOld, columNameNew))) {
                columns.add(column);
            }
        }
        String cols = TextUtils.join(",", columns);
        // The column list comes from the freshly recreated table, and each name is read back from
        // the _old copy. Columns the bean defines that the old table lacks are left out of the
        // copy and take their default value. replace is a plain
        // substring swap, so a column whose name merely contains columNameOld is rewritten too.
        db.execSQL(String.format(INSERT_FROM_SELECT, tableName, cols, cols.replace(columNameOld, columNameNew), tableName + "_old"));
        // And delete the old table...
        db.execSQL(String.format(DROP_TABLE, tableName + "_old"));
    }

    private final List<String> getTableColumns(SQLiteDatabase db, String tableName) {
        ArrayList<String> columns = new ArrayList<String>();
        Cursor cursor = db.rawQuery("pragma table_info(" + tableName + ");", null);
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        // Closed after the loop so the cursor is released before the list is returned.
        cursor.close();
        return columns;
    }
}
