package fr.raldario.thuit.environment;

import fr.raldario.core.beans.EnterpriseBeans;
import fr.raldario.core.dao.environment.AbstractEnvironment;
import fr.raldario.thuit.BuildConfig;
import fr.raldario.thuit_core.beans.EstablishmentSampleBeans;
import fr.raldario.thuit_core.beans.SamplerBeans;
import fr.raldario.thuit_core.beans.ThuitParamsBeans;

/**
 * Environnement de l'application : le préleveur connecté, son laboratoire (le client), son
 * établissement de prélèvement et son laboratoire de soins par défaut.<br>
 * The static values come from the build; the application may replace them when it starts.
 */
public class Environment extends AbstractEnvironment {

    private static final long serialVersionUID = -2761089412863409158L;

    public static boolean DEBUG = BuildConfig.DEBUG;
    /**
     * Chemin des API du web service, appended to the URL.
     */
    public static String API = BuildConfig.API;
    /**
     * URL du web service, a format that receives the laboratory, e.g. "https://%1$s.example".
     */
    public static String URL = BuildConfig.URL;
    /**
     * Identifiants proposés en mode debug quand les champs de connexion sont vides.
     */
    public static String LABORATORY = BuildConfig.LABORATORY;
    public static String LOGIN = BuildConfig.LOGIN;
    public static String PASSWORD = BuildConfig.PASSWORD;
    public static String VERSION_DISPLAY = BuildConfig.VERSION_DISPLAY;
    public static int VERSION_CODE = BuildConfig.VERSION_CODE;
    public static String VERSION_NAME = BuildConfig.VERSION_NAME;

    /**
     * Etablissement de prélèvement courant; null until the login has found it.
     */
    private EstablishmentSampleBeans mOffice;

    /**
     * Laboratoire de soins par défaut du préleveur.
     */
    private EnterpriseBeans mEstablishmentCareDefault;

    /**
     * Le laboratoire est le client : it names the local database and goes into the URL.
     */
    public String getLabo() {
        return getClient();
    }

    public void setLabo(String labo) {
        setClient(labo);
    }

    /**
     * L'utilisateur connecté, toujours un préleveur dans cette application.
     */
    public SamplerBeans getSampler() {
        return (SamplerBeans) getUser();
    }

    @Override
    public ThuitParamsBeans getParams() {
        return (ThuitParamsBeans) super.getParams();
    }

    public EstablishmentSampleBeans getOffice() {
        return mOffice;
    }

    public void setOffice(EstablishmentSampleBeans office) {
        mOffice = office;
    }

    public EnterpriseBeans getEstablishmentCareDefault() {
        return mEstablishmentCareDefault;
    }

    public void setEstablishmentCareDefault(EnterpriseBeans establishmentCareDefault) {
        mEstablishmentCareDefault = establishmentCareDefault;
    }

    /**
     * Numéro d'urgence : celui de l'assistance médicale de l'établissement de prélèvement, null
     * when there is no establishment or it has no such number.
     */
    public String getEmergencyPhone() {
        return mOffice == null ? null : mOffice.getPhoneSupportingMedical();
    }
}
