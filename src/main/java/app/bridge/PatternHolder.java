/*
 * Accepts exactly 12 alphabet characters. ABCDEFGHJKLM passes, while ABCDEFGHJKL0 fails because of
 * its 0.
 */
package app.bridge;

import java.util.regex.Pattern;

/** The rule of a valid code, as a pattern: 12 characters of BleTransfer.CODE_ALPHABET. */
public final class PatternHolder {
    public final Pattern pattern = Pattern.compile("[" + BleTransfer.CODE_ALPHABET + "]{12}");
}
