package com.xk72.charles.lib.multipart;

/**
 * The file content of a multipart part, with the file name the client gave it.
 */
public class MultipartAttachment {
    private String clientFileName;
    private byte[] bytes;

    public String getClientFileName() {
        return clientFileName;
    }

    public void setClientFileName(String clientFileName) {
        this.clientFileName = clientFileName;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public int getLength() {
        // Null bytes count as length 0 instead of throwing.
        return bytes != null ? bytes.length : 0;
    }

    @Override
    public String toString() {
        // Shows the client file name, which may be null.
        return clientFileName;
    }
}
