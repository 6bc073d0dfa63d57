package uz.vidda.vidda_nova_remote;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import A.a_2;

@RunWith(RobolectricTestRunner.class)
public class ThemeJobTest {
    @Test
    public void themeIsStoredAndAnUnknownOneRefused() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        a_2 messenger = controller.get().flutterEngine.c.T;
        assertEquals("system", messenger.send("vidda.nova/remote", "getTheme", null).result);
        messenger.send("vidda.nova/remote", "setTheme", Map.of("value", "dark"));
        assertEquals("dark", messenger.send("vidda.nova/remote", "getTheme", null).result);
        assertEquals("theme", messenger.send("vidda.nova/remote", "setTheme", Map.of("value", "blue")).errorCode);
        controller.destroy();
    }
}
