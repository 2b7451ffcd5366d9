package app.bridge;

import java.util.regex.Pattern;

/** The rule of a valid code: 12 characters of the alphabet that BleTransfer.isValidCode takes. */
public final class PatternHolder {
    public final Pattern pattern =
            Pattern.compile("[ABCDEFGHJKLMNPQRSTUVWXYZ23456789abcdefghijkmnopqrstuvwxyz]{12}");
}
