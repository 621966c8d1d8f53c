/*
 * Shared base for entity beans; it adds a type code, names, a mnemonic, an external key and a
 * merge flag to AbstractBeans, plus a catalogue of numeric codes for entityType. It has no table
 * annotation, so its annotated fields become columns of whichever table maps a class built on it.
 * The copy constructor copies these fields after the base constructor copies its own, and clone
 * returns such a copy.
 */
package fr.raldario.core.beans;

import com.j256.ormlite.field.DatabaseField;

public class EntityBeans extends AbstractBeans {

	/**
	 * Column names for the fields below; COLUMN_EXTERNALPK backs a column that is both indexed and
	 * unique.
	 */
	public static final String COLUMN_ENTITY_TYPE = "entityType";
	public static final String COLUMN_UPPER_NAME = "upperName";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_MNEMONIC = "mnemonic";
	public static final String COLUMN_EXTERNALPK = "externalPk";
	public static final String COLUMN_MERGE = "merge";

	/**
	 * Version UID
	 */
	private static final long serialVersionUID = -4697385368210564085L;

	/**
	 * Liste des types d'entité
	 */
	// User
	public static final long ADMIN = -4;
	/**
	 * Type codes meant for entityType, all negative longs grouped by the comments; entityType
	 * accepts any Long, so nothing here limits it to this list.
	 */
	public static final long STAFF = -3;
	public static final long PROVIDER = -2;
	public static final long ORGANISATION = -5;

	// Planning
	public static final long ARRIVAL = -9;

	// Staff
	public static final long STAFF_HEALTH_EXT = -120;
	public static final long ESTABLISHMENT = -112;
	public static final long RALDARIO_PRINTER = -115;
	public static final long CLIENT = -122;

	// Patient
	public static final long PATIENT = -37;

	// Commerce
	public static final long COURTAGE_STAFF = -188;
	public static final long COURTAGE_CREDIT = -189;
	public static final long RALDARIO_EXPLORER = -191;
	public static final long RALDARIO_SCANNER = -192;

	// Cancer Veille
	public static final long ALCOHOL_FORM = -130;

	// super tables
	public static final long ARCHIVE_PATIENT = -172;
	public static final long ARCHIVE_PATIENT_FACT = -176;

	public static final long OPPORTUNITY = -166;
	public static final long RALDARIO_LETTER = -171;

	public static final long COURTAGE_CIF  = -208;
	public static final long RALDARIO_MAIL    = -209;
	public static final long OCMR_FACT_DIAG = -210;
	public static final long OCMR_FACT_FOLLOW = -211;
	public static final long RALDARIO_REAPER = -207;
	public static final long RALDARIO_CALC   = -222;

	public static final long SCETIDE_FACT_DISEASE   = -229;
    public static final long SCETIDE_FACT_FOLLOW    = -230;
    public static final long SCETIDE_FACT_HSCT      = -235;
	public static final long SCETIDE_FACT_CELL_THERAPY  = -236;
	public static final long SCETIDE_FACT_DEATH = -237;

	// Thuit
	public static final long THUIT_FACT_APPOINTMENT = -240;
	public static final long THUIT_SAMPLER = -241;
	public static final long THUIT_ESTABLISHMENT = -249;

	// Latis
	public static final long LATIS_PROJECT = -248;
 	public static final long LATIS_PROJECT_TIME = -271;

	// interface
	public static final long INTERFACE_COMM = -246;

	//biologie
	public static final long BIO_ANALYSIS = -250;
	/**
	 * Underscores only group digits: -70_017 is the value -70017.
	 */
	public static final long THUIT_CATALOG_COMMENT_TYPE = -70_017;
	public static final long THUIT_CATALOG_MEDICAL = -70_032;

	//Thuit catalog
	public static final long THUIT_CATALOG_ANTI_COAG = -70_031;

	//Raldario QRCode
	public static final long RALDARIO_QRCODE = -252;

	// Catalog
	public static final long CATALOG = -251;

	// TABLE COURSIER
	public static final long THUIT_COURSIER_RACING    = -71_301;
	public static final long THUIT_COURSIER_CONTENER  = -71_501;
	public static final long THUIT_COURSIER_TOUR      = -71_601;
	public static final long THUIT_COURSIER_VEHICLE   = -72_301;

	/**
	 * Raldario Phone
	 */
	public static final long PHONE_USER = -289;

	public static final long COLLECTOR = -321;

	/**
	 * Type de l'entitée (voir description ci-dessus)
	 */
	@DatabaseField(columnName = COLUMN_ENTITY_TYPE)
	protected Long entityType;

	/**
	 * Nom en majuscule de l'entitée
	 */
	@DatabaseField(columnName = COLUMN_UPPER_NAME)
	protected String upperName;

	/**
	 * Nom de l'entitée
	 */
	@DatabaseField(columnName = COLUMN_NAME)
	protected String name;

	/**
	 * mnemonic de l'entité
	 */
	@DatabaseField(columnName = COLUMN_MNEMONIC)
	protected String mnemonic;

	/**
	 * Identifiant externe du bean sur le serveur (externalPK)
	 */
	@DatabaseField(columnName = COLUMN_EXTERNALPK, index = true, unique = true)
	protected String externalPk;

	/**
	 * Tel que l'entité a permis le merge d'une autre
	 */
	@DatabaseField(columnName = COLUMN_MERGE)
	protected boolean merge;


	/**
	 * The base constructor draws a random uuid; every field of this class starts null or false.
	 */
	public EntityBeans() {
	}

	/**
	 * Sets only the server key; the local id stays 0 until insert.
	 */
	public EntityBeans(String serverPk) {
		super(serverPk);
	}

	/**
	 * Constructeur de copie
	 */
	public EntityBeans(EntityBeans entity) {
		// The base part copies the server key, id, dateO and sync and draws a new uuid. The lines
		// below then copy every field of this class, so the copy equals the source by id.
		super(entity);
		this.entityType = entity.getEntityType();
		this.upperName = entity.getUpperName();
		this.name = entity.getName();
		this.mnemonic = entity.getMnemonic();
		this.externalPk = entity.getExternalPk();
		this.merge = entity.isMerge();
	}

	public Long getEntityType() {
		return entityType;
	}

	public void setEntityType(Long entityType) {
		this.entityType = entityType;
	}

	public String getUpperName() {
		return upperName;
	}

	public void setUpperName(String upperName) {
		this.upperName = upperName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMnemonic() {
		return mnemonic;
	}

	public void setMnemonic(String mnemonic) {
		this.mnemonic = mnemonic;
	}

	public String getExternalPk() {
		return externalPk;
	}

	public void setExternalPk(String externalPk) {
		this.externalPk = externalPk;
	}
	
	public boolean isMerge() {
		return merge;
	}

	public void setMerge(boolean merge) {
		this.merge = merge;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		// Builds the copy with the copy constructor instead of Object.clone, so even on a subclass
		// the result is a plain EntityBeans. It has a new uuid and none of the base audit users,
		// dateC, dateM, delete or modify.
		return new EntityBeans(this);
	}

	@Override
	public String toString() {
		// Begins with the base toString output and then appends this class's fields; StringBuffer
		// makes each append synchronized.
		final StringBuffer sb = new StringBuffer("EntityBeans{")
				.append("super=").append(super.toString())
				.append("entityType=").append(entityType).append(", upperName='")
				.append(upperName).append('\'').append(", name='").append(name)
				.append('\'').append(", mnemonic='").append(mnemonic)
				.append('\'').append(", externalPk='").append(externalPk)
				.append('\'').append(", merge='").append(merge)
				.append('\'').append('}');
		return sb.toString();
	}
}
