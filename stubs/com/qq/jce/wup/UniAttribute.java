// Stand-in for the outside wire-codec library's UniAttribute: a named map of values that encodes
// to bytes and back (here by Java serialization of the map).
package com.qq.jce.wup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class UniAttribute {
    private HashMap<String, Object> values = new HashMap<String, Object>();

    /**
     * Java serialization writes no text in a chosen charset, so the name changes nothing here.
     */
    public void setEncodeName(String encodeName) {
    }

    public void put(String name, Object value) {
        values.put(name, value);
    }

    public Object get(String name) {
        return values.get(name);
    }

    public boolean containsKey(String name) {
        return values.containsKey(name);
    }

    public byte[] encode() {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(values);
            out.close();
            return bos.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException("encode failed", e);
        }
    }

    /**
     * Replaces the values with the decoded ones.
     */
    @SuppressWarnings("unchecked")
    public void decode(byte[] data) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            values = (HashMap<String, Object>) in.readObject();
            in.close();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("decode failed", e);
        }
    }
}
