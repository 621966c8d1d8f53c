/*
 * Maps one appointment both to an ORMLite table and to a JSON form read and written by Jackson, on
 * top of the fields it inherits from FactBeans. Scalar columns hold dates, free text, and string
 * or numeric keys that point at other records. The patient and the prescription are foreign
 * references, and five eager foreign collections hold the child analyses, samples, drugs,
 * sentences and barcodes; each child row points back through its own foreign field. The status,
 * error, over and order fields are local processing state kept out of the JSON, and order and
 * arrival exist only in memory and are never stored.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.EnclosureBeans;
import fr.raldario.core.beans.FactBeans;
import fr.raldario.core.beans.PatientBeans;
import fr.raldario.core.beans.provider.DateTimeDeserializer;
import fr.raldario.core.beans.provider.DateTimeSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * The annotation reads TABLE_NAME, so changing that value changes the table ORMLite maps this
 * class to, and databases created earlier will not have a table by the new name.
 */
@DatabaseTable(tableName = AppointmentBeans.TABLE_NAME)
public class AppointmentBeans extends FactBeans {

    public enum Status {
        TODO,
        DONE,
        COLLECTED,
        SYNCHRONIZED,
        ERROR
    }

    public static final String TABLE_NAME = "appointment";

    // Fields

    public static final String COLUMN_HOUR_ID = "hourId";
    /**
     * The column names are public so that DAO queries elsewhere can refer to them. Changing a
     * value renames the column, and the new name will not match tables that were already created.
     */
    public static final String COLUMN_LABORATORY_ID = "laboratoryId";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_PATIENT = "patient";
    public static final String COLUMN_DATE_SAMPLE = "dateSample";
    public static final String COLUMN_DATE_REPORT = "dateReport";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_MODE_ID = "modeId";
    public static final String COLUMN_PATIENT_WEIGHT = "patientWeight";
    public static final String COLUMN_PATIENT_MENSTRUAL_LAST_DATE = "patientMenstrualLastDate";
    public static final String COLUMN_STOP_LONG_DURATION_ID = "stopLongDurationId";
    public static final String COLUMN_CLINICAL_INFORMATION = "clinicalInformation";

    public static final String COLUMN_ERROR = "error";
    public static final String COLUMN_ERROR_MESSAGE = "errorMessage";

    /**
     * The constant's name and its value differ: both the column and the JSON key are
     * transmissionModeResultId.
     */
    public static final String COLUMN_TRANSMISSION_MODE_ID = "transmissionModeResultId";
    public static final String COLUMN_EMERGENCY_TRANSMISSION_ID = "emergencyTransmissionId";
    public static final String COLUMN_PHONE_SAMPLE_ID = "phoneSampleId";
    public static final String COLUMN_LABORATORY_CARE_ID = "laboratoryCareId";

    public static final String COLUMN_COMMUNICATION_STATUS_ID = "communicationStatusId";
    public static final String COLUMN_COMMUNICATION_DATE = "communicationDate";

    public static final String COLUMN_APPOINTMENT_PLACE = "appointmentPlace";
    public static final String COLUMN_APPOINTMENT_ADDRESS_ID = "appointmentAddressId";
    public static final String COLUMN_COLLECTOR_ID = "collectorId";
    public static final String COLUMN_DATE_COLLECTION = "dateCollection";
    public static final String COLUMN_ESTABLISHMENT_SAMPLE_ID = "establishmentSampleId";
    /**
     * The column is named samplerPK, while the JSON key set on the field is samplerId, so the
     * database name and the JSON name differ here.
     */
    public static final String COLUMN_SAMPLER_ID = "samplerPK";
    public static final String COLUMN_EMERGENCY_TRANSMISSION = "emergencyTransmission";
    public static final String COLUMN_SAMPLE_NUMBER = "sampleNumber";
    public static final String COLUMN_OVER = "over";
    public static final String COLUMN_REPORT_ID = "reportId";
    public static final String COLUMN_PRESCRIPTION = "prescription";
    public static final String COLUMN_TRANSMISSION_RESULT_ESTABLISHMENT_ID = "transmissionResultEstablishmentId";

    /**
     * With foreign = true, this row stores only the patient's id. There is no foreignAutoRefresh,
     * so a loaded appointment gets a PatientBeans that holds only that id until it is refreshed
     * through its own DAO.
     */
    @DatabaseField(columnName = COLUMN_PATIENT, foreign = true)
    private PatientBeans patient;

    /**
     * DATE_LONG stores this date as milliseconds since the epoch. Changing the dataType would no
     * longer match the values already in the column.
     */
    @DatabaseField(columnName = COLUMN_DATE, dataType = DataType.DATE_LONG)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private Date date;

    /**
     * No dataType is given, so this and the other Date columns below use ORMLite's default date
     * type, unlike date above. They still share the DateTime serializer pair for JSON.
     */
    @DatabaseField(columnName = COLUMN_DATE_SAMPLE)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private Date dateSample;

    @DatabaseField(columnName = COLUMN_DATE_REPORT)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private Date dateReport;

    /**
     * JsonProperty reuses the column constant, so changing that constant renames the column and
     * the JSON key together.
     */
    @DatabaseField(columnName = COLUMN_REPORT_ID)
    @JsonProperty(COLUMN_REPORT_ID)
    private String reportId;

    /**
     * The field name ends in PK, while the column and the JSON key end in Id. The getter keeps the
     * PK form, so the JSON key comes from this annotation and not from the getter name.
     */
    @DatabaseField(columnName = COLUMN_ESTABLISHMENT_SAMPLE_ID)
    @JsonProperty("establishmentSampleId")
    private String establishmentSamplePK;

    @DatabaseField(columnName = COLUMN_SAMPLER_ID)
    @JsonProperty("samplerId")
    private String samplerPK;

    @DatabaseField(columnName = COLUMN_HOUR_ID)
    @JsonProperty(COLUMN_HOUR_ID)
    private String hourPK;

    @DatabaseField(columnName = COLUMN_STOP_LONG_DURATION_ID)
    @JsonProperty(COLUMN_STOP_LONG_DURATION_ID)
    private String stopLongDurationPK;

    @DatabaseField(columnName = COLUMN_APPOINTMENT_PLACE)
    private String appointmentPlace;

    @DatabaseField(columnName = COLUMN_APPOINTMENT_ADDRESS_ID)
    @JsonProperty(COLUMN_APPOINTMENT_ADDRESS_ID)
    private String appointmentAddressPK;

    @DatabaseField(columnName = COLUMN_COLLECTOR_ID)
    @JsonProperty(COLUMN_COLLECTOR_ID)
    private String collectorPK;

    @DatabaseField(columnName = COLUMN_DATE_COLLECTION)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private Date dateCollection;

    /**
     * Integer rather than int, so an unset value stays null in both the column and the JSON
     * instead of becoming 0. patientWeight follows the same rule.
     */
    @DatabaseField(columnName = COLUMN_SAMPLE_NUMBER)
    private Integer sampleNumber;

    @DatabaseField(columnName = COLUMN_TRANSMISSION_MODE_ID)
    @JsonProperty(COLUMN_TRANSMISSION_MODE_ID)
    private String transmissionModeResultPK;

    @DatabaseField(columnName = COLUMN_EMERGENCY_TRANSMISSION_ID)
    @JsonProperty(COLUMN_EMERGENCY_TRANSMISSION_ID)
    private String emergencyTransmissionPK;

    @DatabaseField(columnName = COLUMN_EMERGENCY_TRANSMISSION)
    private String emergencyTransmission;

    @DatabaseField(columnName = COLUMN_CLINICAL_INFORMATION)
    private String clinicalInformation;

    @DatabaseField(columnName = COLUMN_LABORATORY_CARE_ID)
    @JsonProperty(COLUMN_LABORATORY_CARE_ID)
    private String laboratoryCarePK;

    /**
     * Unlike the other PK fields, this key is numeric.
     */
    @DatabaseField(columnName = COLUMN_PHONE_SAMPLE_ID)
    @JsonProperty(COLUMN_PHONE_SAMPLE_ID)
    private Long phoneSamplePK;

    /**
     * eager = true makes ORMLite load all analyses of this appointment whenever the appointment is
     * queried, putting its own collection in place of this ArrayList. The ArrayList only serves
     * objects built in code or by Jackson. ORMLite needs a foreign field in AnalysisBeans pointing
     * back to AppointmentBeans to run that query.
     */
    @ForeignCollectionField(eager = true)
    private Collection<AnalysisBeans> analysisList = new ArrayList<>();

    @ForeignCollectionField(eager = true)
    private Collection<SampleBeans> sampleList = new ArrayList<>();

    @ForeignCollectionField(eager = true)
    private Collection<DrugBeans> drugList = new ArrayList<>();

    /**
     * Like patient, only the id is stored here. The same object is also returned by getEnclosure.
     */
    @DatabaseField(columnName = COLUMN_PRESCRIPTION, foreign = true)
    private PrescriptionBeans prescription;

    @DatabaseField(columnName = COLUMN_COMMUNICATION_STATUS_ID)
    @JsonProperty(COLUMN_COMMUNICATION_STATUS_ID)
    private String communicationStatusPK;

    /**
     * This date has no Jackson date annotations, so it goes through the mapper's default Date
     * handling rather than DateTimeSerializer and DateTimeDeserializer.
     */
    @DatabaseField(columnName = COLUMN_COMMUNICATION_DATE)
    private Date communicationDate;

    /**
     * Primitive, so an appointment with no error reads as false. The flag and its message are
     * persisted but left out of the JSON.
     */
    @DatabaseField(columnName = COLUMN_ERROR)
    @JsonIgnore
    private boolean error;

    @DatabaseField(columnName = COLUMN_ERROR_MESSAGE)
    @JsonIgnore
    private String errorMessage;

    /**
     * Persisted but never serialized; it starts as false.
     */
    @DatabaseField(columnName = COLUMN_OVER)
    @JsonIgnore
    private boolean over;

    /**
     * Not a DatabaseField and ignored by Jackson, so the value lives only in this object and is 0
     * after every load or parse.
     */
    @JsonIgnore
    private int order;

    @DatabaseField(columnName = COLUMN_PATIENT_WEIGHT)
    private Integer patientWeight;

    @DatabaseField(columnName = COLUMN_PATIENT_MENSTRUAL_LAST_DATE)
    @JsonDeserialize(using = DateTimeDeserializer.class)
    @JsonSerialize(using = DateTimeSerializer.class)
    private Date patientMenstrualLastDate;

    /**
     * The getters for this list and the barcode list return the field unchanged, so a null passed
     * to the setter comes back as null instead of an empty list.
     */
    @ForeignCollectionField(eager = true)
    private Collection<SentenceBeans> sentenceList = new ArrayList<>();

    @ForeignCollectionField(eager = true)
    private Collection<BarCodeBeans> barcodeList = new ArrayList<>();

    @DatabaseField(columnName = COLUMN_MODE_ID)
    private Long modeId;

    /**
     * Neither persisted nor serialized, so only code that sets it on this instance can see it.
     */
    @JsonIgnore
    private ArrivalBeans arrival;

    @DatabaseField(columnName = COLUMN_STATUS, dataType = DataType.ENUM_INTEGER)
    @JsonIgnore
    private Status status = Status.TODO;

    /**
     * Has no Jackson annotation, so its JSON key is the property name taken from the getter, which
     * here matches the column name.
     */
    @DatabaseField(columnName = COLUMN_TRANSMISSION_RESULT_ESTABLISHMENT_ID)
    private Long transmissionResultEstablishmentId;

    public PatientBeans getPatient() {
        return patient;
    }

    public void setPatient(PatientBeans patient) {
        this.patient = patient;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDateSample() {
        return dateSample;
    }

    public void setDateSample(Date dateSample) {
        this.dateSample = dateSample;
    }

    public Date getDateReport() {
        return dateReport;
    }

    public void setDateReport(Date dateReport) {
        this.dateReport = dateReport;
    }

    public String getReportId() {
        return reportId;
    }

    public void setReportId(String reportId) {
        this.reportId = reportId;
    }

    public String getEstablishmentSamplePK() {
        return establishmentSamplePK;
    }

    public void setEstablishmentSamplePK(String establishmentSamplePK) {
        this.establishmentSamplePK = establishmentSamplePK;
    }

    public String getSamplerPK() {
        return samplerPK;
    }

    public void setSamplerPK(String samplerPK) {
        this.samplerPK = samplerPK;
    }

    public String getHourPK() {
        return hourPK;
    }

    public void setHourPK(String hourPK) {
        this.hourPK = hourPK;
    }

    public String getStopLongDurationPK() {
        return stopLongDurationPK;
    }

    public void setStopLongDurationPK(String stopLongDurationPK) {
        this.stopLongDurationPK = stopLongDurationPK;
    }

    public String getAppointmentPlace() {
        return appointmentPlace;
    }

    public void setAppointmentPlace(String appointmentPlace) {
        this.appointmentPlace = appointmentPlace;
    }

    public String getAppointmentAddressPK() {
        return appointmentAddressPK;
    }

    public void setAppointmentAddressPK(String appointmentAddressPK) {
        this.appointmentAddressPK = appointmentAddressPK;
    }

    public String getCollectorPK() {
        return collectorPK;
    }

    public void setCollectorPK(String collectorPK) {
        this.collectorPK = collectorPK;
    }

    public Date getDateCollection() {
        return dateCollection;
    }

    public void setDateCollection(Date dateCollection) {
        this.dateCollection = dateCollection;
    }

    public Integer getSampleNumber() {
        return sampleNumber;
    }

    public void setSampleNumber(Integer sampleNumber) {
        this.sampleNumber = sampleNumber;
    }

    public String getTransmissionModeResultPK() {
        return transmissionModeResultPK;
    }

    public void setTransmissionModeResultPK(String transmissionModeResultPK) {
        this.transmissionModeResultPK = transmissionModeResultPK;
    }

    public String getEmergencyTransmissionPK() {
        return emergencyTransmissionPK;
    }

    public void setEmergencyTransmissionPK(String emergencyTransmissionPK) {
        this.emergencyTransmissionPK = emergencyTransmissionPK;
    }

    public String getEmergencyTransmission() {
        return emergencyTransmission;
    }

    public void setEmergencyTransmission(String emergencyTransmission) {
        this.emergencyTransmission = emergencyTransmission;
    }

    public String getClinicalInformation() {
        return clinicalInformation;
    }

    public void setClinicalInformation(String clinicalInformation) {
        this.clinicalInformation = clinicalInformation;
    }

    public String getLaboratoryCarePK() {
        return laboratoryCarePK;
    }

    public void setLaboratoryCarePK(String laboratoryCarePK) {
        this.laboratoryCarePK = laboratoryCarePK;
    }

    public Long getPhoneSamplePK() {
        return phoneSamplePK;
    }

    public void setPhoneSamplePK(Long phoneSamplePK) {
        this.phoneSamplePK = phoneSamplePK;
    }

    /**
     * Replaces a null field, such as one left by setAnalysisList(null), with a new empty list, so
     * callers can add to or iterate the result without a null check. getSampleList and getDrugList
     * carry the same guard.
     */
    public Collection<AnalysisBeans> getAnalysisList() {
        if (analysisList == null) {
            analysisList = new ArrayList<>();
        }
        return analysisList;
    }

    /**
     * Stores the collection as given, without a copy, so later changes made by the caller show up
     * in this appointment.
     */
    public void setAnalysisList(Collection<AnalysisBeans> analysisList) {
        this.analysisList = analysisList;
    }

    public Collection<SampleBeans> getSampleList() {
        if (sampleList == null) {
            sampleList = new ArrayList<>();
        }
        return sampleList;
    }

    public void setSampleList(Collection<SampleBeans> sampleList) {
        this.sampleList = sampleList;
    }

    public Collection<DrugBeans> getDrugList() {
        if (drugList == null) {
            drugList = new ArrayList<>();
        }
        return drugList;
    }

    public void setDrugList(Collection<DrugBeans> drugList) {
        this.drugList = drugList;
    }

    public PrescriptionBeans getPrescription() {
        return prescription;
    }

    /**
     * Returns the same object as getPrescription, typed as the EnclosureBeans the overridden
     * method declares. JsonIgnore keeps it out of the JSON, so the prescription is not written a
     * second time under an enclosure key.
     */
    @JsonIgnore
    @Override
    public EnclosureBeans getEnclosure() {
        return prescription;
    }

    public void setPrescription(PrescriptionBeans prescription) {
        this.prescription = prescription;
    }

    public String getCommunicationStatusPK() {
        return communicationStatusPK;
    }

    public void setCommunicationStatusPK(String communicationStatusPK) {
        this.communicationStatusPK = communicationStatusPK;
    }

    public Date getCommunicationDate() {
        return communicationDate;
    }

    public void setCommunicationDate(Date communicationDate) {
        this.communicationDate = communicationDate;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public boolean isOver() {
        return over;
    }

    public void setOver(boolean over) {
        this.over = over;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public Integer getPatientWeight() {
        return patientWeight;
    }

    public void setPatientWeight(Integer patientWeight) {
        this.patientWeight = patientWeight;
    }

    public Date getPatientMenstrualLastDate() {
        return patientMenstrualLastDate;
    }

    public void setPatientMenstrualLastDate(Date patientMenstrualLastDate) {
        this.patientMenstrualLastDate = patientMenstrualLastDate;
    }

    public Collection<SentenceBeans> getSentenceList() {
        return sentenceList;
    }

    public void setSentenceList(Collection<SentenceBeans> sentenceList) {
        this.sentenceList = sentenceList;
    }

    public Collection<BarCodeBeans> getBarcodeList() {
        return barcodeList;
    }

    public void setBarcodeList(Collection<BarCodeBeans> barcodeList) {
        this.barcodeList = barcodeList;
    }

    public Long getModeId() {
        return modeId;
    }

    public void setModeId(Long modeId) {
        this.modeId = modeId;
    }

    public ArrivalBeans getArrival() {
        return arrival;
    }

    public void setArrival(ArrivalBeans arrival) {
        this.arrival = arrival;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Long getTransmissionResultEstablishmentId() {
        return transmissionResultEstablishmentId;
    }

    public void setTransmissionResultEstablishmentId(Long transmissionResultEstablishmentId) {
        this.transmissionResultEstablishmentId = transmissionResultEstablishmentId;
    }

    /**
     * Each related object and collection is printed through its own toString, so the output grows
     * with the children. DrugBeans prints only its appointment's id, which keeps a drug from
     * printing this appointment again. transmissionResultEstablishmentId is not part of the
     * output.
     */
    @Override
    public String toString() {
        return "AppointmentBeans{" +
                "patient=" + patient +
                ", date=" + date +
                ", dateSample=" + dateSample +
                ", dateReport=" + dateReport +
                ", reportId='" + reportId + '\'' +
                ", establishmentSamplePK='" + establishmentSamplePK + '\'' +
                ", samplerPK='" + samplerPK + '\'' +
                ", hourPK='" + hourPK + '\'' +
                ", stopLongDurationPK='" + stopLongDurationPK + '\'' +
                ", appointmentPlace='" + appointmentPlace + '\'' +
                ", appointmentAddressPK='" + appointmentAddressPK + '\'' +
                ", collectorPK='" + collectorPK + '\'' +
                ", dateCollection=" + dateCollection +
                ", sampleNumber=" + sampleNumber +
                ", transmissionModeResultPK='" + transmissionModeResultPK + '\'' +
                ", emergencyTransmissionPK='" + emergencyTransmissionPK + '\'' +
                ", emergencyTransmission='" + emergencyTransmission + '\'' +
                ", clinicalInformation='" + clinicalInformation + '\'' +
                ", laboratoryCarePK='" + laboratoryCarePK + '\'' +
                ", phoneSamplePK=" + phoneSamplePK +
                ", analysisList=" + analysisList +
                ", sampleList=" + sampleList +
                ", drugList=" + drugList +
                ", prescription=" + prescription +
                ", communicationStatusPK='" + communicationStatusPK + '\'' +
                ", communicationDate=" + communicationDate +
                ", error=" + error +
                ", errorMessage='" + errorMessage + '\'' +
                ", over=" + over +
                ", order=" + order +
                ", patientWeight=" + patientWeight +
                ", patientMenstrualLastDate=" + patientMenstrualLastDate +
                ", sentenceList=" + sentenceList +
                ", barcodeList=" + barcodeList +
                ", modeId=" + modeId +
                ", arrival=" + arrival +
                ", status=" + status +
                '}';
    }
}
