/*
 * ORMLite row of the analysis table that links one biology analysis to an appointment, with its
 * position in order. Only analysisPK has an explicit JSON name ("analysisId"); both foreign
 * references are JSON-ignored. The appointment column is declared non-nullable, so a row needs its
 * appointment set before it is stored.
 */
package fr.raldario.thuit_core.beans;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import fr.raldario.core.beans.AbstractBeans;
import fr.raldario.core.beans.BiologyAnalysisBeans;

@DatabaseTable(tableName = AnalysisBeans.TABLE_NAME)
public class AnalysisBeans extends AbstractBeans implements Cloneable {

    public static final String TABLE_NAME = "analysis";

    @DatabaseField
    @JsonProperty("analysisId")
    private String analysisPK;

    @DatabaseField
    private int order;

    /**
     * As an ORMLite foreign field, only the referenced object's id is stored, and after a query
     * only that id is filled in unless the object is refreshed.
     */
    @DatabaseField(foreign = true)
    @JsonIgnore
    private BiologyAnalysisBeans analysis;

    @DatabaseField(canBeNull = false, foreign = true)
    @JsonIgnore
    private AppointmentBeans appointment;


    public String getAnalysisPK() {
        return analysisPK;
    }

    public void setAnalysisPK(String analysisPK) {
        this.analysisPK = analysisPK;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public BiologyAnalysisBeans getAnalysis() {
        return analysis;
    }

    public void setAnalysis(BiologyAnalysisBeans analysis) {
        this.analysis = analysis;
    }

    public AppointmentBeans getAppointment() {
        return appointment;
    }

    public void setAppointment(AppointmentBeans appointment) {
        this.appointment = appointment;
    }

    @Override
    public Object clone() {
        // Builds a fresh object instead of calling super.clone: of the inherited state only dateO
        // is carried over, analysis is shared by reference, and appointment is left null, so a
        // clone must be given an appointment before it can be saved.
        AnalysisBeans analysisBeans = new AnalysisBeans();
        analysisBeans.setDateO(this.dateO);
        analysisBeans.setAnalysisPK(this.analysisPK);
        analysisBeans.setOrder(this.order);
        analysisBeans.setAnalysis(this.analysis);
        return analysisBeans;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("AnalysisBeans{");
        sb.append("super='").append(super.toString()).append('\'');
        sb.append(", analysisPK='").append(analysisPK).append('\'');
        sb.append(", order='").append(order).append('\'');
        sb.append(", analysis='").append(analysis).append('\'');
        // Only the appointment's id, or the text null, is printed, so the log line does not embed
        // the whole appointment.
        sb.append(", appointment='").append(appointment != null? appointment.getId() : "null").append('\'');
        sb.append('}');
        return sb.toString();
    }
}
