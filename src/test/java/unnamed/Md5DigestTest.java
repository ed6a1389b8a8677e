/*
 * Checks Md5Digest.digestHex against fixed 32-digit lowercase hex results for three ASCII strings,
 * then against java.security.MessageDigest for a string of multi-byte characters.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5DigestTest {

    @Test
    public void digestsKnownValues() throws Exception {
        Md5Digest md5 = new Md5Digest();
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.digestHex(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.digestHex("abc"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                md5.digestHex("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
        // all of a string's bytes are hashed, also where a character takes more than one
        String text = "\u4e00\u6bb5\u5bf9\u8bdd";
        StringBuffer hex = new StringBuffer();
        byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes());
        for (int i = 0; i < digest.length; i++) {
            // Since & binds tighter than |, a byte 0x0A becomes 0x10A, whose hex "10a" drops its
            // first digit to give "0a"; every byte thus yields exactly two digits, leading zero
            // kept.
            hex.append(Integer.toHexString(0x100 | digest[i] & 0xFF).substring(1));
        }
        assertEquals(hex.toString(), md5.digestHex(text));
    }
}
