package fr.raldario.thuit.record;

/**
 * Issue de l'envoi d'un dossier ({@link SampleRecordSync}).
 */
public interface SampleRecordCallback {

    /**
     * Le dossier a été enregistré et envoyé.
     */
    void success(SampleRecord record);

    /**
     * L'envoi du dossier a échoué.
     */
    void fail(Exception e);
}
