// Replacement of outside code (not served by any registry): written from this project's callers.
package com.vmware.vcops.common.l10n;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A message to be shown in the user's language: its key, which is the English text with
 * placeholders %1, %2..., and the arguments that fill them. An argument may itself be a
 * LocalizedMsg.
 */
public class LocalizedMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object[] args;

    public LocalizedMsg(String key, Object... args) {
        this.key = key;
        this.args = args == null ? new Object[0] : args;
    }

    /**
     * Marks a text for translation and binds its arguments.
     */
    public static LocalizedMsg _tr(String key, Object... args) {
        return new LocalizedMsg(key, args);
    }

    /**
     * The text with %N replaced by the N-th argument; a placeholder without argument stays.
     */
    public String format() {
        if (key == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < key.length()) {
            char c = key.charAt(i);
            if (c == '%' && i + 1 < key.length() && Character.isDigit(key.charAt(i + 1))) {
                int j = i + 1;
                while (j < key.length() && Character.isDigit(key.charAt(j))) {
                    j++;
                }
                int n = Integer.parseInt(key.substring(i + 1, j));
                if (n >= 1 && n <= args.length) {
                    sb.append(String.valueOf(args[n - 1]));
                } else {
                    sb.append(key, i, j);
                }
                i = j;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return format();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LocalizedMsg)) {
            return false;
        }
        LocalizedMsg m = (LocalizedMsg) o;
        return (key == null ? m.key == null : key.equals(m.key)) && Arrays.equals(args, m.args);
    }

    @Override
    public int hashCode() {
        return 31 * (key == null ? 0 : key.hashCode()) + Arrays.hashCode(args);
    }
}
