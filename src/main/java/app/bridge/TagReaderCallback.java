/*
 * Handles each tag that the controller's reader mode discovers. With a link pending it writes that
 * link; otherwise it tries an NDEF sticker code and then a phone's ISO-DEP code. It reports the
 * outcome to the controller as a result map or an error. Any exception, including the write
 * helper's locked or too-small errors, becomes an nfc_failed failure carrying the exception
 * message.
 */
package app.bridge;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class TagReaderCallback implements NfcAdapter.ReaderCallback {
    public final NfcController controller;

    public TagReaderCallback(NfcController controller) {
        this.controller = controller;
    }

    @Override // android.nfc.NfcAdapter.ReaderCallback
    public final void onTagDiscovered(Tag tag) {
        String url = controller.pendingUrl;
        try {
            // A pending link means this tap writes a sticker instead of reading one.
            if (url != null) {
                NfcController.writeUri(tag, url);
                controller.success(MapsKt.mapOf(new Pair("written", Boolean.TRUE), new Pair("url", url)));
                return;
            }
            String stickerCode = NfcController.readNdefCode(tag);
            if (stickerCode != null) {
                controller.success(MapsKt.mapOf(new Pair("code", stickerCode), new Pair("source", "sticker")));
                return;
            }
            String phoneCode = NfcController.readIsoDepCode(tag);
            if (phoneCode != null) {
                controller.success(MapsKt.mapOf(new Pair("code", phoneCode), new Pair("source", "phone")));
                return;
            }
            // Reached when the tag held neither a sticker code nor a phone code.
            controller.fail("nfc_unknown", "That tap is not an Acme card.");
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = "The tap could not be read.";
            }
            controller.fail("nfc_failed", message);
        }
    }
}
