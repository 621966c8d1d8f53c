package fr.raldario.core.dao;

import fr.raldario.core.beans.CatalogBeans;
import fr.raldario.core.dao.environment.Environment;

import java.util.List;

/**
 * Interface d'accés au Catalog
 */
public interface CatalogDao extends Dao<CatalogBeans> {

    /** La valeur NON */
    String NO = "-1";

    /** La valeur OUI */
    String YES = "0";

    Long ENTITY_TYPE_DRIVER = -320L;

    /**
     * TYPE_ constants are boxed Long; passing one to findByType unboxes it to the long parameter.
     */
    Long TYPE_FACT_DOCUMENT_TYPE = -13L;
    Long TYPE_VOD = -95L;
    /** Le type de la fréquence de transmission d'un patient */
    Long TYPE_TRANSMISSION_PATIENT = -70010L;
    Long TYPE_DRUG = -70083L;
    Long TYPE_ANTICOAGULANT = -70082L;
    Long TYPE_COMMENT = -70017L;
    Long TYPE_SCAN = -70016L;

    Long TYPE_DEPOSIT_TYPE = -70021L;

    Long TYPE_CONTENER_TYPE = -70022L;

    Long TYPE_ARTICLE_FAMILY = -70023L;

    Long TYPE_ORDER_STATUS = -70024L;

    /**
     * These identifiers lie outside the small Long cache, so compare them with equals; == on two
     * boxed copies of the same value can be false.
     */
    Long PHONE_COLOR_BLACK_AND_WHITE = -70056L;
    Long PHONE_COLOR_GRAY = -70057L;
    Long PHONE_COLOR_COLOR = -70058L;
    Long PHONE_SAMPLE_COLOR_RESUME = -70053L;
    Long PHONE_SAMPLE_NONE = -70043L;
    Long PHONE_SAMPLE_BARCODE = -70044L;
    Long PHONE_SAMPLE_QUANTITY = -70045L;

    /**
     * Rendez-vous : statut
     */
    Long STATUS_APPOINTMENT_CREATED = -70076L;
    Long STATUS_APPOINTMENT_TODO = -70072L;

    /**
     * Rendez-vous : mode
     */
    Long APPOINTMENT_MODE_URGENT = -70065L;
    Long APPOINTMENT_MODE_FASTING = -70066L;
    Long APPOINTMENT_MODE_URGENT_AND_FASTING = -70067L;

    /**
     * Type de remise de collectors
     */
    Long DEPOSIT_DRIVE_OUT = -70090L;
    Long DEPOSIT_DRIVE_IN = -70091L;
    Long DEPOSIT_FINAL_DELIVERY = -70089L;
    Long DEPOSIT_COLLECTOR = -70088L;
    Long DEPOSIT_INTERMEDIATE_DELIVERY = -70108L;

    /**
     * Type de statut d'un labomessage
     */
    Long IN_PROGRESS = -70098L;
    Long GIVE_UP = -70099L;
    Long FORCE_QUIT = -70100L;
    Long QUIT = -70101L;

    /**
     * Type de labomessage
     */
    Long ANALYSIS_RESULT = -70103L;
    Long ANALYSIS_RESULT_CORRECTED = -70113L;

    /**
     * Paired values: birthday required, or required but skippable.
     */
    Long BIRTHDAY_MANDATORY = -70120L;
    Long BIRTHDAY_MANDATORY_SKIP = -70121L;

    /**
     * TYR pour récupérer les géomessages
     */
    Long TYR_STATUS = -140001L;
    /**
     * TYR_ values form one block, from -140001 to -140012 in declaration order.
     */
    Long TYR_RECOGNITION_MODE = -140002L;
    Long TYR_NATURE_OPERATION = -140003L;
    Long TYR_SUBTYPE = -140004L;
    Long TYR_TYPE_VEHICLE = -140005L;
    Long TYR_NATURE_MERCHANDISE = -140006L;
    Long TYR_PACKAGING_MERCHANDISE = -140007L;
    Long TYR_TYPE_OPERATION = -140008L;
    Long TYR_OPERATION_MODE = -140009L;
    Long TYR_SPECIAL_RISK = -140010L;
    Long TYR_HANDLING = -140011L;
    Long TYR_MOVEMENT = -140012L;

    /**
     * Récupérer une liste de {@link CatalogBeans} en fonction du type
     * 
     * @param environment
     *            environment
     * @param type
     *            type
     * @return la liste des {@link CatalogBeans}
     */
    List<CatalogBeans> findByType(final Environment environment, long type);
}
