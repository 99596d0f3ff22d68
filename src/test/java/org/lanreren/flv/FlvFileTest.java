package org.lanreren.flv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.amf.io.AmfReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.lanreren.reader.SwfStreamReader;

/**
 * Reads an FLV stream the way the FLV viewer does, including the script tag's AMF0 metadata.
 */
class FlvFileTest {

    private static void tag(ByteArrayOutputStream out, int type, int timestamp, byte[] data) {
        out.writeBytes(new byte[] { (byte) type, (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length,
                (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp, 0, 0, 0, 0 });
        out.writeBytes(data);
        int size = 11 + data.length;
        out.writeBytes(new byte[] { (byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size });
    }

    @Test
    void readsHeaderTagsAndMetadata() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 'F', 'L', 'V', 1, 0x05, 0, 0, 0, 9, 0, 0, 0, 0 });
        ByteArrayOutputStream meta = new ByteArrayOutputStream();
        meta.writeBytes(new byte[] { 2, 0, 10 });
        meta.writeBytes("onMetaData".getBytes());
        meta.writeBytes(new byte[] { 8, 0, 0, 0, 1, 0, 8 });
        meta.writeBytes("duration".getBytes());
        meta.writeBytes(new byte[] { 0, 0x40, 0x04, 0, 0, 0, 0, 0, 0, 0, 0, 9 });
        tag(out, 0x12, 0, meta.toByteArray());
        tag(out, 0x09, 40, new byte[] { 0x12, 0, 0 });

        FlvFile file = new FlvFile();
        file.read(new SwfStreamReader(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(1, file.getHeader().getVersion());
        assertTrue(file.getHeader().getHasAudio());
        assertTrue(file.getHeader().getHasVideo());
        List<FlvTag> tags = file.getTags();
        assertEquals(2, tags.size());
        assertEquals(40, tags.get(1).getTimestamp());
        assertEquals(2, tags.get(1).getCodecId());
        assertEquals("onMetaData {duration=2.5}", new AmfReader().read(tags.get(0).getPayload()).toString());

        // a decoding body stream may return fewer bytes than asked for: here one per read
        FlvFile trickled = new FlvFile();
        trickled.read(new SwfStreamReader(new FilterInputStream(new ByteArrayInputStream(out.toByteArray())) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertEquals(2, trickled.getTags().size());
        assertEquals("onMetaData {duration=2.5}", new AmfReader().read(trickled.getTags().get(0).getPayload()).toString());
    }

    @Test
    void rejectsBadHeaderLength() {
        byte[] bytes = { 'F', 'L', 'V', 1, 0x01, 0, 0, 0, 5 };
        assertThrows(IOException.class, () -> new FlvFile().read(new SwfStreamReader(new ByteArrayInputStream(bytes))));
    }
}
