/*
 * On a first launch with the server unreachable through App.launchUnreachable, the app must still
 * reach the setup page and show the sign-in choice within 60 s. The latest toast must start with
 * "Servidor:".
 */
package com.tormetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class StartupTest {
    @Test
    public void firstLaunchShowsSetup() {
        MainActivity activity = App.launchUnreachable().get();
        assertTrue(App.waitFor(activity, "Como deseja entrar?", 60_000));
        assertEquals("setup", ReflectionHelpers.getField(activity, "pageId"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Servidor:"));
    }
}
