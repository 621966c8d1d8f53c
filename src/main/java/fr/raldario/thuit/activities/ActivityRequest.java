/*
 * Distinct integer request codes, one through fourteen, let activities that start others for a
 * result tell which request each returned result answers.
 */
package fr.raldario.thuit.activities;

public interface ActivityRequest {
    //Activity result
    int PRESCRIPTION_REQUEST = 1;
    int CAMERA_REQUEST = 2;
    int ANALYSIS_REQUEST = 3;
    int ANALYSIS_PAGER_REQUEST = 4;
    int DRUG_REQUEST = 5;
    int CLINIC_REQUEST = 6;
    int APPOINTMENTS_SYNC_REQUEST = 7;
    int PREDEFINE_COMMENT_REQUEST = 8;
    int SCAN_REQUEST = 9;
    int SCANNER_REQUEST = 10;
    int ATTACHMENT_REQUEST = 11;
    int FILTER_REQUEST = 12;
    int SMS_REQUEST = 13;
    int ORDER_REQUEST = 14;
}
