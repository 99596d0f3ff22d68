package com.xk72.proxy.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class LzwInputStreamTest {
    // 300 bytes compressed with maximum 16-bit codes; the table outgrows 9-bit codes part way, so
    // the rest of that 9-bit code group is padding that must be skipped. gzip -d reads it back.
    private static final String COMPRESSED = "H52QABKIWDJIWQhE/gZh6BWHxgF13Lq5e/DDTzMWmi6QCtIO1RwnOGLomLJHVj4otlbAKpKO0xcZFAoYuHDDTCl6Un7xSFYGwjJLcLJI2TJHUzQMbqYhaRaGwC09TFp4+PDCSR9eCs5Qi9INzwhvqAKpGbNGUCpwJvaAq5KNzQNhhKrYOHHCRhVCwh6wyVYF3B4T4FIJWjNGTSBU3kbg6RaF2hkFvPo4efHBQwsmem4RCNMMyTQ3GKJpmrNFShY4lpZBKJOMxy8p9EqZuXHBQAEKMr5wSlcE1gpbUPLJ2jNFRwwcTuagaheE1AVNLJr5+fHAXTdu6g7QiNMLwyB/iEIoG7RERAIABjYAqZOLwRtxZOpZOnLAWi1Sol4xy1cD0DYjwCQhziJDKBAOMr4Mg00/MdBxjAqcdODKE//40ggbWlxBRiCtoDODI/jEoc8kO8iTCyR2rAFHIQ==";

    @Test
    void decodesAcrossACodeWidthChange() throws IOException {
        byte[] expected = new byte[300];
        for (int i = 0; i < expected.length; i++) {
            // Deterministic, varied bytes. For example, i = 2 gives (124 + 14) >> 2 = 34.
            expected[i] = (byte) (((i * i * 31 + i * 7) >> 2) % 256);
        }
        byte[] z = Base64.getDecoder().decode(COMPRESSED);
        // Exactly the 300 bytes must come back, with the code-group padding skipped.
        assertArrayEquals(expected, new LzwInputStream(new ByteArrayInputStream(z)).readAllBytes());
    }

    @Test
    void rejectsDataWithoutTheCompressHeader() {
        // These are gzip's magic bytes, not compress's. The header is checked in the constructor,
        // before any read.
        assertThrows(IOException.class, () -> new LzwInputStream(new ByteArrayInputStream(new byte[]{0x1f, (byte) 0x8b, 8})));
    }
}
