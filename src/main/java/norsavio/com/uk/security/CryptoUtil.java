/*
 * Groups shared constants and static fields with financial-year helpers, RSA encryption under a
 * server public key, 16-byte-key AES-CBC encryption and decryption, and SHA-1 hex hashing. The RSA
 * path is ordered: loadPublicKey fills the static GpfServiceClient.token, and encryptRsa then
 * reads that field directly. Its helper turns the XML key text into an RSAPublicKey. The AES
 * methods run text through toKeyBytes and then a Cipher helper. Every method catches its own
 * exceptions, records them through Crashlytics.setString under this class's simple name, and
 * returns a fallback (0, empty string or null) instead of throwing.
 */
package norsavio.com.uk.security;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.crashlytics.android.Crashlytics;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import norsavio.com.uk.soap.GpfServiceClient;

public class CryptoUtil {

    public static int baseYear = 2003;
    public static int otpWaitSeconds = 180;
    public static String appName = "NorsaVio";
    public static int keyVersion = 2;
    public static String imei = "";
    public static String androidId = "";
    public static String prefsName = "norsavio";
    public static String publicKeyTag = "PublicKey";
    public static String mobileNoKey = "mobileno";
    public static String userIdKey = "userid";
    public static String tokenKey = "token";
    public static String languageKey = "language";
    /**
     * These instance fields are final, so the AES methods need a CryptoUtil instance while the
     * other helpers are static.
     */
    private final String charset = "UTF-8";
    private final String cipherTransformation = "AES/CBC/PKCS5Padding";
    private final String cipherAlgorithm = "AES";

    public static int getFinancialYearEnd() {
        try {
            int year = 0;
            Calendar calendar = Calendar.getInstance();
            year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            // Calendar.MONTH is zero-based, so only January (0) and February (1) keep the current
            // year; from March on the end year is the next one. The 0 below is returned only if an
            // exception is caught.
            if ((month + 1) < 3) {
                return year;
            }
            return year + 1;
        } catch (Exception e) {
            Crashlytics.setString(CryptoUtil.class.getSimpleName().toString(), e.toString());
        }
        return 0;
    }

    public static String formatFinancialYear(int year, int month) {
        try {
            // Builds a "YYYY-YY" label: with year 1999, month 1 gives "1998-99" and month 4 gives
            // "1999-00", the suffix coming from substring(2). A year whose string is shorter than
            // three digits makes substring throw, and the method then returns "".
            if (month < 3) {
                String prevYear = Integer.toString(year - 1);
                return prevYear + "-" + Integer.toString(year).substring(2);
            }
            String nextYear = Integer.toString(year + 1);
            return year + "-" + nextYear.substring(2);
        } catch (Exception e) {
            Crashlytics.setString(CryptoUtil.class.getSimpleName().toString(), e.toString());
        }
        return "";
    }

    public static String loadPublicKey() {
        try {
            // A non-empty cached token is reused, so the network request runs only while the token
            // is null or empty.
            if (!TextUtils.isEmpty(GpfServiceClient.token)) {
                return GpfServiceClient.token;
            }

            class PublicTokenTask extends AsyncTask<String, Void, String> {
                @Override
                protected String doInBackground(String... params) {
                    String result = "";
                    try {
                        GpfServiceClient client = new GpfServiceClient();
                        result = client.requestPublicToken();
                    } catch (Exception e) {
                        Crashlytics.setString(CryptoUtil.class.getSimpleName().toString(), e.toString());
                        result = null;
                    }
                    return result;
                }
            }
            PublicTokenTask task = new PublicTokenTask();
            // on the pool: called from another AsyncTask, the serial queue would never start it
            GpfServiceClient.token = task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            return GpfServiceClient.token;
        } catch (Exception ex) {
            Crashlytics.setString(CryptoUtil.class.getSimpleName().toString(), ex.toString());
            return GpfServiceClient.token;
        }
    }

    public static String encryptRsa(String text) {
        try {
            // Reads the cached token directly, so loadPublicKey must have filled it first;
            // otherwise parsing or cipher setup fails and "" is returned. The token decodes to XML
            // text holding Base64 Modulus and Exponent values.
            String publicToken = new String(android.util.Base64.decode(GpfServiceClient.token, android.util.Base64.DEFAULT));
            RSAPublicKey publicKey = parseRsaPublicKey(publicToken);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // With PKCS#1 v1.5 padding the input may be at most the modulus length in bytes minus
            // 11; longer text makes doFinal throw, giving "".
            byte[] cipherText = cipher.doFinal(text.getBytes("UTF-8"));
            return android.util.Base64.encodeToString(cipherText, android.util.Base64.DEFAULT);
        } catch (Exception ex) {
            Crashlytics.setString(CryptoUtil.class.getSimpleName().toString(), ex.toString());
        }
        return "";
    }

    private static RSAPublicKey parseRsaPublicKey(String xmlString) {
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The substring runs from the opening tag up to the closing tag, and replace drops the
            // opening tag, so "<Modulus>abc</Modulus>" yields "abc". A missing tag gives index -1,
            // substring throws, and null is returned.
            String modKey = xmlString.substring(xmlString.indexOf("<Modulus>"),
                    xmlString.indexOf("</Modulus>")).replace("<Modulus>", "");
            String expKey = xmlString.substring(xmlString.indexOf("<Exponent>"),
                    xmlString.indexOf("</Exponent>")).replace("<Exponent>", "");
            byte[] n = android.util.Base64.decode(modKey.getBytes("UTF-8"), android.util.Base64.DEFAULT);
            byte[] e = android.util.Base64.decode(expKey.getBytes("UTF-8"), android.util.Base64.DEFAULT);
            // Signum 1 reads the bytes as an unsigned big-endian number, so a first byte of 0x80
            // or above does not make the modulus negative.
            BigInteger modulusKey = new BigInteger(1, n);
            BigInteger exponentKey = new BigInteger(1, e);

            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(modulusKey, exponentKey);
            return (RSAPublicKey) keyFactory.generatePublic(rsaPublicKeySpec);
        } catch (Exception ex) {
            Crashlytics.setString(CryptoUtil.class.getSimpleName().toString(), ex.toString());
        }
        return null;
    }


    private byte[] toKeyBytes(String key) {
        try {
            // Fixed at 16 bytes (AES-128): a 6-byte key is followed by 10 zero bytes, and a
            // 20-byte key keeps its first 16. Truncation can split a multi-byte UTF-8 character.
            byte[] keyBytes = new byte[16];
            byte[] parameterKeyBytes = key.getBytes(charset);
            System.arraycopy(parameterKeyBytes, 0, keyBytes, 0, Math.min(parameterKeyBytes.length, keyBytes.length));
            return keyBytes;
        } catch (Exception e) {
            Crashlytics.setString(CryptoUtil.class.getSimpleName().toString(), e.toString());
        }
        return null;
    }

    public String encryptText(String text, String ikey) {
        try {
            byte[] plainTextbytes = text.getBytes(charset);
            // The same 16 bytes serve as both key and IV, so decryptText must get the same ikey. A
            // failure anywhere makes the outer Base64 step throw, and null is returned.
            byte[] keyBytes = toKeyBytes(ikey);
            // Base64.DEFAULT inserts line breaks in long output; decryptText decodes with the same
            // flag.
            return android.util.Base64.encodeToString(
                    encryptBytes(plainTextbytes, keyBytes, keyBytes), Base64.DEFAULT);
        } catch (Exception e) {
            Crashlytics.setString(CryptoUtil.class.getSimpleName().toString(), e.toString());
        }
        return null;
    }

    private byte[] encryptBytes(byte[] plainTextbytes, byte[] keyBytes, byte[] ivBytes) {
        try {
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, cipherAlgorithm);
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(plainTextbytes);
        } catch (Exception e) {
            Crashlytics.setString(CryptoUtil.class.getSimpleName().toString(), e.toString());
        }
        return null;
    }

    public String decryptText(String base64EncodedCipherText, String ikey) {
        try {
            byte[] decodedCipherText = android.util.Base64.decode(base64EncodedCipherText, android.util.Base64.DEFAULT);
            byte[] keyBytes = toKeyBytes(ikey);
            // With a wrong key, padding removal usually fails, decryptBytes returns null, and the
            // String constructor throws, so null is returned.
            byte[] decryptedBytes = decryptBytes(decodedCipherText, keyBytes, keyBytes);
            return new String(decryptedBytes, charset);
        } catch (Exception e) {
            Crashlytics.setString(CryptoUtil.class.getSimpleName().toString(), e.toString());
        }
        return null;
    }

    private byte[] decryptBytes(byte[] cipherTextbytes, byte[] keyBytes, byte[] ivBytes) {
        try {
            Cipher cipher = Cipher.getInstance(cipherTransformation);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, cipherAlgorithm);
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            return cipher.doFinal(cipherTextbytes);
        } catch (Exception e) {
            Crashlytics.setString(CryptoUtil.class.getSimpleName().toString(), e.toString());
        }
        return null;
    }

    private static String toHex(byte[] buf) {
        StringBuilder result = new StringBuilder();
        try {
            for (byte b : buf) {
                // The byte widens to a sign-extended int, and the mask keeps only its top nibble:
                // byte 0xAB gives high 10 and low 11, appended as "ab". Output is lowercase, two
                // characters per byte, so a SHA-1 digest becomes 40 characters.
                int high = (b >>> 4) & 0x0f;
                int low = b & 0x0f;
                result.append((char) ((high >= 0 && high <= 9) ? '0' + high : 'a' + high - 10));
                result.append((char) ((low >= 0 && low <= 9) ? '0' + low : 'a' + low - 10));
            }
        } catch (Exception e) {
            Crashlytics.setString(CryptoUtil.class.getSimpleName().toString(), e.toString());
        }
        return result.toString();
    }

    public static String sha1Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // ISO-8859-1 encodes each char up to U+00FF as one byte; other characters become '?',
            // so distinct strings can hash alike.
            byte[] data = s.getBytes("iso-8859-1");
            md.update(data, 0, data.length);
            return toHex(md.digest());
        } catch (Exception e) {
            Crashlytics.setString(CryptoUtil.class.getSimpleName().toString(), e.toString());
        }
        return null;
    }
}
