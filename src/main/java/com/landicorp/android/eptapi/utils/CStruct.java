/*
 * Writes a subclass's listed fields to a flat byte layout and reads them back by reflection.
 * getDeclaredMemberNames gives the byte order, and findField locates each member. toBinary and
 * fromBinary walk that same list, so one reads back what the other wrote. Only Integer and byte[]
 * values take part: any other value, or a null array, adds no bytes and consumes none.
 */
package com.landicorp.android.eptapi.utils;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * A structure laid out as the terminal's C code lays it out: the fields named by
 * {@link #getDeclaredMemberNames()} in that order, an int as 4 bytes little-endian and a byte
 * array as its bytes.
 */
public abstract class CStruct {

    protected abstract String[] getDeclaredMemberNames();

    public byte[] toBinary() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String name : getDeclaredMemberNames()) {
            Object value = get(findField(name));
            if (value instanceof Integer) {
                int v = (Integer) value;
                // write keeps only the low 8 bits, so these four writes put the lowest byte first:
                // 0x12345678 gives 78 56 34 12, and -1 gives FF FF FF FF.
                out.write(v);
                out.write(v >> 8);
                out.write(v >> 16);
                out.write(v >> 24);
            } else if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                out.write(bytes, 0, bytes.length);
            }
        }
        return out.toByteArray();
    }

    /**
     * Fills the fields from data in the same layout; a byte array field keeps its length. Data
     * that ends early leaves the remaining fields as they were.
     */
    public void fromBinary(byte[] data) {
        int pos = 0;
        for (String name : getDeclaredMemberNames()) {
            Field field = findField(name);
            Object value = get(field);
            if (value instanceof Integer) {
                if (data.length - pos < 4) {
                    return;
                }
                // Masking each byte with 0xFF stops sign extension; without it a byte 0x80 would
                // fill the upper bits with ones.
                int v = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8
                        | (data[pos + 2] & 0xFF) << 16 | (data[pos + 3] & 0xFF) << 24;
                set(field, v);
                pos += 4;
            } else if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                // With an int then an 8-byte array and 10 bytes of data, the int is set and only 6
                // bytes remain, so the array is left as it was.
                if (data.length - pos < bytes.length) {
                    return;
                }
                // The copy goes into the field's existing array, so that object changes in place
                // rather than being replaced.
                System.arraycopy(data, pos, bytes, 0, bytes.length);
                pos += bytes.length;
            }
        }
    }

    /**
     * Copies src into the fixed-size dst, cut to its length and padded with zeros.
     */
    protected static void setBytes(byte[] dst, byte[] src) {
        // Zeroing first makes a shorter or null src leave zeros behind: a dst of 4 with src {7}
        // becomes {7,0,0,0}, while 6 bytes of src keep only the first 4.
        Arrays.fill(dst, (byte) 0);
        if (src != null) {
            System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
        }
    }

    private Field findField(String name) {
        // The search runs from the runtime class upward, so the first class that declares the name
        // wins and private fields of a base class are found too. An unknown name throws on the
        // first toBinary or fromBinary.
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalStateException("no member " + name);
    }

    private Object get(Field field) {
        try {
            return field.get(this);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(Field field, Object value) {
        try {
            field.set(this, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
