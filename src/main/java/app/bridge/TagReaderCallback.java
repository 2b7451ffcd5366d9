package app.bridge;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Invoked by reader mode for each discovered tag, off the main thread. The first outcome reached
 * answers the pending request.
 */
public final class TagReaderCallback implements NfcAdapter.ReaderCallback {
    public final NfcController controller;

    public TagReaderCallback(NfcController controller) {
        this.controller = controller;
    }

    @Override // android.nfc.NfcAdapter.ReaderCallback
    public final void onTagDiscovered(Tag tag) {
        NfcController nfcController = this.controller;
        // Read once, so the mode for this tap cannot change partway through.
        String str = nfcController.pendingUrl;
        try {
            // A pending link means this tap writes a sticker instead of reading one.
            if (str != null) {
                NfcController.writeUri(tag, str);
                nfcController.success(MapsKt.mapOf(new Pair("written", Boolean.TRUE), new Pair("url", str)));
                return;
            }
            // A sticker's NDEF code is tried before the phone-to-phone exchange, and the first
            // match wins.
            String readNdefCode = NfcController.readNdefCode(tag);
            if (readNdefCode != null) {
                nfcController.success(MapsKt.mapOf(new Pair("code", readNdefCode), new Pair("source", "sticker")));
                return;
            }
            String readIsoDepCode = NfcController.readIsoDepCode(tag);
            if (readIsoDepCode != null) {
                nfcController.success(MapsKt.mapOf(new Pair("code", readIsoDepCode), new Pair("source", "phone")));
                return;
            }
            nfcController.fail("nfc_unknown", "That tap is not an Acme card.");
        } catch (Exception e) {
            // Thrown messages, such as "sticker is locked", become the error text shown to the
            // user.
            String message = e.getMessage();
            if (message == null) {
                message = "The tap could not be read.";
            }
            nfcController.fail("nfc_failed", message);
        }
    }
}
