package com.xk72.lib;

import java.io.Reader;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import lombok.SneakyThrows;

/**
 * A JSON reader whose read methods declare no IOException (one is still thrown, unchecked), with
 * helpers for values that may be JSON null.
 */
public class SessionJsonReader extends JsonReader {

    /**
     * Because IOException is not declared, a try block around these calls cannot catch IOException
     * by name; the compiler rejects it. Catch Exception instead.
     */
    public SessionJsonReader(Reader in) {
        super(in);
    }

    /**
     * The next string, or null when the next value is JSON null, which is consumed.
     */
    @SneakyThrows
    public String nextNullableString() {
        // peek does not consume, so a non-null value is still there for nextString.
        if (super.peek() == JsonToken.NULL) {
            super.nextNull();
            return null;
        }
        return super.nextString();
    }

    /**
     * The next number as whole milliseconds, or null when the next value is JSON null, which is
     * consumed.
     */
    @SneakyThrows
    public Long nextDuration() {
        if (super.peek() == JsonToken.NULL) {
            super.nextNull();
            return null;
        }
        // Gson's nextLong also reads a quoted number. It throws NumberFormatException for a value
        // such as 1.5 that is not an exact long.
        return super.nextLong();
    }

    @Override
    @SneakyThrows
    public void beginArray() {
        super.beginArray();
    }

    @Override
    @SneakyThrows
    public void endArray() {
        super.endArray();
    }

    @Override
    @SneakyThrows
    public void beginObject() {
        super.beginObject();
    }

    @Override
    @SneakyThrows
    public void endObject() {
        super.endObject();
    }

    @Override
    @SneakyThrows
    public boolean hasNext() {
        return super.hasNext();
    }

    @Override
    @SneakyThrows
    public JsonToken peek() {
        return super.peek();
    }

    @Override
    @SneakyThrows
    public String nextName() {
        return super.nextName();
    }

    @Override
    @SneakyThrows
    public String nextString() {
        return super.nextString();
    }

    @Override
    @SneakyThrows
    public boolean nextBoolean() {
        return super.nextBoolean();
    }

    @Override
    @SneakyThrows
    public void nextNull() {
        super.nextNull();
    }

    @Override
    @SneakyThrows
    public double nextDouble() {
        return super.nextDouble();
    }

    @Override
    @SneakyThrows
    public long nextLong() {
        return super.nextLong();
    }

    @Override
    @SneakyThrows
    public int nextInt() {
        return super.nextInt();
    }

    @Override
    @SneakyThrows
    public void skipValue() {
        super.skipValue();
    }
}
