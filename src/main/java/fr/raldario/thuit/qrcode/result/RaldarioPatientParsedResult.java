package fr.raldario.thuit.qrcode.result;

import java.util.Date;

/**
 * Le patient lu dans un code (QR code ou code-barres). Un champ absent du code vaut null.
 */
public class RaldarioPatientParsedResult {

    private final String laboratory;
    private final String ipe;
    private final String name;
    private final String firstname;
    private final String birthname;
    private final String sex;
    private final Date birthDate;
    private final String birthdayString;

    RaldarioPatientParsedResult(String laboratory, String ipe, String name, String firstname, String birthname,
                                String sex, Date birthDate, String birthdayString) {
        this.laboratory = laboratory;
        this.ipe = ipe;
        this.name = name;
        this.firstname = firstname;
        this.birthname = birthname;
        this.sex = sex;
        this.birthDate = birthDate;
        this.birthdayString = birthdayString;
    }

    /**
     * @return Le FINESS du laboratoire qui a émis le code.
     */
    public String getLaboratory() {
        return laboratory;
    }

    /**
     * @return L'identifiant du patient au laboratoire (IPE).
     */
    public String getIpe() {
        return ipe;
    }

    public String getName() {
        return name;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getBirthname() {
        return birthname;
    }

    /**
     * @return "M", "F" ou "I".
     */
    public String getSex() {
        return sex;
    }

    /**
     * @return La date de naissance (à minuit UTC), ou null quand elle n'est pas une date du
     * calendrier : elle est alors dans {@link #getBirthdayString()}.
     */
    public Date getBirthDate() {
        return birthDate;
    }

    /**
     * @return La date de naissance telle que lue (AAAAMMJJ) quand elle n'est pas une date du
     * calendrier (jour ou mois inconnu, 00), sinon null.
     */
    public String getBirthdayString() {
        return birthdayString;
    }
}
