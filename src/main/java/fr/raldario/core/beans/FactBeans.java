/*
 * Maps one row of the "fact" table through ORMLite and exchanges the same object as JSON through
 * Jackson, so each persisted field carries a column name constant and, where needed, serializer or
 * ignore annotations. Identity comes from AbstractBeans and is reached through the two
 * constructors. The related EnclosureBeans is stored as a foreign key and reloaded automatically
 * whenever a fact is read. Two internal key fields are persisted but kept out of JSON.
 */
package fr.raldario.core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.Date;

@DatabaseTable(tableName = FactBeans.TABLE_NAME)
public class FactBeans extends AbstractBeans {

	/**
	 * Pins the Java serialization version of the class; if it changes, streams written with the
	 * old value can no longer be deserialized.
	 */
	private static final long serialVersionUID = 6574079798236634813L;

	public static final String TABLE_NAME = "fact";
	public static final String COLUMN_DATE_FAIT = "dateFait";
	public static final String COLUMN_LIBEL = "libel";
	public static final String COLUMN_AUTHOR_PK = "authorPk";
	public static final String COLUMN_DOCUMENT_TYPE_PK = "documentTypePk";
	public static final String COLUMN_COMMENT = "comment";
	public static final String COLUMN_PIECE_NUMBER = "pieceNumber";
	public static final String COLUMN_TYP_PIECE = "typPiece";
	public static final String COLUMN_NAME_VERIOUS_ENTITY = "nameVariousEntity";
	public static final String COLUMN_EXTERNAL_PK = "externalPk";
	public static final String COLUMN_ENTITY_TYPE = "entityType";
	public static final String COLUMN_ENTITY_PK = "entityPk";
	public static final String COLUMN_ENTITY_INTERNAL_PK = "entityInternalPk";
	public static final String COLUMN_ESTABLISHEMENT_PK = "establishmentId";
	public static final String COLUMN_FATHER_PK= "fatherId";
	public static final String COLUMN_FATHER_INTERNAL_PK = "fatherInternalId";

	/**
	 * Stored with ORMLite's default Date handling, but read and written in JSON only through
	 * DateTimeSerializer and DateTimeDeserializer, so its JSON form is whatever those classes
	 * produce.
	 */
	@DatabaseField(columnName = COLUMN_DATE_FAIT)
	@JsonSerialize(using = DateTimeSerializer.class)
	@JsonDeserialize(using = DateTimeDeserializer.class)
	protected Date dateFait;

	@DatabaseField(columnName = COLUMN_LIBEL)
	protected String libel;

	@DatabaseField(columnName = COLUMN_AUTHOR_PK)
	protected String authorPk;

	@DatabaseField(columnName = COLUMN_COMMENT)
	protected String comment;

	@DatabaseField(columnName = COLUMN_DOCUMENT_TYPE_PK)
	protected String documentTypePk;

	@DatabaseField(columnName = COLUMN_PIECE_NUMBER)
	protected String pieceNumber;

	/**
	 * Boxed Long, so a missing value stays SQL NULL and JSON null instead of becoming 0;
	 * entityType below works the same way.
	 */
	@DatabaseField(columnName = COLUMN_TYP_PIECE)
	protected Long typPiece;

	@DatabaseField(columnName = COLUMN_NAME_VERIOUS_ENTITY)
	protected String nameVariousEntity;

	@DatabaseField(columnName = COLUMN_EXTERNAL_PK)
	protected String externalPk;

	@DatabaseField(columnName = COLUMN_ENTITY_TYPE)
	protected Long entityType;

	@DatabaseField(columnName = COLUMN_ENTITY_PK)
	protected String entityPk;

	/**
	 * Persisted in its column but ignored by Jackson in both directions, so it never appears in
	 * JSON output and a value sent in JSON is not bound; fatherInternalId below follows the same
	 * rule.
	 */
	@JsonIgnore
	@DatabaseField(columnName = COLUMN_ENTITY_INTERNAL_PK)
	protected String entityInternalPk;

	@DatabaseField(columnName = COLUMN_ESTABLISHEMENT_PK)
	protected String establishmentId;

	@DatabaseField(columnName = COLUMN_FATHER_PK)
	protected String fatherId;

	@JsonIgnore
	@DatabaseField(columnName = COLUMN_FATHER_INTERNAL_PK)
	protected String fatherInternalId;

	@DatabaseField(foreign = true, foreignAutoRefresh = true)
	protected EnclosureBeans enclosure;

	/**
	 * No-arg constructor required by ORMLite and Jackson, which create instances by reflection
	 * before setting fields.
	 */
	public FactBeans() {
		super();
	}

	/**
	 * Passes the key to AbstractBeans; every other field stays null until set.
	 */
	public FactBeans(String pk) {
		super(pk);
	}

	public Date getDateFait() {
		return dateFait;
	}

	public void setDateFait(final Date dateFait) {
		this.dateFait = dateFait;
	}

	/**
	 * @return the documentTypePk
	 */
	public String getDocumentTypePk() {
		return documentTypePk;
	}

	/**
	 * @param documentTypePk the documentTypePk to set
	 */
	public void setDocumentTypePk(String documentTypePk) {
		this.documentTypePk = documentTypePk;
	}

	/**
	 * @return the comment
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * @param comment the comment to set
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * @return the libel
	 */
	public String getLibel() {
		return libel;
	}

	/**
	 * @param libel the libel to set
	 */
	public void setLibel(String libel) {
		this.libel = libel;
	}

	public String getAuthorPk() {
		return authorPk;
	}

	public void setAuthorPk(String authorPk) {
		this.authorPk = authorPk;
	}

	public String getExternalPk() {
		return externalPk;
	}

	public void setExternalPk(String externalPk) {
		this.externalPk = externalPk;
	}

	public String getNameVariousEntity() {
		return nameVariousEntity;
	}

	public void setNameVariousEntity(String nameVariousEntity) {
		this.nameVariousEntity = nameVariousEntity;
	}

	public String getPieceNumber() {
		return pieceNumber;
	}

	public void setPieceNumber(String pieceNumber) {
		this.pieceNumber = pieceNumber;
	}

	public Long getTypPiece() {
		return typPiece;
	}

	public void setTypPiece(Long typPiece) {
		this.typPiece = typPiece;
	}

	public Long getEntityType() {
		return entityType;
	}

	public void setEntityType(Long entityType) {
		this.entityType = entityType;
	}

	public String getEntityPk() {
		return entityPk;
	}

	public void setEntityPk(String entityPk) {
		this.entityPk = entityPk;
	}

	public String getEntityInternalPk() {
		return entityInternalPk;
	}

	public void setEntityInternalPk(String entityInternalPk) {
		this.entityInternalPk = entityInternalPk;
	}

	public String getEstablishmentId() {
		return establishmentId;
	}

	public void setEstablishmentId(String establishmentId) {
		this.establishmentId = establishmentId;
	}

	public String getFatherId() {
		return fatherId;
	}

	public void setFatherId(String fatherId) {
		this.fatherId = fatherId;
	}

	public String getFatherInternalId() {
		return fatherInternalId;
	}

	public void setFatherInternalId(String fatherInternalId) {
		this.fatherInternalId = fatherInternalId;
	}

	public EnclosureBeans getEnclosure() {
		return enclosure;
	}

	public void setEnclosure(EnclosureBeans enclosure) {
		this.enclosure = enclosure;
	}

	@Override
	public String toString() {
		// Prints every field, including the two internal keys hidden from JSON, and appends the
		// enclosure through EnclosureBeans.toString.
		return "FactBeans{" +
				"dateFait=" + dateFait +
				", libel='" + libel + '\'' +
				", authorPk='" + authorPk + '\'' +
				", comment='" + comment + '\'' +
				", documentTypePk='" + documentTypePk + '\'' +
				", pieceNumber='" + pieceNumber + '\'' +
				", typPiece=" + typPiece +
				", nameVariousEntity='" + nameVariousEntity + '\'' +
				", externalPk='" + externalPk + '\'' +
				", entityType=" + entityType +
				", entityPk='" + entityPk + '\'' +
				", entityInternalPk='" + entityInternalPk + '\'' +
				", establishmentId='" + establishmentId + '\'' +
				", fatherId='" + fatherId + '\'' +
				", fatherInternalId='" + fatherInternalId + '\'' +
				", enclosure=" + enclosure +
				'}';
	}
}
