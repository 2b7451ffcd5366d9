/*
 * Answers another phone's reader through host card emulation. A command APDU that starts with a
 * SELECT of aid gets the stored card code back, and anything else gets NOT_FOUND. The code is read
 * from shared preferences on every command, so a clear takes effect at the next tap.
 */
package online.eyeswallet.app;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Lets another phone read this phone's card: answers the SELECT of its AID with the code that the
 * NFC channel's arm stored, followed by 90 00.
 */
public final class EyesCardService extends HostApduService {

    /** Proprietary AID, the same as res/xml/apdu_service.xml lists. */
    public static final byte[] aid = {(byte) 0xF0, 0x45, 0x59, 0x45, 0x53, 0x57, 0x4C};

    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        // SELECT by AID: CLA 00, INS A4, P1 04, P2 00, Lc, then the AID.
        byte[] header = {0, (byte) 0xA4, 4, 0, (byte) aid.length};
        String code = getSharedPreferences("eyeswallet_card", MODE_PRIVATE).getString("code", "");
        // Only the first 12 bytes are compared, so a trailing Le byte is accepted. A 6-byte APDU
        // such as 00 A4 04 00 01 09 is too short and gets NOT_FOUND, and so does an empty stored
        // code.
        if (apdu == null || apdu.length < header.length + aid.length || code.isEmpty()
                || !Arrays.equals(apdu, 0, header.length, header, 0, header.length)
                || !Arrays.equals(apdu, header.length, header.length + aid.length, aid, 0, aid.length)) {
            return NOT_FOUND;
        }
        byte[] bytes = code.getBytes(StandardCharsets.UTF_8);
        // copyOf pads with zeros, which gives the trailing 00. A 12-character code answers in 14
        // bytes.
        byte[] answer = Arrays.copyOf(bytes, bytes.length + 2);
        answer[bytes.length] = (byte) 0x90;
        return answer;
    }

    @Override
    public void onDeactivated(int reason) {
    }
}
