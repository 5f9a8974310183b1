/*
 * Computes a body's signature anew on each call and reads SdkCore.appId each time, so SdkCore.init
 * must have run first.
 */
package sdk.wappier.com;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request body with HmacSHA256, keyed with the app id (SdkCore.appId), as lowercase hex.
 */
public class RequestSigner {

    public static String sign(String body) throws NoSuchAlgorithmException, InvalidKeyException {
        Charset utf8 = Charset.forName("UTF-8");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SdkCore.appId.getBytes(utf8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(body.getBytes(utf8))) {
            // %02x gives each byte two digits and formats a negative byte as its unsigned value:
            // -1 gives "ff" and 10 gives "0a". The 32-byte MAC therefore becomes 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
