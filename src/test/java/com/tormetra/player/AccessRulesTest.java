/*
 * Checks, one rule at a time, what the access flows rely on. It covers ApiClient errors and the
 * field and expiry parsing, ZyxServerRoute's origin rules, ZyxSessionStore, MainActivity's
 * approval predicates, PIX QR rendering, partner colour parsing and the device identity. Private
 * MainActivity methods are reached by reflection with exact parameter types, so a renamed method
 * or a changed signature fails here at run time rather than at compile time. Activities are only
 * built, not set up, so just the called method runs. Some tests start stub.StubServer; others
 * overwrite ZyxServerRoute.current directly.
 */
package com.tormetra.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules that the access jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {
    /**
     * A fixed PIX payload fed to the QR methods; one test replaces a substring to get a code the
     * method must refuse.
     */
    private static final String PIX = "00020126580014BR.GOV.BCB.PIX0136pagamentos@mediahub.example5204000053039865405"
            + "29.905802BR5910ZYX PLAYER6009SAO PAULO62070503ZYX6304ABCD";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The parameter type is taken from the argument's runtime class, so a JSONObject argument only
     * finds a method declared with exactly that type; a null argument throws before any call.
     */
    private static Object call(Object target, String method, Object argument) {
        return ReflectionHelpers.callInstanceMethod(target, method, ClassParameter.from(argument.getClass(), argument));
    }

    /**
     * The parameter is declared as Object because zyxParseColor takes Object; going through call
     * would look for a String overload.
     */
    private static Integer color(MainActivity activity, String value) {
        return ReflectionHelpers.callInstanceMethod(activity, "zyxParseColor", ClassParameter.from(Object.class, value));
    }

    /**
     * Unboxes the result, so a predicate that returned null would throw here instead of failing an
     * assertion.
     */
    private static boolean rule(MainActivity activity, String method, String json) throws Exception {
        return (Boolean) call(activity, method, new JSONObject(json));
    }

    private static String normalize(String raw) {
        return ReflectionHelpers.callStaticMethod(ZyxServerRoute.class, "normalize", ClassParameter.from(String.class, raw));
    }

    /**
     * Logs in with the credentials the stub accepts, so later calls on this client are made as a
     * signed-in partner.
     */
    private ApiClient signedInApi() throws Exception {
        stub.StubServer.start();
        DeviceStore device = new DeviceStore(app);
        ApiClient api = new ApiClient(device);
        api.partnerLogin("PARCEIRO1", "maria", "senha123");
        return api;
    }

    @Test
    public void apiRequestErrorsKeepTheServerStatusAndMessage() throws Exception {
        stub.StubServer.start();
        ApiClient api = new ApiClient(new DeviceStore(app));
        try {
            // Without a login, the stub refuses the catalog with 403. The exception keeps that
            // status and the server's message, and a 403 is not temporary.
            api.catalog("movie", "", 0, 10);
            fail();
        } catch (ApiClient.ServerAnswer refused) {
            assertEquals(403, refused.status);
            assertEquals("Aparelho sem acesso ao catálogo", refused.getMessage());
            assertFalse(refused.temporary());
        }
        // A 200 answer with ok=false is refused too, with its own message.
        try {
            // An HTTP 200 whose body says ok=false still throws ServerAnswer, with status 200 and
            // the body's error text.
            signedInApi().series("999");
            fail();
        } catch (ApiClient.ServerAnswer refused) {
            assertEquals(200, refused.status);
            assertEquals("Série não encontrada", refused.getMessage());
        }
        // A plain http URL is rejected before any request with a generic exception; the
        // ServerAnswer catch comes first so that a server-side refusal would fail the test.
        try {
            api.get("http://mediahub.example/api/v2/health");
            fail();
        } catch (ApiClient.ServerAnswer wrong) {
            fail();
        } catch (Exception plain) {
            assertEquals("A API deve usar HTTPS", plain.getMessage());
        }
        // Null, blank, non-numeric, zero and negative playlist ids are all refused with the same
        // message.
        for (String id : new String[]{null, " ", "abc", "0", "-3"}) {
            try { api.selectPlaylist(id); fail(); } catch (Exception e) { assertEquals("ID de lista invalido no servidor", e.getMessage()); }
        }
        // A plan name outside the ones the app uses (annual and lifetime elsewhere) is refused
        // before any request.
        try { api.zyxCheckoutPix("02:00:00:00:00:01", "monthly"); fail(); } catch (Exception e) { assertEquals("Plano de licença inválido", e.getMessage()); }
        // Only retryable statuses are temporary: 503, 408 and 429 are, and 404 is not.
        assertTrue(new ApiClient.ServerAnswer(503, "").temporary());
        assertTrue(new ApiClient.ServerAnswer(408, "").temporary());
        assertTrue(new ApiClient.ServerAnswer(429, "").temporary());
        assertFalse(new ApiClient.ServerAnswer(404, "").temporary());
    }

    @Test
    public void apiGivesTheFirstFailureWhenNoOtherServerIsFound() throws Exception {
        ApiClient api = new ApiClient(new DeviceStore(app));
        // The origin is a name nothing resolves, so register fails with UnknownHostException; the
        // route keeps that origin and recover finds nothing to switch to.
        ReflectionHelpers.setStaticField(ZyxServerRoute.class, "current", "https://unreachable.example");
        try {
            api.register("partner");
            fail();
        } catch (UnknownHostException connect) {
            // With no bootstrap server to fail over to, the first failure reaches the caller.
            assertEquals("https://unreachable.example", ZyxServerRoute.base());
        }
        assertFalse(ZyxServerRoute.recover());
    }

    @Test
    public void apiFieldAndExpiryReadTheFirstUsableValue() throws Exception {
        // field skips blank text, the text "null" and JSON null, and returns the first usable
        // value, so 7 comes back as "7"; a null object gives an empty string.
        JSONObject o = new JSONObject("{\"a\":\" \",\"b\":\"null\",\"c\":null,\"d\":7,\"e\":\"x\"}");
        assertEquals("7", ApiClient.field(o, "a", "b", "c", "d", "e"));
        assertEquals("", ApiClient.field(null, "a"));
        assertEquals("31/12/2099", ApiClient.expiry(new JSONObject("{\"user_info\":{\"exp_date\":\"2099-12-31 10:00\"}}")));
        // An exp_date of "0" counts as unusable, so the expiry is taken from account.expiry.
        assertEquals("05/01/2030", ApiClient.expiry(new JSONObject("{\"user_info\":{\"exp_date\":\"0\"},\"account\":{\"expiry\":\"2030-01-05\"}}")));
        // The expected day is formatted in the default time zone. 1700000000 and 1700000000000
        // must give the same day, so a number is read as seconds or milliseconds by its size.
        String day = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date(1700000000000L));
        assertEquals(day, ApiClient.expiry(new JSONObject("{\"expires_at\":\"1700000000\"}")));
        assertEquals(day, ApiClient.expiry(new JSONObject("{\"expires_at\":\"1700000000000\"}")));
        // Text that is not a date is returned as it is, and a lone "0" gives an empty string.
        assertEquals("amanhã", ApiClient.expiry(new JSONObject("{\"valid_until\":\"amanhã\"}")));
        assertEquals("", ApiClient.expiry(new JSONObject("{\"expiry\":\"0\"}")));
    }

    @Test
    public void routeAcceptsOnlyBareHttpsOriginsAndRewritesItsOwnHost() throws Exception {
        // normalize drops a leading key= prefix, surrounding quotes and a trailing slash, and
        // lower-cases the host.
        assertEquals("https://mediahub.example", normalize("zyx-domain=https://MediaHub.Example/"));
        assertEquals("https://backup.example", normalize("\"https://backup.example\""));
        // Anything but a bare HTTPS origin is refused: http, a port, a path, user info, a query,
        // localhost, an empty label, an empty quoted string or null.
        for (String bad : new String[]{"http://a.example", "https://a.example:8443", "https://a.example/api", "https://u@a.example",
                "https://a.example?x=1", "https://localhost", "https://a..example", "\"\"", null}) {
            assertNull(bad, normalize(bad));
        }
        ReflectionHelpers.setStaticField(ZyxServerRoute.class, "current", "https://backup.example");
        // A relative path gets the current origin; an absolute URL on the app's own host is moved
        // onto the current origin; other hosts stay untouched.
        assertEquals("https://backup.example/api/v2/x?y=1", ZyxServerRoute.rewrite("/api/v2/x?y=1"));
        assertEquals("https://backup.example/activate?mac=1", ZyxServerRoute.rewrite("https://mediahub.example/activate?mac=1"));
        assertEquals("https://image.tmdb.org/a.png", ZyxServerRoute.rewrite("https://image.tmdb.org/a.png"));
        // isConnectFailure walks the cause chain, so a wrapped UnknownHostException counts. A
        // plain IOException such as a timeout does not.
        assertTrue(ZyxServerRoute.isConnectFailure(new Exception(new RuntimeException(new UnknownHostException("x")))));
        assertTrue(ZyxServerRoute.isConnectFailure(new java.net.ConnectException()));
        assertFalse(ZyxServerRoute.isConnectFailure(new IOException("timeout")));
    }

    @Test
    public void sessionStoreKeepsTheCredentialsUntilThePasswordIsForgotten() {
        ZyxSessionStore store = new ZyxSessionStore(app);
        // Code and user are trimmed but the password keeps its spaces, and a new store instance
        // reads the same values back.
        store.savePartner(" P1 ", " maria ", " senha com espaço ");
        assertEquals("P1", store.code());
        assertEquals("maria", store.user());
        assertEquals(" senha com espaço ", new ZyxSessionStore(app).password());
        // A blank user makes the whole save a no-op, so the earlier code stays.
        store.savePartner("P2", " ", "x");
        assertEquals("P1", store.code());
        // Clearing the device mode ends hasPartner but keeps the user, which the login form can
        // still prefill.
        new DeviceStore(app).clearMode();
        assertFalse(store.hasPartner());
        assertEquals("maria", store.user());
    }

    @Test
    public void partnerProofNeedsAnExplicitGrantAndNoDenialAnywhere() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        // A grant must be explicit, either at the root or nested under data. Through user_info it
        // takes auth 1, an Active status and an exp_date the rule accepts.
        assertTrue(rule(a, "partnerServerProof", "{\"partner_authorized\":true}"));
        assertTrue(rule(a, "partnerServerProof", "{\"data\":{\"partner_status\":\"authorized\"}}"));
        assertTrue(rule(a, "partnerServerProof", "{\"user_info\":{\"auth\":1,\"status\":\"Active\",\"exp_date\":\"4102444800\"}}"));
        // Any nested state that denies, such as revoked, overrides a grant elsewhere in the
        // answer.
        assertFalse(rule(a, "partnerServerProof", "{\"partner_authorized\":true,\"partner_info\":{\"partner_state\":\"revoked\"}}"));
        // Loose words like "yes" or "active" are not a grant, auth 0 vetoes one, and the smaller
        // exp_date fails where the larger passed, so expiry is checked.
        assertFalse(rule(a, "partnerServerProof", "{\"partner_active\":\"yes\",\"partner_status\":\"active\"}"));
        assertFalse(rule(a, "partnerServerProof", "{\"partner_authorized\":true,\"user_info\":{\"auth\":0}}"));
        assertFalse(rule(a, "partnerServerProof", "{\"partner_authorized\":true,\"user_info\":{\"auth\":1,\"exp_date\":\"1000000000\"}}"));
        assertFalse(rule(a, "partnerServerProof", "{\"user_info\":{\"status\":\"Active\"}}"));
        assertFalse(rule(a, "partnerServerProof", "{}"));
        // Only a login answer may rest on a root "active".
        assertTrue(rule(a, "partnerLoginApproved", "{\"active\":true}"));
        assertFalse(rule(a, "partnerLoginApproved", "{\"active\":true,\"data\":{\"partner_valid\":false}}"));
        assertFalse(rule(a, "partnerSessionApproved", "{\"active\":true}"));
    }

    @Test
    public void m3uAccessNeedsActiveTrueAndNothingThatDenies() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        // M3U access needs active true, and any trial expiry, inactive subscription, pending
        // payment or payment requirement, even nested under license, denies it.
        assertTrue(rule(a, "m3uAccessActive", "{\"active\":true}"));
        assertFalse(rule(a, "m3uAccessActive", "{}"));
        assertFalse(rule(a, "m3uAccessActive", "{\"active\":true,\"trial_expired\":true}"));
        assertFalse(rule(a, "m3uAccessActive", "{\"active\":true,\"subscription_status\":\"INACTIVE\"}"));
        assertFalse(rule(a, "m3uAccessActive", "{\"active\":true,\"license\":{\"status\":\"pending_payment\"}}"));
        assertFalse(rule(a, "m3uAccessActive", "{\"active\":true,\"license\":{\"payment_required\":true}}"));
    }

    @Test
    public void pixIsDrawnOnlyFromAValidCodeOrABankVerifiedImage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        ClassParameter<Integer> size = ClassParameter.from(int.class, 300);
        // A well-formed PIX code is drawn as a bitmap; with one segment changed, nothing is drawn.
        assertNotNull(ReflectionHelpers.callInstanceMethod(a, "zyxPixmap", ClassParameter.from(JSONObject.class, new JSONObject().put("pix", PIX)), size));
        assertNull(ReflectionHelpers.callInstanceMethod(a, "zyxPixmap", ClassParameter.from(JSONObject.class, new JSONObject().put("pix", PIX.replace("BR.GOV.BCB.PIX", "BR.GOV.BCB.XXX"))), size));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String image = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // A ready-made QR image is refused unless the answer also sets qr_bank_verified to true.
        assertNull(ReflectionHelpers.callInstanceMethod(a, "zyxPixmap", ClassParameter.from(JSONObject.class, new JSONObject().put("qr", image)), size));
        assertNotNull(ReflectionHelpers.callInstanceMethod(a, "zyxPixmap", ClassParameter.from(JSONObject.class,
                new JSONObject().put("qr", image).put("qr_bank_verified", true)), size));
    }

    /**
     * Calls zyxRenderCharge with a 300 px size and false as its last argument, as the charge test
     * needs.
     */
    private static void render(MainActivity a, ImageView qr, TextView status, JSONObject data) {
        ReflectionHelpers.callInstanceMethod(a, "zyxRenderCharge", ClassParameter.from(ImageView.class, qr), ClassParameter.from(TextView.class, status),
                ClassParameter.from(int.class, 300), ClassParameter.from(JSONObject.class, data), ClassParameter.from(boolean.class, false));
    }

    @Test
    public void chargeIsShownOnlyForTheChosenPlanAndItsPrice() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        ImageView qr = new ImageView(a);
        TextView status = new TextView(a);
        // The page and the chosen plan are set directly, because the rendering checks them against
        // the reply.
        ReflectionHelpers.setField(a, "pageId", "m3u");
        ReflectionHelpers.setField(a, "selectedLicensePlan", "annual");
        ReflectionHelpers.setField(a, "zyxCurrentQr", qr);
        // A reply for another plan is refused, 990 cents is refused as not matching, and 1990
        // cents is accepted and shown as R$ 19,90.
        String[][] cases = {
            {"{\"plan\":\"lifetime\",\"amount_cents\":1990}", "Plano incorreto no servidor. Nenhum PIX exibido por segurança."},
            {"{\"plan\":\"annual\",\"amount_cents\":990}", "Valor PIX divergente do plano. Nenhum QR exibido por segurança."},
            {"{\"plan\":\"annual\",\"amount_cents\":1990}", "PIX PAGGONE • R$ 19,90 • ANUAL — confira no banco antes de pagar."},
        };
        for (String[] c : cases) {
            render(a, qr, status, new JSONObject(c[0]).put("pix", PIX));
            assertEquals(c[1], status.getText().toString());
            // The QR must hold a drawable exactly when the status line is a PIX line, so refusals
            // also clear or withhold the image.
            assertEquals(c[1].startsWith("PIX"), qr.getDrawable() != null);
        }
        // A reply for a QR that is no longer on screen is dropped.
        ReflectionHelpers.setField(a, "zyxCurrentQr", new ImageView(a));
        status.setText("");
        render(a, qr, status, new JSONObject("{\"plan\":\"lifetime\"}"));
        assertEquals("", status.getText().toString());
    }

    @Test
    public void partnerColoursAreParsedAndTheDeepestContainerWins() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).get();
        // Six hex digits without # get full alpha, #f80 expands each digit, and 0x with eight
        // digits keeps its own alpha.
        assertEquals(0xFFFF8800, (int) color(a, "ff8800"));
        assertEquals(0xFFFF8800, (int) color(a, "#f80"));
        assertEquals(0x11223344, (int) color(a, "0x11223344"));
        // Three digits without #, seven digits, colour names and five digits are all refused with
        // null.
        for (String bad : new String[]{"f80", "0x1234567", "red", "#12345"}) assertNull(bad, color(a, bad));
        // The deepest container wins, so data.theme.primary overrides the root primary. text_color
        // sets zyxText, and zyxCards stays null when absent.
        call(a, "zyxCapturePalette", new JSONObject("{\"primary\":\"#000000\",\"data\":{\"theme\":{\"primary\":\"#112233\"}},\"text_color\":\"#ffffff\"}"));
        assertEquals(0xFF112233, (int) ReflectionHelpers.<Integer>getField(a, "zyxPrimary"));
        assertEquals(0xFFFFFFFF, (int) ReflectionHelpers.<Integer>getField(a, "zyxText"));
        assertNull(ReflectionHelpers.getField(a, "zyxCards"));
        // A palette with no colours leaves the earlier values in place.
        call(a, "zyxCapturePalette", new JSONObject("{\"theme\":{\"app_name\":\"X\"}}"));
        assertEquals(0xFF112233, (int) ReflectionHelpers.<Integer>getField(a, "zyxPrimary"));
    }

    @Test
    public void deviceIdentityComesFromTheAndroidIdAndStaysStable() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        DeviceStore device = new DeviceStore(app);
        // The uid is "AND" followed by the first 16 bytes of SHA-256 over a fixed prefix plus the
        // ANDROID_ID, as upper-case hex; 16 bytes give 32 digits, so 35 characters in all.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest("ZYX-PLAYER-ANDROID-0123456789abcdef".getBytes(StandardCharsets.UTF_8));
        StringBuilder expected = new StringBuilder("AND");
        for (int i = 0; i < 16; i++) expected.append(String.format("%02X", hash[i] & 0xFF));
        assertEquals(expected.toString(), device.uid());
        // The virtual MAC starts with 02 and has five upper-case hex pairs, and a second store
        // derives the same one.
        assertTrue(device.virtualMac().matches("02(:[0-9A-F]{2}){5}"));
        assertEquals(device.virtualMac(), new DeviceStore(app).virtualMac());
        // With the stored uid removed and this ANDROID_ID set, the uid keeps the same format but
        // must differ from the derived hash.
        app.getSharedPreferences("zyx_device_v1", 0).edit().remove("uid").commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String random = new DeviceStore(app).uid();
        assertTrue(random.matches("AND[0-9A-F]{32}"));
        assertNotEquals(expected.toString(), random);
    }
}
