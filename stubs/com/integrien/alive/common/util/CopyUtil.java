// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.AnyTypePermission;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** Deep copies of object graphs. */
public final class CopyUtil {

    private CopyUtil() {
    }

    /**
     * A deep copy of the given object: serializable graphs go through Java serialization, others
     * through XStream. Null gives null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deepCopy(T source) {
        if (source == null) {
            return null;
        }
        if (source instanceof Serializable) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bos)) {
                    out.writeObject(source);
                }
                try (ObjectInputStream in = new ContextObjectInputStream(
                        new ByteArrayInputStream(bos.toByteArray()))) {
                    return (T) in.readObject();
                }
            } catch (IOException | ClassNotFoundException ex) {
                // a member of the graph is not serializable: fall back to XStream
            }
        }
        XStream xstream = new XStream();
        xstream.addPermission(AnyTypePermission.ANY);
        return (T) xstream.fromXML(xstream.toXML(source));
    }

    /** Resolves classes through the context class loader first. */
    private static final class ContextObjectInputStream extends ObjectInputStream {
        ContextObjectInputStream(ByteArrayInputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl != null) {
                try {
                    return Class.forName(desc.getName(), false, cl);
                } catch (ClassNotFoundException ex) {
                    // fall through to the default resolution
                }
            }
            return super.resolveClass(desc);
        }
    }
}
