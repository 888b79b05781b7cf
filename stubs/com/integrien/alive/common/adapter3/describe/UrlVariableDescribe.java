// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3.describe;

/** A variable of a launch URI template and the expression that gives its value. */
public class UrlVariableDescribe {

    private String name;
    private String expression;

    public String getName() { return name; }
    public String getExpression() { return expression; }
}
