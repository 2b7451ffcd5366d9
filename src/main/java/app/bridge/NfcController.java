/*
 * Runs one NFC tap at a time for the bridge: startReading turns on reader mode, remembers the
 * caller and an optional link, and schedules a 30-second timeout. Taps arrive in
 * TagReaderCallback, which uses the static helpers to write a link or to read a code from an NDEF
 * record or an ISO-DEP SELECT. It then ends the tap through success or fail. Those two and
 * stopWith take the pending callback and clear it under the object's lock, so a given callback is
 * handed out at most once. They then turn reader mode off and post any answer to the main-thread
 * handler.
 */
package app.bridge;

import android.app.Activity;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Handler;
import android.os.Looper;

import kotlin.text.Charsets;

import channel.ResultCallback;

import java.io.IOException;
import java.util.Map;

import online.eyeswallet.app.EyesCardService;
import online.eyeswallet.app.MainActivity;

import kotlin.collections.ArraysKt;

public final class NfcController {
    /**
     * Shared by every instance; readIsoDepCode accepts a response only when its text matches this
     * pattern.
     */
    public static final PatternHolder codePattern = new PatternHolder();
    /**
     * Callback of the tap in progress, or null when none is waiting; fail, stopWith and success
     * read and clear it under the object's lock.
     */
    public ResultCallback pendingResult;
    /**
     * Delayed task scheduled by startReading, kept so that stopReading can cancel it.
     */
    public TimeoutTask timeoutTask;
    /**
     * Set only by startReading; TagReaderCallback checks it to choose writing over reading.
     */
    public String pendingUrl;
    public final Activity activity;
    /**
     * Bound to the main looper, so timeouts and posted answers run on the main thread.
     */
    public final Handler handler;

    public NfcController(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public static String readIsoDepCode(Tag tag) throws IOException {
        String code = null;
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep != null) {
            isoDep.connect();
            try {
                // Allows 1500 ms for each exchange with the card.
                isoDep.setTimeout(1500);
                // SELECT by AID; the answer is the code followed by status word 90 00.
                byte[] aid = EyesCardService.aid;
                // The command is five header bytes followed by the AID, with the fifth byte
                // holding the AID length.
                byte[] command = new byte[aid.length + 5];
                System.arraycopy(new byte[]{0, (byte) 0xA4, 4, 0, (byte) aid.length}, 0, command, 0, 5);
                System.arraycopy(aid, 0, command, 5, aid.length);
                byte[] response = isoDep.transceive(command);
                // Needs at least three bytes, one of code plus the two status bytes.
                if (response.length >= 3 && response[response.length - 2] == (byte) 0x90
                        && response[response.length - 1] == 0) {
                    // Strips the two status bytes and decodes the rest as UTF-8; text that fails
                    // the code pattern leaves the result null.
                    String text = new String(ArraysKt.copyOfRange(response, 0, response.length - 2), Charsets.UTF_8);
                    if (codePattern.pattern.matcher(text).matches()) {
                        code = text;
                    }
                }
            } finally {
                try {
                    isoDep.close();
                } catch (Exception ignored) {
                }
            }
        }
        return code;
    }

    public static String readNdefCode(Tag tag) throws FormatException, IOException {
        String code = null;
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            ndef.connect();
            try {
                // The message cached at discovery is used first, and the tag is read again only
                // when there is none.
                NdefMessage cachedNdefMessage = ndef.getCachedNdefMessage();
                if (cachedNdefMessage == null) {
                    cachedNdefMessage = ndef.getNdefMessage();
                    if (cachedNdefMessage == null) {
                        // Returning here still runs the finally block, so the connection is
                        // closed.
                        return null;
                    }
                }
                // Stops at the first record whose payload yields a code; if no record does, the
                // result stays null.
                for (NdefRecord ndefRecord : cachedNdefMessage.getRecords()) {
                    code = NdefParser.codeOf(NdefParser.payloadOf(ndefRecord));
                    if (code != null) {
                        break;
                    }
                }
            } finally {
                try {
                    ndef.close();
                } catch (Exception ignored) {
                }
            }
        }
        return code;
    }

    public static void writeUri(Tag tag, String url) throws FormatException, IOException {
        // Built first so its byte length can be checked against the tag's capacity.
        NdefMessage ndefMessage = new NdefMessage(new NdefRecord[]{NdefRecord.createUri(url)});
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            ndef.connect();
            try {
                // A locked or too-small tag throws IllegalStateException, and its message becomes
                // the failure message in the tap callback.
                if (!ndef.isWritable()) {
                    throw new IllegalStateException("This sticker is locked.");
                } else if (ndef.getMaxSize() >= ndefMessage.getByteArrayLength()) {
                    ndef.writeNdefMessage(ndefMessage);
                } else {
                    throw new IllegalStateException("This sticker is too small for the Acme link.");
                }
            } finally {
                try {
                    ndef.close();
                } catch (Exception ignored) {
                }
            }
        } else {
            NdefFormatable ndefFormatable = NdefFormatable.get(tag);
            if (ndefFormatable == null) {
                // A tag with neither NDEF nor formatting support gets a notice, and the method
                // returns without writing.
                Notices.show("Hold a blank NFC sticker to the phone.");
                return;
            }
            ndefFormatable.connect();
            try {
                ndefFormatable.format(ndefMessage);
            } finally {
                try {
                    ndefFormatable.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Cancels the timeout, drops the pending link and turns reader mode off, swallowing any
     * exception from disabling; it leaves pendingResult alone.
     */
    public final void stopReading() {
        TimeoutTask timeoutTask = this.timeoutTask;
        if (timeoutTask != null) {
            this.handler.removeCallbacks(timeoutTask);
        }
        this.timeoutTask = null;
        this.pendingUrl = null;
        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (defaultAdapter != null) {
            try {
                defaultAdapter.disableReaderMode(activity);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Does nothing when no caller is waiting, so a failure arriving after a timeout or a success
     * is dropped.
     */
    public final void fail(String code, String message) {
        ResultCallback resultCallback;
        synchronized (this) {
            resultCallback = this.pendingResult;
            this.pendingResult = null;
        }
        if (resultCallback == null) {
            return;
        }
        stopReading();
        this.handler.post(new ResultTask(resultCallback, code, message, 1));
    }

    public final void startReading(ResultCallback resultCallback, String url) {
        NfcAdapter defaultAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (defaultAdapter == null) {
            resultCallback.error("nfc_absent", "This phone has no NFC radio.", null);
            return;
        }
        if (defaultAdapter.isEnabled()) {
            // A tap already pending is answered with a replacement message before the new caller
            // is stored.
            stopWith("A new tap replaced the previous one.");
            this.pendingResult = resultCallback;
            this.pendingUrl = url;
            defaultAdapter.enableReaderMode(activity, new TagReaderCallback(this), NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
            TimeoutTask timeoutTask = new TimeoutTask(3, this);
            this.timeoutTask = timeoutTask;
            this.handler.postDelayed(timeoutTask, 30000L);
            return;
        }
        // Reached when the phone has NFC but it is switched off.
        resultCallback.error("nfc_off", "Switch NFC on in the phone settings.", null);
    }

    public final void stopWith(String message) {
        ResultCallback resultCallback;
        synchronized (this) {
            resultCallback = this.pendingResult;
            this.pendingResult = null;
        }
        stopReading();
        if (resultCallback != null) {
            this.handler.post(new MessageTask(3, resultCallback, message));
        }
    }

    /**
     * Same hand-off as fail, but it posts the result map instead of an error.
     */
    public final void success(Map map) {
        ResultCallback resultCallback;
        synchronized (this) {
            resultCallback = this.pendingResult;
            this.pendingResult = null;
        }
        if (resultCallback == null) {
            return;
        }
        stopReading();
        this.handler.post(new MessageTask(4, resultCallback, map));
    }
}
