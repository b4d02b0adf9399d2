/*
 * Checks a signed JSON manifest for a newer build of this package and, if the user agrees,
 * downloads, verifies and installs the APK through PackageInstaller. check runs at most once every
 * thirty minutes and one at a time, using CHECKING and a timestamp in shared preferences. It
 * fetches the manifest through requestManifest on a worker thread and posts a confirmation dialog
 * to the main thread through UI. Accepting the dialog calls install, which holds DOWNLOADING while
 * it streams the APK to the cache, matches its length and SHA-256, checks its signing certificate,
 * and commits an install session whose result is broadcast to ZyxInstallReceiver.
 */
package com.tormetra.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class ZyxAutoUpdater {
    private static final String PKG = "com.tormetra.player";
    private static final String MANIFEST = "/static/downloads/ZYX_PLAYER_UPDATES.json";
    private static final String PUBKEY_RAW = "YtiIh5D2YUpTks6BaUdfBJjxIfEPwwFpBCkhMyAI+lk=";
    private static final String EXPECTED_CERT =
            "de6581f4bcae470bd602d257e171ca89ed5c9b1eeed93c500341fb1fb99ea514";
    /**
     * Set while a check is in flight so overlapping calls to check return at once; it is cleared
     * on every exit path.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean(false);
    /**
     * Held for the whole download and install so that a second tap on the dialog button does
     * nothing while one is running.
     */
    private static final AtomicBoolean DOWNLOADING = new AtomicBoolean(false);
    /**
     * Handler on the main looper, because dialogs and toasts must be shown from the UI thread
     * while the work runs on background threads.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private ZyxAutoUpdater() {}

    /**
     * compareAndSet lets one caller through at a time; the throttle branch below clears the flag
     * itself because it starts no thread whose finally block would do so.
     */
    public static void check(final Activity activity) {
        if (activity == null || !CHECKING.compareAndSet(false, true)) return;
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences("zyx_update_r32", Context.MODE_PRIVATE);
        // 30L * 60_000L is 1,800,000 ms. A missing key reads as 0, so the first check on a fresh
        // install is never throttled.
        if (System.currentTimeMillis() - prefs.getLong("last_check", 0L) < 30L * 60_000L) {
            CHECKING.set(false);
            return;
        }
        new Thread(() -> {
            try {
                String base = ZyxServerRoute.base();
                // Only a bare https origin passes, with no port, path or trailing slash, because
                // MANIFEST and "/apk" are appended to it directly.
                if (!base.matches("https://[A-Za-z0-9.-]+")) return;
                JSONObject manifest = requestManifest(base);
                PackageInfo current =
                        activity.getPackageManager().getPackageInfo(PKG, 0);
                JSONObject android = manifest.getJSONObject("android");
                int target = android.optInt("version_code", 0);
                // Proceeds only when the manifest names this package and offers a higher version
                // code no larger than 100000; with 41 installed, a target of 42 continues and a
                // target of 41 returns silently.
                if (!PKG.equals(android.optString("package")) || target <= current.versionCode
                        || target > 100000) return;
                String sha = android.optString("sha256", "");
                long size = android.optLong("size", -1);
                String downloadUrl = android.optString("url", "");
                // The sha must be exactly 64 hex digits and the size must lie between 100,000 and
                // 120,000,000 bytes, so a 50,000-byte entry is rejected here.
                if (!downloadUrl.startsWith("https://") || !downloadUrl.endsWith("/apk")
                        || !sha.matches("[a-fA-F0-9]{64}") || size < 100_000L
                        || size > 120_000_000L) return;
                // Written only after validation, so a failed or unusable manifest leaves the next
                // call free to try again immediately.
                prefs.edit().putLong("last_check", System.currentTimeMillis()).apply();
                UI.post(() -> {
                    // The activity may have closed while the request ran, so no dialog is built
                    // for a finishing activity.
                    if (activity.isFinishing()) return;
                    new AlertDialog.Builder(activity)
                            .setTitle("Atualização ZYX PLAYER")
                            .setMessage("Uma versão nova está disponível (" + target
                                    + "). Deseja baixar e instalar? Seus dados e sua licença serão preservados.")
                            .setNegativeButton("Mais tarde", (dialog, which) -> {})
                            .setPositiveButton("Atualizar", (dialog, which) ->
                                    install(activity, base + "/apk", sha, size))
                            .show();
                });
            } catch (Exception ignored) {
            } finally {
                // Runs on success, early return and exception alike, so a failure never blocks
                // later checks.
                CHECKING.set(false);
            }
        }, "zyx-update-check").start();
    }

    /**
     * Downloads the envelope, verifies the signature over the payload string when the Ed25519
     * block applies, and returns the parsed payload; any failure throws, and check swallows it.
     */
    private static JSONObject requestManifest(String base) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + MANIFEST).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        // Redirects are not followed, so anything other than a direct 200 from this URL throws.
        c.setInstanceFollowRedirects(false);
        try {
            if (c.getResponseCode() != 200) throw new Exception("Sem manifesto");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[2048];
                for (int n; (n = in.read(b)) != -1; ) {
                    output.write(b, 0, n);
                    // The size is checked after each 2048-byte chunk, so at most one chunk beyond
                    // 16,384 bytes is buffered before reading stops.
                    if (output.size() > 16_384) throw new Exception("Manifesto grande");
                }
            }
            JSONObject envelope = new JSONObject(output.toString("UTF-8"));
            // The signature covers the exact bytes of the payload string, so the payload stays as
            // text and is parsed only on return.
            String raw = envelope.getString("payload");
            String sig = envelope.getString("signature");
            // Ed25519 through Signature and KeyFactory is requested only when SDK_INT is 33 or
            // higher.
            if (Build.VERSION.SDK_INT >= 33) {
                byte[] pub = Base64.decode(PUBKEY_RAW, Base64.DEFAULT);
                // The decoded raw key is placed after a 12-byte header to form the DER structure
                // that X509EncodedKeySpec expects, so the array is the key length plus 12.
                byte[] spki = new byte[pub.length + 12];
                // X.509 SubjectPublicKeyInfo prefix for a raw Ed25519 public key
                byte[] header = new byte[]{48, 42, 48, 5, 6, 3, 43, 101, 112, 3, 33, 0};
                System.arraycopy(header, 0, spki, 0, header.length);
                System.arraycopy(pub, 0, spki, 12, pub.length);
                Signature verifier = Signature.getInstance("Ed25519");
                verifier.initVerify(KeyFactory.getInstance("Ed25519")
                        .generatePublic(new X509EncodedKeySpec(spki)));
                verifier.update(raw.getBytes(StandardCharsets.UTF_8));
                if (!verifier.verify(Base64.decode(sig, Base64.DEFAULT)))
                    throw new SecurityException("Assinatura do manifesto invalida");
            }
            return new JSONObject(raw);
        } finally {
            c.disconnect();
        }
    }

    /**
     * SHA-256 of the certificate bytes rendered as 64 lowercase hex characters, in the same form
     * as EXPECTED_CERT.
     */
    private static String fingerprint(byte[] cert) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(cert);
        StringBuilder b = new StringBuilder();
        // x & 0xff maps the signed byte to 0..255, so byte -1 prints as "ff" rather than a
        // sign-extended value.
        for (byte x : hash) b.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return b.toString();
    }

    /**
     * Reads the archive's package name and signatures without installing it; it passes only for
     * this package with exactly one certificate whose fingerprint equals EXPECTED_CERT.
     */
    private static boolean apkIdentityVerified(Activity a, File apk) throws Exception {
        PackageInfo archive = a.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(),
                PackageManager.GET_SIGNATURES);
        if (archive == null || !PKG.equals(archive.packageName) || archive.signatures == null
                || archive.signatures.length != 1) return false;
        return EXPECTED_CERT.equals(fingerprint(archive.signatures[0].toByteArray()));
    }

    private static void toast(final Activity a, final String t) {
        UI.post(() -> Toast.makeText(a, t, Toast.LENGTH_LONG).show());
    }

    /**
     * If installs from this app are not yet allowed on API 26+, the flag is released, the settings
     * screen for this package opens, and the user has to start the update again.
     */
    private static void install(final Activity a, final String address,
                                final String expected, final long size) {
        if (!DOWNLOADING.compareAndSet(false, true)) return;
        if (Build.VERSION.SDK_INT >= 26 && !a.getPackageManager().canRequestPackageInstalls()) {
            DOWNLOADING.set(false);
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + PKG));
                a.startActivity(i);
                toast(a, "Permita atualizações desta fonte e abra o aplicativo novamente.");
            } catch (Exception e) {
                toast(a, "Habilite instalação de apps desta fonte nas configurações.");
            }
            return;
        }
        new Thread(() -> {
            File file = null;
            try {
                // Fixed name in the cache directory, so each run overwrites the previous file, and
                // the finally block deletes it.
                file = new File(a.getCacheDir(), "zyx-update.apk");
                HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
                c.setConnectTimeout(12_000);
                c.setReadTimeout(40_000);
                c.setInstanceFollowRedirects(false);
                try {
                    if (c.getResponseCode() != 200)
                        throw new Exception("Download HTTP " + c.getResponseCode());
                    MessageDigest sha = MessageDigest.getInstance("SHA-256");
                    long total = 0;
                    try (InputStream in = c.getInputStream();
                         FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[16_384];
                        for (int n; (n = in.read(buf)) != -1; ) {
                            total += n;
                            // The running total includes the current chunk and is checked before
                            // it is written, so the file never grows past 120,000,000 bytes.
                            if (total > 120_000_000L) throw new Exception("Arquivo muito grande");
                            sha.update(buf, 0, n);
                            out.write(buf, 0, n);
                        }
                        // Forces the data to disk before the file is read again for the
                        // certificate check and the session copy.
                        out.getFD().sync();
                    }
                    // Length and digest must both match; the comparison ignores case because the
                    // manifest may use uppercase hex while fingerprintHash emits lowercase.
                    if (total != size || !expected.equalsIgnoreCase(fingerprintHash(sha.digest())))
                        throw new SecurityException("Integridade do APK invalida");
                } finally {
                    c.disconnect();
                }
                // Runs only after the integrity check, on the complete and synced file.
                if (!apkIdentityVerified(a, file))
                    throw new SecurityException("Certificado original do Android nao confere");
                PackageInstaller pi = a.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                        PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(PKG);
                int sessionId = pi.createSession(params);
                try (PackageInstaller.Session session = pi.openSession(sessionId);
                     InputStream source = new FileInputStream(file);
                     OutputStream output = session.openWrite("base.apk", 0, file.length())) {
                    byte[] buf = new byte[16_384];
                    for (int n; (n = source.read(buf)) != -1; ) output.write(buf, 0, n);
                    session.fsync(output);
                    Intent outcome = new Intent(a, ZyxInstallReceiver.class)
                            .setAction("com.tormetra.player.UPDATE_RESULT");
                    int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                    if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
                    // Using sessionId as the request code keeps each session's PendingIntent
                    // distinct; FLAG_MUTABLE on API 31+ lets the installer add status extras to
                    // the broadcast.
                    PendingIntent piCallback = PendingIntent.getBroadcast(a, sessionId, outcome, flags);
                    session.commit(piCallback.getIntentSender());
                } catch (Exception e) {
                    // Releases the staged session when writing or commit fails, then rethrows so
                    // the outer handler shows the error toast.
                    pi.abandonSession(sessionId);
                    throw e;
                }
                // commit only hands the session to the system; the final outcome arrives later at
                // ZyxInstallReceiver.
                toast(a, "Atualização enviada ao Android. Confirme a instalação quando solicitado.");
            } catch (Exception e) {
                toast(a, "Atualização não instalada: " + e.getMessage());
            } finally {
                // The APK is deleted on success as well, since its bytes were already copied into
                // the session.
                if (file != null) file.delete();
                DOWNLOADING.set(false);
            }
        }, "zyx-update-download").start();
    }

    // Hex encoding of an already computed digest
    private static String fingerprintHash(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return b.toString();
    }
}
