/*
 * Checks LicenseChecker against a local LicenseServer on port 443. Server refusal codes must
 * become queued error types for the given player index, together with the watermark and duration
 * settings. An unreachable server must queue error 11, and the key and IV derivation must match
 * OpenSSL's. A playlist's second item must trigger a check whose encrypted request carries that
 * item's uri and the app's package name.
 */
package es.telvator.unity.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import standin.LicenseServer;
import telvator.LicenseChecker;

public class LicenseTest extends EngineHarness {
    private LicenseServer server;

    @Before
    public void startServer() throws Exception {
        // LicenseChecker's static settings are reset here so that values from an earlier test do
        // not carry over.
        server = new LicenseServer(443);
        LicenseChecker.watermarkRequired = false;
        LicenseChecker.durationLimitSeconds = -1;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void checkLicenseQueuesTheRefusal() throws Exception {
        // Code 4 maps to error 6, as in the table below. Exactly one error is queued, and the
        // refusal sets the watermark flag and the 30 s limit.
        server.refuse(4, true, 30);
        addStream(false);
        engine.TelvaTor_CheckLicense(0, "licence-token");
        assertTrue(server.lastRequest.startsWith("U2FsdGVkX1")); // "Salted__", base64
        assertEquals(6, engine.TelvaTor_GetErrorType());
        assertEquals(0, engine.TelvaTor_GetErrorPlayerIndex());
        assertTrue(engine.TelvaTor_IsWatermarkNeeded());
        assertEquals(30, engine.TelvaTor_GetPlaybackDurationLimit());
        assertTrue(engine.TelvaTor_IsErrorQueueEmpty());

        // Code 0 with no watermark clears the flag, but a limit of -1 leaves the earlier 30 in
        // place. The error this second check queues is not read.
        server.refuse(0, false, -1);
        engine.TelvaTor_CheckLicense(0, "licence-token");
        assertFalse(engine.TelvaTor_IsWatermarkNeeded());
        assertEquals(30, engine.TelvaTor_GetPlaybackDurationLimit());
    }

    @Test
    public void serverErrorCodesMapToQueuedErrors() {
        // Pairs of {server code, expected error type}; the unknown code 99 gives error 2, the same
        // as code 3.
        int[][] codes = {{0, 1}, {2, 0}, {4, 6}, {5, 18}, {6, 5}, {7, 12}, {3, 2}, {99, 2}};
        for (int[] code : codes) {
            server.refuse(code[0], false, -1);
            // No stream is added, and player index 2 still comes back unchanged with each error.
            engine.TelvaTor_CheckLicense(2, "licence-token");
            assertEquals("server code " + code[0], code[1], engine.TelvaTor_GetErrorType());
            assertEquals(2, engine.TelvaTor_GetErrorPlayerIndex());
        }
    }

    @Test
    public void unreachableServerQueuesError11() {
        // With the server stopped the connection fails, giving one error 11 and nothing else.
        server.stop();
        engine.TelvaTor_CheckLicense(0, "licence-token");
        assertEquals(11, engine.TelvaTor_GetErrorType());
        assertTrue(engine.TelvaTor_IsErrorQueueEmpty());
    }

    @Test
    public void keyAndIvDerivationMatchesOpenSsl() throws Exception {
        // openssl enc -aes-256-cbc -md md5 -pass pass:test-pass -S 0102030405060708 -P
        byte[][] keyAndIv = LicenseChecker.deriveKeyAndIV(new byte[]{1, 2, 3, 4, 5, 6, 7, 8},
                "test-pass".getBytes(StandardCharsets.UTF_8), MessageDigest.getInstance("MD5"));
        assertArrayEquals(hex("FC9B02E50B563B4E382FFF174CF40E19DF9F5DFD28EC5B7DF48F82470FA73A34"), keyAndIv[0]);
        assertArrayEquals(hex("7941A823D2DC4110500E08E3C1A75921"), keyAndIv[1]);
    }

    @Test
    public void transitionToTheNextItemChecksItsUri() throws Exception {
        // The "./" makes the second uri a different string for the same file.
        String second = SAMPLE.replace("sample.mp4", "./sample.mp4");
        addStream(true, SAMPLE, second);
        awaitEvent(0);
        // lastRequest is still null after the first type-0 event, so the first item was played
        // without a check.
        assertNull("no check for the first item", server.lastRequest);
        // After a type-12 event on player 0, one error with code 1 is queued and the request names
        // the second item.
        awaitEvent(12);
        assertEquals(1, awaitError().code);
        assertEquals(second, request().getString("content"));
        assertEquals(activity.getPackageName(), request().getString("appDomain"));
    }

    /** The request, as the licence server would read it: OpenSSL's salted AES-256-CBC. */
    private JSONObject request() throws Exception {
        byte[] sealed = Base64.getDecoder().decode(server.lastRequest);
        // Bytes 8 to 16 of the decoded request are the salt, and the ciphertext starts at byte 16.
        byte[][] keyAndIv = LicenseChecker.deriveKeyAndIV(Arrays.copyOfRange(sealed, 8, 16),
                "YOUR_LICENSE_PASSPHRASE".getBytes(StandardCharsets.UTF_8), MessageDigest.getInstance("MD5"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv[0], "AES"), new IvParameterSpec(keyAndIv[1]));
        return new JSONObject(new String(cipher.doFinal(sealed, 16, sealed.length - 16), StandardCharsets.UTF_8));
    }

    private static byte[] hex(String digits) {
        // Two hex digits per byte; an odd trailing digit is dropped. parseInt gives 0 to 255 and
        // the cast wraps it, so "ff" becomes 255 and then -1.
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
