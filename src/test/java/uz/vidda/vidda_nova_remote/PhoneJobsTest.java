/*
 * Checks the remote channel's phone-side calls through Host: speech recognition through a started
 * activity, stored shortcuts, touchpad settings, the last device, the support page and an unknown
 * method. Each test builds its own activity and destroys it at its end.
 */
package uz.vidda.vidda_nova_remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import A.a_2;

@RunWith(RobolectricTestRunner.class)
public class PhoneJobsTest {
    private final Host host = new Host();

    private a_2.Reply ask() {
        // Sent without waiting, because the reply comes only once the recognizer activity answers.
        return host.messenger.send(Host.REMOTE, "recognizeText", null);
    }

    /** Plays the recognizer's result for the request it was started with. */
    private void answer(String... texts) {
        // Takes the request code of the next recognizer launch, which must lie between 2000 and
        // 31999, and returns the given texts as its results.
        int code = shadowOf(host.activity).getNextStartedActivityForResult().requestCode;
        assertTrue(code >= 2000 && code <= 31999);
        host.activity.onActivityResult(code, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of(texts))));
    }

    @Test
    public void speechAnswersItsFirstTextOnceAndNullOnTimeoutOrDestroy() {
        a_2.Reply first = ask();
        // A second request while one is open is refused with speech_busy; the first request gets
        // the first of the texts.
        assertEquals("speech_busy", host.remote("recognizeText", null).errorCode);
        answer("hello", "hi");
        assertEquals("hello", first.result);
        a_2.Reply none = ask();
        // An empty result list completes the request with null.
        answer();
        assertTrue(none.done);
        assertNull(none.result);
        a_2.Reply tooLong = ask();
        // 8193 characters are refused with speech_length.
        answer("x".repeat(8193));
        assertEquals("speech_length", tooLong.errorCode);

        a_2.Reply late = ask();
        // An unanswered request is still open after 119 seconds of clock and completes with null
        // at 120.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(late.done);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(late.done);
        assertNull(late.result);

        a_2.Reply left = ask();
        // Destroying the activity completes the open request with null.
        host.controller.destroy();
        assertTrue(left.done);
        assertNull(left.result);
    }

    @Test
    public void shortcutsAreStoredUpTo20000Characters() {
        assertEquals("[]", host.remote("getShortcuts", null).result);
        // Exactly 20000 characters. A missing json, or one extra space, is refused with shortcuts,
        // and the accepted text is read back unchanged.
        String json = "[" + " ".repeat(19998) + "]";
        assertEquals("shortcuts", host.remote("setShortcuts", Map.of()).errorCode);
        assertEquals("shortcuts", host.remote("setShortcuts", Map.of("json", json + " ")).errorCode);
        assertTrue(host.remote("setShortcuts", Map.of("json", json)).done);
        assertEquals(json, host.remote("getShortcuts", null).result);
        host.controller.destroy();
    }

    private static Map<String, Object> with(Map<String, Object> base, String key, Object value) {
        // Copies into a HashMap because Map.of maps are unmodifiable and reject null values, and
        // one bad case needs a null.
        Map<String, Object> copy = new HashMap<>(base);
        copy.put(key, value);
        return copy;
    }

    @Test
    public void touchpadSettingsAreCheckedBeforeAnyIsWritten() {
        Map<String, Object> defaults = Map.of("speed", 1.0, "reverse", false, "strip", false, "lists", false);
        Map<String, Object> chosen = Map.of("speed", 3.0, "reverse", true, "strip", false, "lists", true);
        assertEquals(defaults, host.remote("getTouchpadSettings", null).result);
        // Speeds of 0.49 and 3.01 fail while 3.0 passes, and a string or null in place of a number
        // or boolean fails.
        for (Map<String, Object> bad : List.of(with(chosen, "speed", 0.49), with(chosen, "speed", 3.01),
                with(chosen, "speed", "2"), with(chosen, "strip", "true"), with(chosen, "lists", null))) {
            assertEquals(bad.toString(), "settings", host.remote("setTouchpadSettings", bad).errorCode);
        }
        // The defaults still read back, so no refused map wrote any part of itself.
        assertEquals(defaults, host.remote("getTouchpadSettings", null).result);
        host.remote("setTouchpadSettings", chosen);
        assertEquals(chosen, host.remote("getTouchpadSettings", null).result);
        host.controller.destroy();
    }

    @Test
    public void lastDeviceIsNullUntilOneIsStored() {
        a_2.Reply none = host.remote("lastDevice", null);
        assertTrue(none.done);
        assertNull(none.result);
        // Once remote_ui holds a host and a port, lastDevice answers them as a map.
        host.activity.getSharedPreferences("remote_ui", 0).edit()
                .putString("host", "192.168.1.20").putInt("port", 7010).commit();
        assertEquals(Map.of("host", "192.168.1.20", "port", 7010), host.remote("lastDevice", null).result);
        host.controller.destroy();
    }

    @Test
    public void supportOpensInTheBrowser() {
        // Answers true and starts a browsable VIEW intent for the support address.
        assertEquals(true, host.remote("openSupport", null).result);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://support.example/remote?donate=open", intent.getDataString());
        host.controller.destroy();
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // A method the channel does not handle answers not implemented.
        assertTrue(host.remote("noSuchMethod", null).notImplemented);
        host.controller.destroy();
    }
}
