// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.computedmetric;

/** Checks that a computed metric formula parses. */
public class CMValidator {

    private String errMsg;

    /** True when the formula parses; otherwise {@link #getErrMsg()} says why. */
    public boolean validate(String formula) {
        CMParser parser = new CMParser();
        boolean ok = parser.parse(formula) != null;
        errMsg = ok ? null : parser.getErrMsg();
        return ok;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
