package fr.raldario.thuit.qrcode.result;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Lit les codes d'identification des patients.
 * <ul>
 * <li>QR code : 7 champs séparés par '#', dans l'ordre FINESS du laboratoire, IPE, nom, prénom,
 * nom de naissance, sexe (M, F ou I) et date de naissance (AAAAMMJJ), par exemple
 * {@code 690000001#12345#DUPONT#MARIE#MARTIN#F#19840315}. L'IPE et le nom sont obligatoires, les
 * autres champs peuvent être vides.</li>
 * <li>Code-barres : l'IPE, avec le FINESS du laboratoire quand le paramètre du laboratoire
 * l'indique (voir {@link #parseBarcode(String, String)}).</li>
 * </ul>
 */
public final class RaldarioPatientResultParser {

    private static final String SEPARATOR = "#";
    private static final int QRCODE_FIELDS = 7;
    private static final List<String> SEXES = Arrays.asList("M", "F", "I");

    private RaldarioPatientResultParser() {
    }

    /**
     * @param contents Le texte du QR code.
     * @return Le patient du QR code.
     * @throws RaldarioPatientResultParserException si le texte n'est pas un QR code patient.
     */
    public static RaldarioPatientParsedResult parseQRCode(String contents) throws RaldarioPatientResultParserException {
        if (contents == null) {
            throw new RaldarioPatientResultParserException("QR code vide");
        }
        String[] fields = contents.trim().split(SEPARATOR, -1);
        if (fields.length != QRCODE_FIELDS) {
            throw new RaldarioPatientResultParserException("QR code de " + fields.length + " champs au lieu de " + QRCODE_FIELDS);
        }

        String ipe = field(fields[1]);
        String name = field(fields[2]);
        if (ipe == null || name == null) {
            throw new RaldarioPatientResultParserException("QR code sans IPE ou sans nom");
        }

        String sex = field(fields[5]);
        if (sex != null && !SEXES.contains(sex)) {
            throw new RaldarioPatientResultParserException("Sexe inconnu : " + sex);
        }

        String birth = field(fields[6]);
        Date birthDate = null;
        String birthdayString = null;
        if (birth != null) {
            if (!birth.matches("\\d{8}")) {
                throw new RaldarioPatientResultParserException("Date de naissance invalide : " + birth);
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            try {
                birthDate = format.parse(birth);
            } catch (ParseException e) {
                // Jour ou mois inconnu (00) : la date est gardée telle quelle.
                birthdayString = birth;
            }
        }

        return new RaldarioPatientParsedResult(field(fields[0]), ipe, name, field(fields[3]), field(fields[4]),
                sex, birthDate, birthdayString);
    }

    /**
     * @param laboratoryContent Le contenu des codes-barres IPE du laboratoire : vide quand le code
     *                          est l'IPE seul, sinon une expression régulière que tout le code
     *                          vérifie, dont le premier groupe est le FINESS du laboratoire et le
     *                          second l'IPE (par exemple {@code (\d{9})(\d+)}).
     * @param contents          Le texte du code-barres.
     * @return Le patient du code-barres : son IPE et le FINESS du laboratoire s'il y est.
     * @throws RaldarioPatientResultParserException si le texte n'est pas un code-barres IPE.
     */
    public static RaldarioPatientParsedResult parseBarcode(String laboratoryContent, String contents) throws RaldarioPatientResultParserException {
        String code = field(contents);
        if (code == null) {
            throw new RaldarioPatientResultParserException("Code-barres vide");
        }
        if (laboratoryContent == null || laboratoryContent.trim().isEmpty()) {
            return new RaldarioPatientParsedResult(null, code, null, null, null, null, null, null);
        }

        Matcher matcher;
        try {
            matcher = Pattern.compile(laboratoryContent).matcher(code);
        } catch (PatternSyntaxException e) {
            throw new RaldarioPatientResultParserException("Format des codes-barres du laboratoire invalide : " + laboratoryContent);
        }
        if (!matcher.matches() || matcher.groupCount() < 2 || field(matcher.group(2)) == null) {
            throw new RaldarioPatientResultParserException("Code-barres " + code + " hors du format " + laboratoryContent);
        }
        return new RaldarioPatientParsedResult(field(matcher.group(1)), field(matcher.group(2)), null, null, null, null, null, null);
    }

    /**
     * @return Le champ sans les espaces autour, ou null s'il est vide.
     */
    private static String field(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
