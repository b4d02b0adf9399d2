/*
 * Runs the access flows end to end, as a user on a TV remote would, against MainActivity under a
 * landscape television configuration. Each test seeds the device preferences or the session store,
 * launches through App, and then drives the screen by its visible text. It checks the page id,
 * toasts, dialogs, the clipboard and private fields read by reflection. Network answers come from
 * stub.StubServer, which App.launch starts. Some tests overwrite the static ZyxServerRoute.current
 * origin to make the server unreachable or reachable again. Worker threads get real time, while
 * scheduled retries and polls advance only on the shadow looper's clock.
 */
package com.tormetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The access jobs, run from the launcher against the stand-in, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class AccessJobsTest {
    /**
     * Reads the text of the first item of the primary clip; if nothing was copied the chain
     * throws, so a missing copy fails the test.
     */
    private static String clip(Context context) {
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Builds a saved partner session without going through the login screen. The mode is committed
     * first because AccessRulesTest shows hasPartner turns false once the mode is cleared.
     */
    private static void savePartner(String code, String user, String password) {
        App.device().edit().putString("mode", "partner").commit();
        new ZyxSessionStore(org.robolectric.RuntimeEnvironment.getApplication()).savePartner(code, user, password);
    }

    /**
     * Latest dialog shown in this test run, or null if none was shown, in which case dialogMessage
     * throws.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    // ---- 1. start-up routing ----

    @Test
    public void savedPartnerSessionThatTheServerApprovesOpensHome() throws Exception {
        // A real login saves an approved session, so the second launch on the same app state must
        // skip setup and land on home.
        App.signIn("PARCEIRO1", "maria", "senha123");
        MainActivity again = App.launch().get();
        App.expect(again, "AO VIVO", 30_000);
        assertEquals("home", App.page(again));
    }

    @Test
    public void savedPartnerSessionNotApprovedIsRestoredFromTheStoredCredentials() throws Exception {
        // Credentials are stored without server approval; the app is expected to log in again with
        // them and keep the partner mode.
        savePartner("PARCEIRO1", "maria", "senha123");
        MainActivity activity = App.launch().get();
        App.expect(activity, "AO VIVO", 30_000);
        assertEquals("partner", App.device().getString("mode", ""));
    }

    @Test
    public void restoreWithCredentialsTheServerRefusesShowsTheLoginAndTheDenial() throws Exception {
        // This password differs from the one the stub accepts in signIn, so the restore is refused
        // and the login form comes back with the denial dialog.
        savePartner("PARCEIRO1", "maria", "trocada");
        MainActivity activity = App.launch().get();
        App.expect(activity, "Entrar com código do servidor", 30_000);
        assertTrue(dialogMessage().startsWith("Código, usuário ou senha não conferem."));
    }

    @Test
    public void savedM3uModeShowsTheExpiredScreen() throws Exception {
        // With only the m3u mode saved and no active licence from the stub, start-up routes to the
        // expired page.
        App.device().edit().putString("mode", "m3u").commit();
        MainActivity activity = App.launch().get();
        App.expect(activity, "ATIVE SEU ZYX PLAYER", 30_000);
        assertEquals("expired", App.page(activity));
    }

    @Test
    public void unreachableServerWithASavedModeShowsOfflineAndRetriesWithBackoff() throws Exception {
        App.device().edit().putString("mode", "partner").commit();
        MainActivity activity = App.launchUnreachable().get();
        App.expect(activity, "Sem conexão com o servidor", 30_000);
        // The first connect failure counts once in zyxFails.
        assertEquals(1, (int) ReflectionHelpers.getField(activity, "zyxFails"));
        // After 10 s of looper time one retry has run, so zyxFails is 2.
        App.later(10_000);
        App.expect(activity, "Sem conexão", 5_000);
        App.settle();
        assertEquals(2, (int) ReflectionHelpers.getField(activity, "zyxFails"));
        // After 19 s more (29 s in all) there is still no third attempt, so the delay after the
        // second failure is longer than the first.
        App.later(19_000);
        assertEquals(2, (int) ReflectionHelpers.getField(activity, "zyxFails"));
        // The network comes back: TENTAR NOVAMENTE starts again and reaches the saved mode's screen.
        ReflectionHelpers.setStaticField(ZyxServerRoute.class, "current", "https://mediahub.example");
        // The retry button starts over on the now reachable origin. The saved mode is partner but
        // no credentials were stored, so the login form is the expected screen.
        App.click(activity, "TENTAR NOVAMENTE");
        App.expect(activity, "Entrar com código do servidor", 30_000);
    }

    // ---- 2. setup ----

    @Test
    public void setupOpensBothWaysInAndCopiesTheDeviceIdentity() throws Exception {
        // Fresh preferences hold no mode, so start-up shows the setup question.
        MainActivity activity = App.launch().get();
        App.expect(activity, "Como deseja entrar?", 30_000);
        DeviceStore device = new DeviceStore(activity);
        assertTrue(device.deviceKey().startsWith("DK"));
        // Clicking the shown key copies it; the MAC is shown and copied in upper case.
        App.click(activity, device.deviceKey());
        assertEquals(device.deviceKey(), clip(activity));
        App.click(activity, device.virtualMac().toUpperCase());
        assertEquals(device.virtualMac().toUpperCase(), clip(activity));
        App.click(activity, "ENTRAR COM CÓDIGO");
        assertEquals("login", App.page(activity));
        // Back from the login page returns to setup, so the M3U button is on screen again.
        activity.onBackPressed();
        App.click(activity, "ATIVAR COM LISTA M3U");
        assertEquals("m3u", App.page(activity));
    }

    // ---- 3. partner login ----

    @Test
    public void partnerLoginReachesHomeAndIsSavedForTheLoginForm() throws Exception {
        MainActivity activity = App.signIn("PARCEIRO1", "maria", "senha123");
        assertEquals("home", App.page(activity));
        // The session store must now hold the code and password used at login.
        ZyxSessionStore session = new ZyxSessionStore(activity);
        assertEquals("PARCEIRO1", session.code());
        assertEquals("senha123", session.password());
        App.expect(activity, "Vence: 31/12/2099", 0);
        // On home, changing access asks for confirmation; the positive answer returns to setup.
        App.click(activity, "TROCAR ACESSO");
        App.answer(AlertDialog.BUTTON_POSITIVE);
        App.click(activity, "ENTRAR COM CÓDIGO");
        // expect reads field text and not hints, so these pass only if the login form is prefilled
        // with the saved code and user.
        App.expect(activity, "PARCEIRO1", 0);
        App.expect(activity, "maria", 0);
    }

    @Test
    public void partnerLoginRefusesEmptyFieldsWrongPasswordAndAnUnreachableServer() throws Exception {
        MainActivity activity = App.launch().get();
        App.expect(activity, "Como deseja entrar?", 30_000);
        App.click(activity, "ENTRAR COM CÓDIGO");
        // With all fields empty, only a toast is expected and no dialog.
        App.click(activity, "CONECTAR");
        assertEquals("Informe código, usuário e senha.", ShadowToast.getTextOfLatestToast());

        App.type(activity, "Código do servidor", "PARCEIRO1");
        App.type(activity, "Usuário", "maria");
        App.type(activity, "Senha", "errada");
        App.click(activity, "CONECTAR");
        // settle gives the worker thread time to get the refusal and post the dialog.
        App.settle();
        assertEquals("Acesso do parceiro não autorizado", shadowOf(dialog()).getTitle().toString());
        assertTrue(dialogMessage().startsWith("Código, usuário ou senha não conferem."));
        // A refused login must not leave a partner session behind.
        assertFalse(new ZyxSessionStore(activity).hasPartner());

        // A connect failure yields a different dialog title from a refusal, and the page stays on
        // login.
        ReflectionHelpers.setStaticField(ZyxServerRoute.class, "current", "https://unreachable.example");
        App.click(activity, "CONECTAR");
        App.settle();
        assertEquals("Falha no login do parceiro", shadowOf(dialog()).getTitle().toString());
        assertEquals("login", App.page(activity));
    }

    // ---- 4 and 5. M3U activation and expired screens ----

    @Test
    public void m3uScreenDrawsThePixOfTheChosenPlanAndStaysLocked() throws Exception {
        MainActivity activity = App.launch().get();
        App.expect(activity, "Como deseja entrar?", 30_000);
        App.click(activity, "ATIVAR COM LISTA M3U");
        // The annual plan is the default choice, so its charge is drawn first.
        App.expect(activity, "PIX PAGGONE • R$ 29,90 • ANUAL", 30_000);
        ImageView qr = ReflectionHelpers.getField(activity, "zyxCurrentQr");
        assertNotNull(qr.getDrawable());
        // Clicking the QR copies the PIX code, whose prefix is checked.
        qr.performClick();
        assertTrue(clip(activity).startsWith("000201"));

        // The plan rows use ○ for unselected and ● for selected; clicking one switches
        // selectedLicensePlan and redraws the charge.
        App.click(activity, "○  PLANO VITALÍCIO    R$ 119,90");
        assertEquals("lifetime", ReflectionHelpers.getField(activity, "selectedLicensePlan"));
        App.expect(activity, "PIX PAGGONE • R$ 119,90 • VITALÍCIO", 30_000);
        App.expect(activity, "●  PLANO VITALÍCIO    R$ 119,90", 0);
        // The status of the charge is polled.
        stub.StubServer.markPaid(new DeviceStore(activity).virtualMac(), "lifetime");
        // Three seconds of looper time let the scheduled status poll run.
        App.later(3_000);
        App.expect(activity, "Licença já ativa no servidor", 10_000);
        // Paid or not, the licence server decides, and the stand-in never grants.
        App.settle();
        assertEquals("m3u", App.page(activity));

        // The site button starts an ACTION_VIEW intent whose URL carries the chosen plan.
        App.click(activity, "ABRIR SITE");
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertTrue(site.getDataString().contains("plan=lifetime"));
        App.click(activity, "VOLTAR");
        assertEquals("setup", App.page(activity));
    }

    @Test
    public void expiredScreenVerifiesChecksEvery12SecondsAndChangesAccess() throws Exception {
        App.device().edit().putString("mode", "m3u").commit();
        MainActivity activity = App.launch().get();
        App.expect(activity, "ATIVE SEU ZYX PLAYER", 30_000);
        App.expect(activity, "PIX PAGGONE • R$ 29,90 • ANUAL", 30_000);
        // A manual check that the server has not confirmed yields a waiting toast and no page
        // change.
        App.click(activity, "VERIFICAR PAGAMENTO");
        App.settle();
        assertEquals("Ainda aguardando a confirmação da ativação no site.", ShadowToast.getTextOfLatestToast());
        // The automatic check registers again every 12 s (and takes the key the answer holds).
        App.device().edit().remove("key").commit();
        App.later(12_000);
        assertTrue(new DeviceStore(activity).deviceKey().startsWith("DK"));
        assertEquals("expired", App.page(activity));
        // On the expired page, changing access goes straight to setup with no confirmation, and it
        // clears the saved mode to empty.
        App.click(activity, "TROCAR ACESSO");
        assertEquals("setup", App.page(activity));
        assertEquals("", App.device().getString("mode", ""));
    }

    // ---- 6. home ----

    @Test
    public void homeTakesThePartnerThemeOpensItsTilesAndAsksBeforeLeaving() throws Exception {
        MainActivity activity = App.signIn("PARCEIRO2", "joao", "tema456");
        // The stub's answer for this partner carries a theme, which sets the card and primary
        // colour fields.
        assertEquals(0xFF12345A, (int) ReflectionHelpers.<Integer>getField(activity, "zyxCards"));
        assertEquals(0xFF1E88E5, (int) ReflectionHelpers.<Integer>getField(activity, "zyxPrimary"));
        App.click(activity, "ATUALIZAR");
        App.settle();
        assertEquals("Atualizado.", ShadowToast.getTextOfLatestToast());
        // The catalog opens only after its request returns, hence the settle.
        App.click(activity, "FILMES");
        App.settle();
        assertEquals("catalog", App.page(activity));
        activity.onBackPressed();
        App.click(activity, "CONTA");
        assertEquals("account", App.page(activity));
        activity.onBackPressed();
        // Back on home is sent as a key-up event. It must open the exit dialog without finishing,
        // and only the positive button finishes the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Sair do ZYX PLAYER?", shadowOf(dialog()).getTitle().toString());
        assertFalse(activity.isFinishing());
        App.answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    // ---- 7. account ----

    @Test
    public void accountShowsTheDeviceAndChangesTheAdultPin() throws Exception {
        MainActivity activity = App.signIn("PARCEIRO1", "maria", "senha123");
        App.click(activity, "CONTA");
        DeviceStore device = new DeviceStore(activity);
        // The account page names the partner access mode and shows the upper-case MAC and the
        // device key.
        App.expect(activity, "Acesso pelo parceiro", 0);
        assertTrue(App.shows(activity, device.virtualMac().toUpperCase()));
        assertTrue(App.shows(activity, device.deviceKey()));
        App.expect(activity, "Vence: 31/12/2099", 0);

        // The PIN dialog's view must be a bare EditText for this cast to work. A wrong current PIN
        // gives a toast and ends the change.
        App.click(activity, "PIN ADULTOS");
        ((EditText) shadowOf(dialog()).getView()).setText("1111");
        App.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("PIN atual incorreto.", ShadowToast.getTextOfLatestToast());
        App.click(activity, "PIN ADULTOS");
        ((EditText) shadowOf(dialog()).getView()).setText("0000");
        // The default PIN 0000 is accepted as current, and a second dialog then asks for the new
        // PIN.
        App.answer(AlertDialog.BUTTON_POSITIVE);
        ((EditText) shadowOf(dialog()).getView()).setText("12");
        App.answer(AlertDialog.BUTTON_POSITIVE);
        // A two-digit PIN is refused with the length rule, and the stored PIN stays 0000.
        assertEquals("Use de 4 a 8 números.", ShadowToast.getTextOfLatestToast());
        assertEquals("0000", device.adultPin());
        App.click(activity, "PIN ADULTOS");
        ((EditText) shadowOf(dialog()).getView()).setText("0000");
        App.answer(AlertDialog.BUTTON_POSITIVE);
        ((EditText) shadowOf(dialog()).getView()).setText("4321");
        App.answer(AlertDialog.BUTTON_POSITIVE);
        // A four-digit PIN passes both steps and is stored.
        assertEquals("4321", device.adultPin());

        // Refreshing on the account page keeps the user there.
        App.click(activity, "ATUALIZAR");
        App.settle();
        assertEquals("account", App.page(activity));
        App.click(activity, "SITE");
        assertNotNull(shadowOf(activity).getNextStartedActivity().getData());
    }
}
