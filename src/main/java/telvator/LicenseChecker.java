/*
 * Builds a JSON request with the license key, app domain, SDK version, platform and content URL,
 * and encrypts it with AES-256-CBC. The key and IV come from deriveKeyAndIV, fed with a fixed
 * passphrase and a fresh random salt. The Base64 result is POSTed over HTTPS, and the JSON reply
 * sets the shared static fields watermarkRequired and durationLimitSeconds. checkLicense returns
 * -1 when playback may go on, the server's errorCode when it refuses, Integer.MAX_VALUE for other
 * statuses up to 500, and -2 when an I/O error stops the exchange.
 */
package telvator;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

public final class LicenseChecker {
    private static final String PRO_LICENSE_URL = "https://licenses.example/licensecheck";
    /**
     * Passphrase that deriveKeyAndIV combines with each request's random salt to produce the AES
     * key and IV.
     */
    private static final String PRO_LICENSE = "YOUR_LICENSE_PASSPHRASE";
    /**
     * Stays -1 until a reply carries "durationLimit". It is written only when that key is present,
     * so a later reply without it leaves the earlier value in place.
     */
    public static int durationLimitSeconds = -1;
    /**
     * Reset to false before each reply is parsed. It becomes true when the reply has a "watermark"
     * key, whatever that key's value.
     */
    public static boolean watermarkRequired;
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/111.0.5563.116 Mobile Safari/537.36";

    public static int checkLicense(String licenseKey, String domain, String apiVersion, String contentUrl) throws JSONException {
        HttpsURLConnection connection = null;

        String customUserAgent = USER_AGENT;

        // Relaxes the calling thread's StrictMode policy so the blocking network call below is not
        // rejected by its checks. The relaxed policy stays in force after the method returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        JSONObject requestData = new JSONObject();
        requestData.put("licenseKey", licenseKey);
        // The full browser string goes into the encrypted body, while the HTTP header below sends
        // a shorter User-Agent.
        requestData.put("agentBrowser", customUserAgent);
        requestData.put("appDomain", domain);
        requestData.put("sdkVersion", apiVersion);
        requestData.put("platform", "android");
        requestData.put("numberOfPlayers", "1");
        requestData.put("content", contentUrl);

        String plainText = requestData.toString();
        String encryptedText;
        try {
            // The salt is 8 random bytes per call, so the same request body encrypts differently
            // each time; deriveKeyAndIV reads exactly 8 salt bytes.
            SecureRandom sr = new SecureRandom();
            byte[] saltBytes = new byte[8];
            sr.nextBytes(saltBytes);

            String password = PRO_LICENSE;
            byte[] pass = password.getBytes(StandardCharsets.UTF_8);

            // MD5 gives 16-byte digests, so deriveKeyAndIV runs three rounds to fill the 48 bytes
            // of key plus IV.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[][] keyAndIV = deriveKeyAndIV(saltBytes, pass, md5);

            // Needs the BouncyCastle provider to be registered under its name. Otherwise
            // getInstance fails, and the catch below rethrows the failure unchecked.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", BouncyCastleProvider.PROVIDER_NAME);
            SecretKeySpec keySpec = new SecretKeySpec(keyAndIV[0], "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(keyAndIV[1]);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

            byte[] encryptedData = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            // OpenSSL-compatible layout: "Salted__" + 8-byte salt + ciphertext
            byte[] saltedPrefix = "Salted__".getBytes(StandardCharsets.UTF_8);
            // The size is 8 + 8 + ciphertext. Example: a 100-byte JSON body pads to 112 bytes of
            // ciphertext, giving 128 bytes in total and 172 Base64 characters.
            byte[] encryptedDataWithSaltedPrefix = new byte[saltedPrefix.length + saltBytes.length + encryptedData.length];
            System.arraycopy(saltedPrefix, 0, encryptedDataWithSaltedPrefix, 0, saltedPrefix.length);
            System.arraycopy(saltBytes, 0, encryptedDataWithSaltedPrefix, saltedPrefix.length, saltBytes.length);
            System.arraycopy(encryptedData, 0, encryptedDataWithSaltedPrefix, saltedPrefix.length + saltBytes.length, encryptedData.length);

            encryptedText = Base64.getEncoder().encodeToString(encryptedDataWithSaltedPrefix);
        } catch (Exception e) {
            // A crypto failure reaches the caller as a RuntimeException, not as a return code.
            throw new RuntimeException(e);
        }

        String proLicenseURL = PRO_LICENSE_URL;

        // Stays -2 if an IOException ends the exchange before any branch below assigns it.
        int rCode = -2;
        try {
            URL url = new URL(proLicenseURL);

            connection = (HttpsURLConnection) url.openConnection();
            Log.i("TELVATOR", "TELVATOR - INFO: License requires connect");

            connection.setRequestMethod("POST");

            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            connection.setDoOutput(true);
            // writeBytes keeps only the low byte of each char; Base64 text is pure ASCII, so
            // nothing is lost.
            try (DataOutputStream wr = new DataOutputStream(connection.getOutputStream())) {
                wr.writeBytes(encryptedText);
                wr.flush();
            }

            Log.i("TELVATOR", "TELVATOR - INFO: Reading license response");
            int responseCode = connection.getResponseCode();
            connection.getResponseMessage();

            StringBuilder response;
            // Lines are trimmed and joined with no separator, which leaves a JSON reply parseable.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"))) {
                response = new StringBuilder();
                String responseLine = null;
                while ((responseLine = br.readLine()) != null) {
                    response.append(responseLine.trim());
                }
            }

            watermarkRequired = false;
            JSONObject result = new JSONObject(String.valueOf(response));
            // If "shouldPlay" is absent, a JSONException propagates to the caller, because only
            // IOException is caught here.
            String shouldPlay = result.getString("shouldPlay");
            if (result.has("watermark")) {
                watermarkRequired = true;
                Log.i("TELVATOR", "TELVATOR - INFO: License requires watermark");
            }
            if (result.has("durationLimit")) {
                durationLimitSeconds = result.getInt("durationLimit");
                Log.i("TELVATOR", "TELVATOR - INFO: License requires duration limit");
            }
            // Example: 200 with shouldPlay "true" gives -1; 200 with "false" and errorCode "3"
            // gives 3; 503 gives -1; 500 or 403 gives Integer.MAX_VALUE. parseBoolean accepts only
            // "true", in any case.
            if (responseCode == 200) {
                if(Boolean.parseBoolean(shouldPlay)) {
                    rCode = -1;
                } else {
                    // errorCode must read as a decimal integer, or parseInt throws
                    // NumberFormatException.
                    rCode = Integer.parseInt(result.getString("errorCode"));
                }
            } else if (responseCode > 500) {
                rCode = -1; // On server error we allow playback
            } else {
                rCode = Integer.MAX_VALUE;
            }
        } catch (IOException e) {
            // The exception is only logged, so the caller sees -2.
            Log.e("TELVATOR", "TELVATOR - ERROR: License Request exception with message: "+ e.getMessage());
        }

        return rCode;
    }

    /**
     * Returns {32-byte key, 16-byte IV} using chained digests: D1 = H(password‖salt), Di =
     * H(Di-1‖password‖salt). The salt needs at least 8 bytes, and only the first 8 are used. md is
     * reset first, so any earlier state in it is ignored.
     */
    public static byte[][] deriveKeyAndIV(byte[] salt, byte[] password, MessageDigest md) {
        int digestLength = md.getDigestLength();
        int keyLength = 32;
        int ivLength = 16;
        int totalLength = keyLength + ivLength;
        // Rounds the buffer up to whole digests. With MD5 (16 bytes), (48+15)/16 = 3 blocks = 48
        // bytes; with SHA-256 (32 bytes), (48+31)/32 = 2 blocks = 64 bytes.
        byte[] generatedData = new byte[((totalLength + digestLength - 1) / digestLength) * digestLength];
        try {
            int i = 0;
            md.reset();
            while (i < totalLength) {
                if (i > 0) {
                    // Every round after the first starts by hashing the previous digest block,
                    // which sits just before offset i.
                    md.update(generatedData, i - digestLength, digestLength);
                }
                md.update(password);
                md.update(salt, 0, 8);
                // digest(buf, offset, len) writes the block in place and resets md, so the next
                // round starts from empty state.
                md.digest(generatedData, i, digestLength);
                i += digestLength;
            }
            // The key and IV are copied out before the finally block zeroes the shared buffer, so
            // the returned arrays keep their contents.
            byte[] key = Arrays.copyOfRange(generatedData, 0, keyLength);
            byte[] iv = Arrays.copyOfRange(generatedData, keyLength, totalLength);
            return new byte[][]{key, iv};
        } catch (DigestException e) {
            throw new RuntimeException(e);
        } finally {
            Arrays.fill(generatedData, (byte) 0);
        }
    }
}
