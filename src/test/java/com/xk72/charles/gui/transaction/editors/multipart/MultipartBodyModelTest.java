package com.xk72.charles.gui.transaction.editors.multipart;

import com.xk72.charles.lib.multipart.MultipartBody;
import com.xk72.charles.lib.multipart.MultipartNameValue;
import com.xk72.charles.lib.multipart.MultipartWriter;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The multipart editor model of a newly composed request: it starts with no parts, parts are added
 * and edited in its cells, and a deleted part leaves the written body.
 */
class MultipartBodyModelTest {

    @Test
    void partsAddedEditedAndDeletedReachTheWrittenBody() throws Exception {
        // An empty stream with a boundary in the Content-Type gives a body with no parts, like a
        // newly composed request.
        MultipartBody body = new MultipartBody(new ByteArrayInputStream(new byte[0]), "multipart/form-data; boundary=XYZ");
        MultipartBodyModel model = new MultipartBodyModel(body);
        assertEquals(0, model.getChildCount(body));

        model.addPart();
        model.addPart();
        MultipartNameValue first = (MultipartNameValue) model.getChild(body, 0);
        // Column 0 holds the part's name and column 1 its value.
        model.setValueAt("greeting", first, 0);
        model.setValueAt("hello", first, 1);
        // Removing the second, untouched part leaves only the edited one in the written body.
        model.removeValue((MultipartNameValue) model.getChild(body, 1));

        assertEquals(1, model.getChildCount(body));
        // ISO-8859-1 maps each byte to one char, so the whole written body, with CRLFs and the
        // closing boundary, can be compared as a string.
        assertEquals("--XYZ\r\nContent-Disposition: form-data; name=\"greeting\"\r\n\r\nhello\r\n--XYZ--\r\n",
                new String(new MultipartWriter(body).toBytes(), StandardCharsets.ISO_8859_1));
    }
}
