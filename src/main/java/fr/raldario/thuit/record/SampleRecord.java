/*
 * Holds one sampling record in memory: an appointment, the list of facts attached to it, and a
 * start time taken when the object is built, from which the open duration is computed on demand.
 * It implements Serializable, which lets SampleRecordSync place the whole record in a broadcast
 * Intent extra.
 */
package fr.raldario.thuit.record;

import fr.raldario.core.beans.FactBeans;
import fr.raldario.thuit_core.beans.AppointmentBeans;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class SampleRecord implements Serializable {

    private final AppointmentBeans mAppointment;
    private final List<FactBeans> mAttachments;
    private long mStart;

    public SampleRecord(AppointmentBeans pAppointment) {
        mAppointment = pAppointment;
        // The list is mutable, and loaders append to it in place through getAttachments.
        mAttachments = new LinkedList<FactBeans>();
        mStart = System.currentTimeMillis();
    }

    public SampleRecord(AppointmentBeans pAppointment, List<FactBeans> pAttachments) {
        mAppointment = pAppointment;
        // The caller's list is stored without copying, so changes made through either reference
        // are shared.
        mAttachments = pAttachments;
        mStart = System.currentTimeMillis();
    }

    public AppointmentBeans getAppointment() {
        return mAppointment;
    }

    public List<FactBeans> getAttachments() {
        return mAttachments;
    }

    /**
     * Elapsed milliseconds since the start time set by the constructor.
     */
    public long getDuration() {
        // Example: a record built at 1000 ms and read at 4500 ms gives 3500.
        return (System.currentTimeMillis() - mStart);
    }

    @Override
    public String toString() {
        return "Record{" +
                "appointment=" + mAppointment +
                ", attachments=" + mAttachments +
                '}';
    }

}
