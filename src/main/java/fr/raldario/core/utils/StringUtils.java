/*
 * Hashing, text normalisation for matching, word-prefix search and email checks, all as static
 * helpers. normalize reduces text to collapsed uppercase A-Z letters. match and matchSearch
 * compare text only after this normalisation, and normalizeSearch builds a '#'-joined key from the
 * same normalised words.
 */
package fr.raldario.core.utils;

import android.text.TextUtils;
import android.util.Patterns;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;

public class StringUtils {

    /**
     * Hex-encodes the MD5 digest of the input's bytes in the platform default charset, giving 32
     * lowercase hex characters, or "" if the algorithm is unavailable.
     */
    public static final String md5(final String input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] messageDigest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a negative byte into 0-255 before it is converted to
                // hex.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) h = "0" + h;
                // Each byte is left-padded to two characters, so byte 0x0A gives "a" and is
                // appended as "0a".
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Same hex output as md5 but for SHA-256; here a missing algorithm throws a RuntimeException
     * instead of returning an empty string.
     */
    public static final String sha256(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA256");
            md.update(input.getBytes());
            byte byteData[] = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
                // 0x0A becomes "10a", then "0a".
                hexString.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Impossible de trouver l'algorithm SHA256");
        }
    }

    /**
     * NFD splits accented letters into a base letter plus a combining mark, which the A-Z filter
     * then removes. For example, "Éllé" becomes "ELLE" and then "ELE" once repeats collapse.
     * Digits, spaces and punctuation vanish, and null is returned unchanged.
     */
    public static String normalize(String value) {
        if (value == null) {
            return value;
        }
        value.trim();
        // Transform accents in [A-Z]
        value = Normalizer.normalize(value, Normalizer.Form.NFD);
        // To upper
        value = value.toUpperCase();
        // Remove all non alpha characters
        value = value.replaceAll("[^A-Z]", "");
        // Delete all repeated characters
        value = value.replaceAll("(.)\\1+", "$1");
        return value;
    }

    /**
     * A null source makes normalize return null, so source must be non-null; a null other simply
     * gives false.
     */
    public static boolean match(String source, String other) {
        return normalize(source).equals(normalize(other));
    }

    /**
     * Splits each non-blank value on spaces, hyphens and dots and prefixes every normalised piece
     * with '#'. For example, ("Jean-Paul", "Dupont") gives "#JEAN#PAUL#DUPONT", and two adjacent
     * separators yield an empty piece, as in "#A##B".
     */
    public static String normalizeSearch(String... values) {
        StringBuilder result = new StringBuilder();
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null && !values[i].trim().isEmpty()) {
                    String[] parts = values[i].trim().split(" |-|\\.");
                    for (int j = 0; j < parts.length; j++) {
                        result.append("#").append(normalize(parts[j]));
                    }
                }
            }
        }
        return result.toString();
    }

    /**
     * True when every normalised source word is a prefix of at least one normalised word among
     * others. For example, "jea dup" matches "Jean-Paul Dupont". An empty source piece normalises
     * to "", which prefixes any word, and an empty others array makes every source fail.
     */
    public static boolean matchSearch(String source, String... others) {

        String[] sourceParts = source.trim().split(" |-|\\.");


        for (int i = 0; i < sourceParts.length; i++) {
            String sourcePart = normalize(sourceParts[i]);
            boolean matchOtherPart = false;

            for (int j = 0; j < others.length; j++) {
                String[] otherParts = others[j].trim().split(" |-|\\.");

                for (int k = 0; k < otherParts.length; k++) {
                    if (normalize(otherParts[k]).startsWith(sourcePart)) {
                        matchOtherPart = true;
                    }
                }
            }

            if (!matchOtherPart) {
                return false;
            }
        }

        return true;
    }

    /**
     * Null or empty input returns false before the Android email pattern is applied.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
