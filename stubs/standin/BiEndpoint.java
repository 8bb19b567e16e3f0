/*
 * Stand-in for the BI endpoint of DataCollector, which can't be had here: a small HTTP server on
 * 127.0.0.1 that keeps the reports it gets, and can read their pack_info with the private half of
 * the BI key whose public half DataCollectorBase holds. JsView.setBiServer(endpoint.url()) points
 * the code at it.
 */
package standin;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Accepts any method on any path under /bi, reads the whole body and keeps it in reports when it
 * parses as a JSON object, answering 204 with no body, or 400 and nothing kept otherwise.
 * decryptPackInfo cuts the Base64-decoded value into modulus-sized blocks, where a 2048-bit
 * modulus gives (2048+7)/8 = 256 bytes, decrypts each block separately and joins the results as
 * UTF-8.
 */
public final class BiEndpoint {
    // private half of the BI key (PKCS#8, Base64)
    private static final String PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQC+wax4FgaE7LHz5sclG9imRV32FlkeDiG3mLjR0040VvO5OFtd8yYulcFIdSCc89kRjdO/JkUwEjR3kJoq0xM/h3V7fOPMPVON0GK5K88jF7Ziys0oRTEZjsiYgwjyxdAAXQWZZr4PaPueh17SUe4ptIp30hD40cia4CPNsGCEm/Eg6CkvW1TVtuJjLIKQ1tINL6NE04pwx146Ctbe6x+dgGX5YXlnDf08p3TXlKWbpyHHmpvHKtmk/fSjdUP1VlLfMI95w4CDRatvEFbN8AbKOzik5mGipGBqs2uOA71owQZdTq55PYtEZhSWvrr/GDzRYCF/Ss4x/gIQPAsQJtNzZwXGAQOTjxAJGpbPoXmhV95VzTSDxoHuKVgliMWKtQCy/0uFLg/x0s2cRyxL/EmEuDgOoWCJqcHH2L2dY5k3gNtydlvL2o/XaKPNRKdQRMSz/XCPh4LT7KkVDtkO9mmv9w6IXg7QlnLykCDv3WBhvk1cHBE56bUPpSUJoF1fBBGw5RpLB9sJd3ZizSGI8/WzyZdj2RkhxtOpOJqwYyfs8LT4bIBB3jYETkeRs2JXyOmJLdHVhHGfKzKWQRYroxDtOndKcureWdroQeoB2pWc+n+mpU3sVGWgQInlVcZ5q/AIHM4wkhNceqvlEBQYsoLwlTLuuLp1Xh92bjOcJqZQF9NwXNmjdQ/nxxFEjFNiRW9tvnf1tn/cNy8f2A9PnU0gWhSOktpoYr3WnKi/GtXjfIgX+eMYD5JWD1oe7uhLnNvSmbMPl1+VRwWEANW47rEP0EPESBtEQXGK48G8n941ApzfdY4PSJTG9GPWJPQUTZmTpuH+i90aIftUl/Fh7lt6ncer3STGBF1RChvcnmNIhQNjntKJdNtRQOWhGf+rojYH4J+YFByvh2rQ367tUU0seLM2+Gn6QDyWq+q0p8YifohFQ7BEf8Jb2nyY/cdi+/yhSop69DC54D3NTOaFJFz1Wei5fVTtRf9FhucrGdWIguOHmodMYmuFGs56cx3xKUQwp9vO3aqknjM1QZ6sxlALOrIGiV6re4MVy1PAHiCEhhk6t0u7vFBy7g6StHuo4JoRWU8LcD2qKHUquRcH840+ukROpgz8o9rraGAp2BN3BSmDvp2ENoSMPz3RTCsHtZbUagNTX4hVfaS3vo1MIfRcpJ4ySr/aViccinxmyvuW+KAxheXW4Uede033bnMV9DTEoNX3AjKPLXSxwuqDhDucrEh2UvIrES6D/EMKL60rU3koOL6YQAC1m31HAHHpRd8d8B4iSWDEfIZ1iWgV2K7DdMv5QsNlKM6SRyWjN67fEjYZQ1CMbVBDmaX2v5+Yi4slNWKsvG8tFVynwHW8kGbT7xYqDiWx640JvUm4QsQP3zLUTPf+QfKbReILFvUcvm9L0uo9fRqq9GqILVBGNMfiFEZvWEYSKVtTmInWkL89IZ9EXL3920bjBxEd6cWppekjmiADxxRmALBfN42MagJfPx9R9o4np3so/NUgWmSiTVQog0BHdfN5HGjRX973vMg8oYD5Oad0sK4sxxnf/ULc34kNkKXSnIscOHf=";

    private final HttpServer server;
    public final List<JSONObject> reports = Collections.synchronizedList(new ArrayList<>());

    public BiEndpoint() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bi", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/bi/report";
    }

    public void stop() {
        server.stop(0);
    }

    /** Reads a pack_info value: RSA/ECB/PKCS1 blocks of the key's size, Base64. */
    public static String decryptPackInfo(String packInfo) throws Exception {
        RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(PRIVATE_KEY, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] data = Base64.decode(packInfo, Base64.DEFAULT);
        int block = (key.getModulus().bitLength() + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i += block) {
            out.write(cipher.doFinal(data, i, Math.min(block, data.length - i)));
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(body);
        }
        int status = 204;
        try {
            reports.add(new JSONObject(body.toString(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            status = 400;
        }
        ex.sendResponseHeaders(status, -1);
        ex.close();
    }
}
