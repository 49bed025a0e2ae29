// Stand-in for Google Play services' DataMap: keyed values of a data item, written to and read from
// the item's bytes.
package com.google.android.gms.wearable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DataMap {

    private static final int STRING = 1;
    private static final int LONG = 2;
    private static final int INT = 3;
    private static final int ASSET = 4;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v instanceof String ? (String) v : null;
    }

    public long getLong(String key) {
        Object v = values.get(key);
        return v instanceof Long ? (Long) v : 0L;
    }

    public int getInt(String key) {
        Object v = values.get(key);
        return v instanceof Integer ? (Integer) v : 0;
    }

    public Asset getAsset(String key) {
        Object v = values.get(key);
        return v instanceof Asset ? (Asset) v : null;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public byte[] toByteArray() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(values.size());
            for (Map.Entry<String, Object> e : values.entrySet()) {
                out.writeUTF(e.getKey());
                Object v = e.getValue();
                if (v instanceof String) {
                    out.writeByte(STRING);
                    byte[] s = ((String) v).getBytes("UTF-8");
                    out.writeInt(s.length);
                    out.write(s);
                } else if (v instanceof Long) {
                    out.writeByte(LONG);
                    out.writeLong((Long) v);
                } else if (v instanceof Integer) {
                    out.writeByte(INT);
                    out.writeInt((Integer) v);
                } else {
                    out.writeByte(ASSET);
                    byte[] a = ((Asset) v).getData();
                    out.writeInt(a.length);
                    out.write(a);
                }
            }
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DataMap fromByteArray(byte[] bytes) {
        DataMap map = new DataMap();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                String key = in.readUTF();
                int type = in.readByte();
                if (type == LONG) {
                    map.putLong(key, in.readLong());
                } else if (type == INT) {
                    map.putInt(key, in.readInt());
                } else {
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    if (type == STRING) {
                        map.putString(key, new String(b, "UTF-8"));
                    } else {
                        map.putAsset(key, Asset.createFromBytes(b));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to convert data", e);
        }
        return map;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
