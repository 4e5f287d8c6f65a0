/*
 * Checks CryptoUtil's helpers: where the financial year turns, that encrypted text comes back only
 * with the same key, and a known SHA-1 digest.
 */
package norsavio.com.uk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norsavio.com.uk.security.CryptoUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class CryptoUtilTest {

    @Test
    public void financialYearTurnsAtMarch() {
        // In the same year, 2 gives the year ending in it and 3 the year starting in it.
        assertEquals("2019-20", CryptoUtil.formatFinancialYear(2020, 2));
        assertEquals("2020-21", CryptoUtil.formatFinancialYear(2020, 3));
    }

    @Test
    public void aesRoundTripAndSha1() {
        CryptoUtil crypto = new CryptoUtil();
        String cipherText = crypto.encryptText("GPF-12345", "k3y-0123456789ab");
        assertNotEquals("GPF-12345", cipherText);
        assertEquals("GPF-12345", crypto.decryptText(cipherText, "k3y-0123456789ab"));
        assertNotEquals("GPF-12345", crypto.decryptText(cipherText, "other-key"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", CryptoUtil.sha1Hex("abc"));
    }
}
