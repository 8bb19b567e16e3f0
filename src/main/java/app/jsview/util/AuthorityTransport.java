/*
 * Sends the authority check's request body by POST, turns a Base64 AES reply back into text, and
 * checks a server certificate chain against the platform's default trust store. post and decode
 * return null instead of throwing, so callers must treat null as a failed send or a reply that
 * does not decode. checkCertificates shows a refusal only by throwing CertificateException.
 */
package app.jsview.util;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The authority check's transport: the POST of the request, the decode of a verdict (the inverse
 * of RuleManager.buildRequestBody), and the certificate check of LenientTrustManager.
 */
public final class AuthorityTransport {
    private static final String TAG = "Athy";

    private AuthorityTransport() {
    }

    /** POSTs the body as it is; the reply body on HTTP 200, else null. Never throws. */
    public static String post(String url, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            // try-with-resources closes the output stream before getResponseCode, so the whole
            // body has been written when the status is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // Any status other than 200, 204 included, gives null, just as a network error does.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "post: status " + code);
                return null;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                // The loop ends when read returns -1 at end of stream; with a non-empty buffer,
                // read blocks rather than returning 0.
                for (int n; (n = in.read(buf)) > 0; ) {
                    bytes.write(buf, 0, n);
                }
            }
            Log.d(TAG, "post: ok");
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "post failed: " + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Base64, then AES/ECB/PKCS5 with the request's key; null when it does not decode. */
    public static String decode(String s) {
        if (s == null) {
            return null;
        }
        try {
            // ECB takes no IV, so the Base64 text is the whole ciphertext; a wrong key or bad
            // padding throws and gives null.
            SecretKeySpec key = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            return new String(cipher.doFinal(Base64.decode(s, Base64.DEFAULT)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(TAG, "decode failed: " + e);
            return null;
        }
    }

    /** Hands the chain to the platform's default trust manager; throws when it refuses. */
    public static void checkCertificates(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0) {
            throw new CertificateException("empty certificate chain");
        }
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted certificates.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                // Only the first X509TrustManager decides; a normal return from it means the chain
                // is accepted.
                if (tm instanceof X509TrustManager) {
                    ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                    return;
                }
            }
        } catch (CertificateException e) {
            throw e;
        } catch (Exception e) {
            // Other failures, such as NoSuchAlgorithmException or KeyStoreException, are wrapped,
            // so callers handle only one exception type.
            throw new CertificateException(e);
        }
        throw new CertificateException("no default trust manager");
    }
}
