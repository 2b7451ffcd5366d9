/*
 * Drives the NFC channel through MainActivity under Robolectric. Taps go through the shadow
 * adapter's reader mode, Sticker records what a write would leave on an NDEF tag, and Phone routes
 * an ISO-DEP exchange into a real EyesCardService. That service reads the same shared preferences
 * the arm writes, so arming and then tapping an ISO-DEP tag reads this phone's own card. Each test
 * starts with NFC present and on, and both shadows reset.
 */
package online.eyeswallet.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowIsoDep;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

/** The NFC channel's jobs, from MainActivity as the Dart UI runs them; tags and phones are played. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NfcTest.Sticker.class, NfcTest.Phone.class})
public class NfcTest {
    private static final String CODE = "ABCDEFGHJKLM";
    // A card link that holds CODE, so codeOf gives CODE back.
    private static final String LINK = "https://acme.example/acme/c/" + CODE;

    /** Plays a sticker's memory: what a write leaves on it. */
    @Implements(Ndef.class)
    public static class Sticker extends ShadowBasicTagTechnology {
        /**
         * Static, so start resets it to null before each test.
         */
        static NdefMessage written;

        @Implementation
        protected void writeNdefMessage(NdefMessage message) {
            written = message;
        }
    }

    /** Plays another phone: its EyesCardService answers what the reader sends. */
    @Implements(IsoDep.class)
    public static class Phone extends ShadowIsoDep {
        static EyesCardService service;

        @Override
        @Implementation
        protected byte[] transceive(byte[] command) {
            // No extras are passed, and EyesCardService does not read them.
            return service.processCommandApdu(command, null);
        }
    }

    private MainActivity activity;

    @Before
    public void start() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Marks the NFC hardware and feature present. Without them, MainActivityTest sees
        // present=false.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        activity = Robolectric.setupActivity(MainActivity.class);
        // Turned on, so reads are not refused as nfc_off.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        Sticker.written = null;
        Phone.service = Robolectric.setupService(EyesCardService.class);
    }

    private static Answer call(String method, Object... keysAndValues) {
        Answer answer = Answer.call(MainActivity.NFC_CHANNEL, method, keysAndValues);
        shadowOf(Looper.getMainLooper()).idle();
        return answer;
    }

    /** Taps tag on the phone, as reader mode hands it over, and answers the waiting call. */
    private void tap(Tag tag) {
        // Hands the tag to the reader mode callback, and idle then runs the answer it posts.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(tag);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Tag sticker(NdefMessage message, int state) {
        Bundle extras = new Bundle();
        extras.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        // 137 bytes of room. The card state decides whether a write finds the sticker locked, as
        // writeErrors shows.
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, state);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // A mock tag that offers only NDEF, with the extras above.
        return Tag.createMockTag(new byte[] {1}, new int[] {TagTechnology.NDEF}, new Bundle[] {extras}, 0L);
    }

    private static Tag tag(int tech) {
        // A tag of one technology with no extras, used for ISO-DEP and plain NFC-A taps.
        return Tag.createMockTag(new byte[] {2}, new int[] {tech}, new Bundle[] {new Bundle()}, 0L);
    }

    @Test
    public void statusTellsWhatTheRadioCan() {
        assertEquals("{present=true, enabled=true, readsBankCards=false}", call("status").toString());
        // Switching the adapter off changes only enabled.
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        assertEquals("{present=true, enabled=false, readsBankCards=false}", call("status").toString());
    }

    @Test
    public void anArmedCardIsReadByAnotherPhoneUntilCleared() {
        // Arm keeps the url in the card preferences, beside the code the card service answers
        // with.
        assertEquals(Boolean.TRUE, call("arm", "code", CODE, "url", LINK).value);
        assertEquals(LINK, activity.getSharedPreferences("eyeswallet_card", 0).getString("url", null));
        Answer read = call("read");
        tap(tag(TagTechnology.ISO_DEP));
        // The ISO-DEP tap sends SELECT through Phone, and the code that comes back is reported
        // with source phone.
        assertEquals("{code=" + CODE + ", source=phone}", read.toString());
        // This 6-byte APDU is shorter than SELECT plus the AID, so the service answers NOT_FOUND.
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, Phone.service.processCommandApdu(new byte[] {0, (byte) 0xA4, 4, 0, 1, 9}, null));

        call("clear");
        Answer wiped = call("read");
        tap(tag(TagTechnology.ISO_DEP));
        // Clear wiped the code, so the service answers NOT_FOUND and the read fails as
        // nfc_unknown.
        assertEquals("nfc_unknown", wiped.code);
    }

    @Test
    public void readAnswersTheCodeOfASticker() {
        Answer answer = call("read");
        tap(sticker(new NdefMessage(NdefRecord.createUri(LINK)), Ndef.NDEF_MODE_READ_ONLY));
        // A sticker's card link gives its code with source sticker, and reader mode is left once
        // the read is answered.
        assertEquals("{code=" + CODE + ", source=sticker}", answer.toString());
        assertFalse(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode());
    }

    @Test
    public void readErrors() {
        Answer unknown = call("read");
        // short is not a 12-character code, so codeOf gives null and the read fails as
        // nfc_unknown.
        tap(sticker(new NdefMessage(NdefRecord.createUri("https://acme.example/acme/c/short")), Ndef.NDEF_MODE_READ_ONLY));
        assertEquals("nfc_unknown", unknown.code);

        Answer replaced = call("read");
        Answer late = call("read");
        // Starting a new read cancels the one that was waiting.
        assertEquals("nfc_cancelled", replaced.code);
        assertEquals("A new tap replaced the previous one.", replaced.message);
        // After 30 s without a tap the later read times out, and the replaced read is still
        // answered only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("nfc_timeout", late.code);
        assertEquals(1, replaced.count);

        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);
        // With the adapter off, read fails as nfc_off. With no hardware at all, it fails as
        // nfc_absent.
        assertEquals("nfc_off", call("read").code);
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals("nfc_absent", call("read").code);
    }

    @Test
    public void writePutsTheCardLinkOnASticker() {
        Answer answer = call("write", "url", LINK);
        tap(sticker(null, Ndef.NDEF_MODE_READ_WRITE));
        // The answer echoes the url with written=true, and the record written is a URI record of
        // that link.
        assertEquals("{written=true, url=" + LINK + "}", answer.toString());
        assertEquals(LINK, Sticker.written.getRecords()[0].toUri().toString());
    }

    @Test
    public void writeErrors() {
        // A url outside CARD_LINK is refused as nfc_url before any tap.
        assertEquals("nfc_url", call("write", "url", "https://elsewhere.example/c/" + CODE).code);
        Answer locked = call("write", "url", LINK);
        // A read-only sticker fails as locked, and nothing is written.
        tap(sticker(null, Ndef.NDEF_MODE_READ_ONLY));
        assertEquals("nfc_failed", locked.code);
        assertEquals("This sticker is locked.", locked.message);
        assertNull(Sticker.written);

        call("write", "url", LINK);
        tap(tag(TagTechnology.NFC_A));
        // A tag without NDEF brings a toast asking for a blank sticker.
        assertEquals("Hold a blank NFC sticker to the phone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearAnswersAWaitingTapAndWipesTheCard() {
        call("arm", "code", CODE, "url", LINK);
        Answer waiting = call("read");
        assertEquals(Boolean.TRUE, call("clear").value);
        // Clear answers true, cancels the waiting read with Signed out. and removes the stored
        // code.
        assertEquals("nfc_cancelled", waiting.code);
        assertEquals("Signed out.", waiting.message);
        assertNull(activity.getSharedPreferences("eyeswallet_card", 0).getString("code", null));
    }
}
