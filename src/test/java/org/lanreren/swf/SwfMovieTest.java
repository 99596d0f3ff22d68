/*
 * Builds a one-frame SWF movie in memory and checks that both the header parser and the tag reader
 * decode it, once stored plainly and once zlib-compressed. rect, body and swf nest in that order:
 * the frame rectangle goes into the body, and the body goes after the 8-byte signature, version
 * and length header. The body holds a DefineFont2 tag and an end tag. A second test feeds GIF data
 * to make sure the signature check and the full read reject it.
 */
package org.lanreren.swf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Reads a small movie the way the SWF viewer does: the header with SwfReader, then the tags
 * through SwfMovie.
 */
class SwfMovieTest {

    /** Frame rect (0, 0)-(11000, 8000) twips in 15-bit fields. */
    private static byte[] rect() {
        // 5 + 4 * 15 = 65 bits: build as a bit string.
        StringBuilder sb = new StringBuilder(String.format("%5s", Integer.toBinaryString(15)).replace(' ', '0'));
        // The fields are xmin, xmax, ymin and ymax, each zero-padded to the 15 bits named by the
        // 5-bit count before them. 11000 fits, since 15 bits hold up to 32767.
        for (int v : new int[] { 0, 11000, 0, 8000 }) {
            sb.append(String.format("%15s", Integer.toBinaryString(v)).replace(' ', '0'));
        }
        // Pads the bit string to whole bytes. 65 bits become 72, so the rectangle takes 9 bytes
        // and the last 7 bits are zero.
        while (sb.length() % 8 != 0) {
            sb.append('0');
        }
        byte[] b = new byte[sb.length() / 8];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(sb.substring(i * 8, i * 8 + 8), 2);
        }
        return b;
    }

    private static byte[] body() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(rect());
        // Frame rate in 8.8 fixed point, little-endian: fraction 0x00, whole part 0x18, which
        // gives the 24 asserted below. Then a little-endian frame count of 1.
        out.writeBytes(new byte[] { 0x00, 0x18, 0x01, 0x00 });
        byte[] name = "Sans".getBytes(StandardCharsets.UTF_8);
        // DefineFont2: id 1, flags wideCodes+bold, language 0, name, 2 glyphs, offsets 6/7/8,
        // 2 bytes of shapes, codes 'A' 'B'
        ByteArrayOutputStream font = new ByteArrayOutputStream();
        font.writeBytes(new byte[] { 1, 0, 0x05, 0, (byte) name.length });
        font.writeBytes(name);
        font.writeBytes(new byte[] { 2, 0, 6, 0, 7, 0, 8, 0, 0, 0, 'A', 0, 'B', 0 });
        // Short tag header: the tag code goes in the upper 10 bits and the length in the lower 6.
        // This only works while the tag body is under 63 bytes; here it is 5 + 4 + 14 = 23, so
        // header = 48 * 64 + 23 = 3095, written low byte first.
        int header = 48 << 6 | font.size();
        out.writeBytes(new byte[] { (byte) header, (byte) (header >> 8) });
        out.writeBytes(font.toByteArray());
        // End tag: code 0, length 0, which closes the tag list.
        out.writeBytes(new byte[] { 0, 0 });
        return out.toByteArray();
    }

    private static byte[] swf(boolean compressed) throws IOException {
        byte[] body = body();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { (byte) (compressed ? 'C' : 'F'), 'W', 'S', 10 });
        // The stored length is the 8-byte header plus the uncompressed body, even when the body is
        // deflated; the assertion on getFileLength relies on this.
        int length = 8 + body.length;
        out.writeBytes(new byte[] { (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) });
        if (compressed) {
            DeflaterOutputStream deflater = new DeflaterOutputStream(out);
            deflater.write(body);
            // finish writes the remaining deflated data and the zlib trailer into out without
            // closing it, so toByteArray sees the whole stream.
            deflater.finish();
        } else {
            out.writeBytes(body);
        }
        return out.toByteArray();
    }

    @Test
    void readsHeaderAndFontOfPlainAndCompressedMovies() throws IOException {
        for (boolean compressed : new boolean[] { false, true }) {
            byte[] swf = swf(compressed);
            assertTrue(SwfReader.readSignature(new ByteArrayInputStream(swf)));
            SwfReader reader = new SwfReader();
            reader.read(new ByteArrayInputStream(swf));
            assertEquals(compressed, reader.isCompressed());
            assertEquals(10, reader.getSwfVersion());
            assertEquals(8 + body().length, reader.getFileLength());
            // Twips are twentieths of a pixel: 11000 / 20 = 550 and 8000 / 20 = 400.
            assertEquals(550, reader.getFrameRect().getWidth() / 20);
            assertEquals(400, reader.getFrameRect().getHeight() / 20);
            assertEquals(24, reader.getFrameRate());
            assertEquals(1, reader.getFrameCount());

            SwfMovie movie = new SwfMovie();
            movie.load(new ByteArrayInputStream(swf));
            List<AbstractSwfTag> tags = movie.getTagReader().getTags();
            assertEquals(1, tags.size());
            DefineFont2Tag font = (DefineFont2Tag) tags.get(0);
            // The expected owner is the font name with the bold flag added as " (Bold)"; the code
            // table is the two 16-bit codes 'A' and 'B'.
            assertEquals("Sans (Bold)", font.getOwner());
            assertEquals("AB", new String(font.getCodeTable()));
        }
    }

    @Test
    void rejectsOtherData() throws IOException {
        // "GIF89a" begins with neither 'F' nor 'C' followed by "WS", so readSignature returns
        // false and a full read has to throw instead of parsing.
        assertFalse(SwfReader.readSignature(new ByteArrayInputStream("GIF89a".getBytes(StandardCharsets.US_ASCII))));
        assertThrows(IOException.class, () -> new SwfReader().read(new ByteArrayInputStream("GIF89a".getBytes(StandardCharsets.US_ASCII))));
    }
}
