package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Md5DigestTest {

    @Test
    public void digestsKnownValues() {
        Md5Digest md5 = new Md5Digest();
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5.digestHex(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5.digestHex("abc"));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a",
                md5.digestHex("12345678901234567890123456789012345678901234567890123456789012345678901234567890"));
    }
}
