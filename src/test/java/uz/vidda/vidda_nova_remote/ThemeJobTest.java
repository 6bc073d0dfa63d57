/*
 * Drives the theme setting through the remote channel: it reads as system before any set, reads
 * back a stored dark, and an unknown value such as blue is answered with error code theme.
 */
package uz.vidda.vidda_nova_remote;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeJobTest {
    @Test
    public void themeIsStoredAndAnUnknownOneRefused() {
        Host host = new Host();
        assertEquals("system", host.remote("getTheme", null).result);
        host.remote("setTheme", Map.of("value", "dark"));
        assertEquals("dark", host.remote("getTheme", null).result);
        assertEquals("theme", host.remote("setTheme", Map.of("value", "blue")).errorCode);
        host.controller.destroy();
    }
}
