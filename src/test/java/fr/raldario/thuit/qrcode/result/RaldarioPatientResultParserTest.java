/*
 * Unit tests of RaldarioPatientResultParser. parseQRCode splits a '#'-separated code whose fields,
 * by these assertions, are laboratory, IPE, name, first name, birth name, sex and birthdate.
 * parseBarcode splits a barcode with a laboratory pattern whose two groups give laboratory and
 * IPE.
 */
package fr.raldario.thuit.qrcode.result;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class RaldarioPatientResultParserTest {

    @Test
    public void readsAQrCodeAndKeepsAnIncompleteBirthdateAsText() throws Exception {
        // The empty birth-name field gives null. Month 00 makes no date, so getBirthDate is null
        // while the raw text is kept.
        RaldarioPatientParsedResult result = RaldarioPatientResultParser.parseQRCode("690999201#EXT-1503#FONTANEL#Odile##F#19560021");
        assertEquals("690999201", result.getLaboratory());
        assertEquals("EXT-1503", result.getIpe());
        assertEquals("Odile", result.getFirstname());
        assertNull(result.getBirthname());
        assertNull(result.getBirthDate());
        assertEquals("19560021", result.getBirthdayString());
    }

    @Test
    public void refusesQrCodesOutOfTheFormat() {
        // Refused in turn: a missing birthdate field, an empty IPE, sex X, and a birthdate written
        // with dashes.
        for (String code : new String[] {"690999201#EXT-1503#FONTANEL#Odile#ROCHE#F", "690999201##FONTANEL#Odile#ROCHE#F#19560721",
                "690999201#EXT-1503#FONTANEL#Odile#ROCHE#X#19560721", "690999201#EXT-1503#FONTANEL#Odile#ROCHE#F#1956-07-21"}) {
            try {
                RaldarioPatientResultParser.parseQRCode(code);
                fail(code);
            } catch (RaldarioPatientResultParserException expected) {
                // refused
            }
        }
    }

    @Test
    public void splitsABarcodeWithTheLaboratorysFormat() throws Exception {
        // Group 1 takes nine digits as the laboratory; group 2 takes the rest, 12345, as the IPE.
        RaldarioPatientParsedResult result = RaldarioPatientResultParser.parseBarcode("(\\d{9})(\\d+)", "69099920112345");
        assertEquals("690999201", result.getLaboratory());
        assertEquals("12345", result.getIpe());
        // With no pattern, the whole trimmed string is the IPE.
        assertEquals("12345", RaldarioPatientResultParser.parseBarcode(null, " 12345 ").getIpe());
        try {
            // A barcode the pattern does not match throws instead of returning a partial result.
            RaldarioPatientResultParser.parseBarcode("(\\d{9})(\\d+)", "ABC");
            fail();
        } catch (RaldarioPatientResultParserException expected) {
            // refused
        }
    }
}
