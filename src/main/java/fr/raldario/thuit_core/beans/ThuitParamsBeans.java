/*
 * Holds the application settings row that ORMLite persists in the "thuitparams" table, on top of
 * the settings inherited from ApplicationParamsBeans. Most members plainly get and set stored
 * columns. Two read-only views are derived rather than stored. isAnalysisResultActive is computed
 * from resultMode. getAppointmentDocumentTypeIdList splits the '#'-separated
 * appointmentDocumentTypeIds string. Both enums are stored as integers, so the order of their
 * constants is part of the stored data.
 */
package fr.raldario.thuit_core.beans;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.ApplicationParamsBeans;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@DatabaseTable(tableName = ThuitParamsBeans.TABLE_NAME)
public class ThuitParamsBeans extends ApplicationParamsBeans {

    /**
     * Fixed serialization identity: changing it makes instances serialized under the current value
     * fail to deserialize.
     */
    private static final long serialVersionUID = -7740852979541515204L;

    /**
     * The annotations below take their column names from these constants, so renaming a value
     * changes the column a field maps to and existing databases would no longer match.
     */
    public static final String TABLE_NAME = "thuitparams";
    public static final String COLUMN_PRESCRIPTION_HEIGHT = "prescriptionHeight";
    public static final String COLUMN_PRESCRIPTION_WIDTH = "prescriptionWidth";
    public static final String COLUMN_PRESCRIPTION_WEIGHT_MAX = "prescriptionWeightMax";
    public static final String COLUMN_PRESCRIPTION_FILTER = "prescriptionFilter";
    public static final String COLUMN_RESULT_MODE = "resultMode";
    public static final String COLUMN_APPOINTMENT_DOCUMENT_TYPE_IDS = "appointmentDocumentTypeIds";
    public static final String COLUMN_QRCODE_PATIENT_LBRTR = "qrcodePatientLbrtr";
    public static final String COLUMN_IPE_BARCODE_LABORATORY_CONTENT = "ipeBarcodeLaboratoryContent";
    public static final String COLUMN_ANALYSIS_RESULT_ACTIVE = "analysisResultActive";
    @DatabaseField(columnName = COLUMN_PRESCRIPTION_HEIGHT)
    private int prescriptionHeight;
    @DatabaseField(columnName = COLUMN_PRESCRIPTION_WIDTH)
    private int prescriptionWidth;
    @DatabaseField(columnName = COLUMN_PRESCRIPTION_WEIGHT_MAX)
    private int prescriptionWeightMax;
    /**
     * ENUM_INTEGER stores the constant's ordinal, so reordering or inserting PrescriptionFilter
     * constants changes the meaning of rows already saved; only appending keeps them valid.
     */
    @DatabaseField(columnName = COLUMN_PRESCRIPTION_FILTER, dataType = DataType.ENUM_INTEGER)
    private PrescriptionFilter prescriptionFilter;
    /**
     * Stored by ordinal like prescriptionFilter: with the current order NO_RESULT is saved as 0
     * and RESULT_BY_NURSING as 3.
     */
    @DatabaseField(columnName = COLUMN_RESULT_MODE, dataType = DataType.ENUM_INTEGER)
    private ResultMode resultMode;
    @DatabaseField(columnName = COLUMN_APPOINTMENT_DOCUMENT_TYPE_IDS)
    private String appointmentDocumentTypeIds;
    /**
     * Boxed, so it is null when the column holds no value; callers that unbox it must check for
     * null first.
     */
    @DatabaseField(columnName = COLUMN_QRCODE_PATIENT_LBRTR)
    private Boolean qrcodePatientLbrtr;
    @DatabaseField(columnName = COLUMN_IPE_BARCODE_LABORATORY_CONTENT)
    private String ipeBarcodeLaboratoryContent;

    public ThuitParamsBeans() {
    }

    public int getPrescriptionHeight() {
        return prescriptionHeight;
    }

    public void setPrescriptionHeight(int prescriptionHeight) {
        this.prescriptionHeight = prescriptionHeight;
    }

    public int getPrescriptionWidth() {
        return prescriptionWidth;
    }

    public void setPrescriptionWidth(int prescriptionWidth) {
        this.prescriptionWidth = prescriptionWidth;
    }

    public int getPrescriptionWeightMax() {
        return prescriptionWeightMax;
    }

    public void setPrescriptionWeightMax(int prescriptionWeightMax) {
        this.prescriptionWeightMax = prescriptionWeightMax;
    }

    public PrescriptionFilter getPrescriptionFilter() {
        return prescriptionFilter;
    }

    public void setPrescriptionFilter(PrescriptionFilter prescriptionFilter) {
        this.prescriptionFilter = prescriptionFilter;
    }

    public ResultMode getResultMode() {
        return resultMode;
    }

    public void setResultMode(ResultMode resultMode) {
        this.resultMode = resultMode;
    }

    /**
     * True for every mode except NO_RESULT, including when resultMode is still null, since null !=
     * NO_RESULT.
     */
    public boolean isAnalysisResultActive() {
        return resultMode != ResultMode.NO_RESULT;
    }

    public String getAppointmentDocumentTypeIds() {
        return appointmentDocumentTypeIds;
    }

    /**
     * "12#34#56" gives ["12", "34", "56"], and a null field gives an empty list. String.split
     * drops trailing empty parts, so "12#" gives ["12"]. Both returned lists reject add and remove
     * with UnsupportedOperationException: the empty list is immutable and Arrays.asList is
     * fixed-size.
     */
    public List<String> getAppointmentDocumentTypeIdList() {
        if (appointmentDocumentTypeIds == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(appointmentDocumentTypeIds.split("#"));
    }

    public void setAppointmentDocumentTypeIds(String appointmentDocumentTypeIds) {
        this.appointmentDocumentTypeIds = appointmentDocumentTypeIds;
    }

    public Boolean getQrcodePatientLbrtr() {
        return qrcodePatientLbrtr;
    }

    public void setQrcodePatientLbrtr(Boolean qrcodePatientLbrtr) {
        this.qrcodePatientLbrtr = qrcodePatientLbrtr;
    }

    public String getIpeBarcodeLaboratoryContent() {
        return ipeBarcodeLaboratoryContent;
    }

    public void setIpeBarcodeLaboratoryContent(String ipeBarcodeLaboratoryContent) {
        this.ipeBarcodeLaboratoryContent = ipeBarcodeLaboratoryContent;
    }

    @Override
    public String toString() {
        return "ThuitParamsBeans{" + "prescriptionHeight=" + prescriptionHeight + ", prescriptionWidth=" + prescriptionWidth
                + ", prescriptionWeightMax=" + prescriptionWeightMax + ", prescriptionFilter=" + prescriptionFilter + ", resultMode=" + resultMode
                + ", appointmentDocumentTypeIds='" + appointmentDocumentTypeIds + '\'' + ", qrcodePatientLbrtr=" + qrcodePatientLbrtr
                + ", ipeBarcodeLaboratoryContent='" + ipeBarcodeLaboratoryContent + '\'' + '}';
    }

    /**
     * Order matters because resultMode is stored by ordinal; NO_RESULT is the only mode that makes
     * isAnalysisResultActive false.
     */
    public static enum ResultMode {
        NO_RESULT, RESULT_BY_PATIENT, RESULT_BY_SAMPLER, RESULT_BY_NURSING
    }

    /**
     * Stored by ordinal, so GREYSCALE is saved as 0 and BLACK_WHITE as 1.
     */
    public static enum PrescriptionFilter {
        GREYSCALE, BLACK_WHITE
    }
}
