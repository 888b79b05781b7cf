// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.computedmetric;

import java.io.Serializable;
import java.util.ArrayList;

/** One token of a parsed formula. */
public class CMToken implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        /** data: the Double value */
        tt_number,
        /** data: the operator text (+ - * / % ^, or "neg" for a unary minus) */
        tt_operator,
        /** data: the function name, lower case; the "(" that follows is its own token */
        tt_function,
        tt_open_bracket,
        tt_close_bracket,
        tt_comma,
        /** data: the {@link CMEntry} */
        tt_entry;
    }

    /** The tokens of a formula in source order. */
    public static class CMTokenArray extends ArrayList<CMToken> {
        private static final long serialVersionUID = 1L;
    }

    private final Type type;
    private final Object data;
    private final int position;

    public CMToken(Type type, Object data, int position) {
        this.type = type;
        this.data = data;
        this.position = position;
    }

    public Type getType() {
        return type;
    }

    public Object getData() {
        return data;
    }

    /** Offset of the token in the formula. */
    public int getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return type + (data != null ? "(" + data + ")" : "");
    }
}
