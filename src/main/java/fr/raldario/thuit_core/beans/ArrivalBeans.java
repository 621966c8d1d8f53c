package fr.raldario.thuit_core.beans;

import java.io.Serializable;

/**
 * Arrival of the sampler at an appointment. Held only in memory by AppointmentBeans, never stored
 * nor exchanged as JSON; it is Serializable so that an appointment can still travel in an Intent.
 */
public class ArrivalBeans implements Serializable {

    private static final long serialVersionUID = 1L;
}
