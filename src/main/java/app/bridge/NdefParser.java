/*
 * Turns a tapped sticker's URI record into a card code. payloadOf gives the URI as text, and
 * codeOf accepts it only when it starts with CARD_LINK and what follows is one valid code.
 */
package app.bridge;

import android.net.Uri;
import android.nfc.NdefRecord;

/** Finds the card code in a sticker's card-link record. */
public final class NdefParser {

    /** The start of every card link; the code follows it. */
    public static final String CARD_LINK = "https://acme.example/acme/c/";

    /** The record's URI as text, or null when it holds none. */
    public static String payloadOf(NdefRecord record) {
        Uri uri = record.toUri();
        return uri == null ? null : uri.toString();
    }

    /** The code at the end of a card link, or null when the text is no card link with a valid code. */
    public static String codeOf(String text) {
        if (text == null || !text.startsWith(CARD_LINK)) {
            return null;
        }
        String code = text.substring(CARD_LINK.length());
        // matches needs the whole remainder to fit, so a short code or any trailing text gives
        // null.
        return NfcController.codePattern.pattern.matcher(code).matches() ? code : null;
    }
}
