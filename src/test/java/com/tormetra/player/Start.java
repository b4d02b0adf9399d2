/*
 * Runs the app as a preview rather than asserting anything. It launches MainActivity through
 * App.launch, waits up to 60 s for the sign-in choice and, if a partner account is given as a
 * system property, signs in through the visible form. It then prints the current pageId, every
 * visible text and the latest toast, and saves a PNG of the screen.
 */
package com.tormetra.player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start: runs the app as Android TV would and shows its first screen (README). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = App.launch().get();
        App.waitFor(activity, "Como deseja entrar?", 60_000);
        // -Dstart.partner=CODE/USER/PASSWORD signs in with a partner account, as a user would.
        String[] partner = System.getProperty("start.partner", "").split("/");
        if (partner.length == 3) {
            App.click(activity, "ENTRAR COM CÓDIGO");
            App.type(activity, "Código do servidor", partner[0]);
            App.type(activity, "Usuário", partner[1]);
            App.type(activity, "Senha", partner[2]);
            App.click(activity, "CONECTAR");
            App.waitFor(activity, "AO VIVO", 60_000);
        }
        System.out.println("page: " + ReflectionHelpers.getField(activity, "pageId"));
        for (String text : App.texts(activity)) System.out.println("  " + text.replace('\n', ' '));
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("notice: " + ShadowToast.getTextOfLatestToast());
        App.savePng(activity, "target/screen.png");
        System.out.println("screen: target/screen.png");
    }
}
