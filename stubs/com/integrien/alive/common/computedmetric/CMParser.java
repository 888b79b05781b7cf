// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.computedmetric;

import com.integrien.alive.common.adapter3.MetricKey;

import java.util.Locale;

/**
 * Parses a computed (super) metric formula into tokens and checks its grammar.
 *
 * <pre>
 * expr    := term (('+' | '-') term)*
 * term    := power (('*' | '/' | '%') power)*
 * power   := unary ('^' power)?
 * unary   := '-' unary | primary
 * primary := number | entry | name '(' [expr (',' expr)*] ')' | '(' expr ')'
 * entry   := 'this' '.' sel
 *          | 'resource' '[' id ']' '.' sel
 *          | 'kind' '[' adapterKind '/' resourceKind ']' '.' sel
 * sel     := ('metric' | 'attribute') '[' quoted key ']'
 * </pre>
 *
 * For example {@code max(this.metric['cpu:1|usage'], this.metric['cpu:2|usage']) * 100} or
 * {@code avg(kind[MyAdapter/Host].attribute['cpu|usage'])}. An attribute key names no instances.
 */
public class CMParser {

    private String formula;
    private int pos;
    private CMToken.CMTokenArray tokens;
    private int next;
    private String errMsg;

    /** The tokens of the formula, or null when it does not parse ({@link #getErrMsg()} says why). */
    public CMToken.CMTokenArray parse(String formula) {
        this.formula = formula;
        this.errMsg = null;
        try {
            if (formula == null || formula.trim().isEmpty()) {
                throw new CMException("formula is empty");
            }
            tokenize();
            next = 0;
            parseExpr();
            if (next < tokens.size()) {
                throw error("unexpected " + describe(tokens.get(next)), tokens.get(next).getPosition());
            }
            return tokens;
        } catch (CMException ex) {
            errMsg = ex.getMessage();
            return null;
        }
    }

    /** Why the last {@link #parse} failed, or null when it succeeded. */
    public String getErrMsg() {
        return errMsg;
    }

    // ---- tokens ----

    private void tokenize() throws CMException {
        tokens = new CMToken.CMTokenArray();
        pos = 0;
        while (true) {
            skipSpaces();
            if (pos >= formula.length()) {
                return;
            }
            char c = formula.charAt(pos);
            int start = pos;
            if (Character.isDigit(c) || (c == '.' && pos + 1 < formula.length()
                    && Character.isDigit(formula.charAt(pos + 1)))) {
                tokens.add(new CMToken(CMToken.Type.tt_number, readNumber(), start));
            } else if (Character.isLetter(c) || c == '_') {
                String name = readName();
                skipSpaces();
                char after = pos < formula.length() ? formula.charAt(pos) : 0;
                if (isEntryStart(name) && (after == '.' || after == '[')) {
                    tokens.add(new CMToken(CMToken.Type.tt_entry, readEntry(name, start), start));
                } else if (after == '(') {
                    tokens.add(new CMToken(CMToken.Type.tt_function, name.toLowerCase(Locale.ROOT), start));
                } else {
                    throw error("unknown name '" + name + "'", start);
                }
            } else if ("+-*/%^".indexOf(c) >= 0) {
                pos++;
                String op = String.valueOf(c);
                if (c == '-' && unaryPosition()) {
                    op = "neg";
                }
                tokens.add(new CMToken(CMToken.Type.tt_operator, op, start));
            } else if (c == '(') {
                pos++;
                tokens.add(new CMToken(CMToken.Type.tt_open_bracket, null, start));
            } else if (c == ')') {
                pos++;
                tokens.add(new CMToken(CMToken.Type.tt_close_bracket, null, start));
            } else if (c == ',') {
                pos++;
                tokens.add(new CMToken(CMToken.Type.tt_comma, null, start));
            } else {
                throw error("unexpected character '" + c + "'", start);
            }
        }
    }

    /** A '-' is unary at the start and after an operator, '(' or ','. */
    private boolean unaryPosition() {
        if (tokens.isEmpty()) {
            return true;
        }
        CMToken.Type last = tokens.get(tokens.size() - 1).getType();
        return last == CMToken.Type.tt_operator || last == CMToken.Type.tt_open_bracket
                || last == CMToken.Type.tt_comma;
    }

    private static boolean isEntryStart(String name) {
        return name.equals("this") || name.equals("resource") || name.equals("kind");
    }

    private Double readNumber() throws CMException {
        int start = pos;
        while (pos < formula.length() && (Character.isDigit(formula.charAt(pos)) || formula.charAt(pos) == '.')) {
            pos++;
        }
        if (pos < formula.length() && (formula.charAt(pos) == 'e' || formula.charAt(pos) == 'E')) {
            int mark = pos++;
            if (pos < formula.length() && (formula.charAt(pos) == '+' || formula.charAt(pos) == '-')) {
                pos++;
            }
            if (pos < formula.length() && Character.isDigit(formula.charAt(pos))) {
                while (pos < formula.length() && Character.isDigit(formula.charAt(pos))) {
                    pos++;
                }
            } else {
                pos = mark;
            }
        }
        String text = formula.substring(start, pos);
        try {
            return Double.valueOf(text);
        } catch (NumberFormatException ex) {
            throw error("bad number '" + text + "'", start);
        }
    }

    private String readName() {
        int start = pos;
        while (pos < formula.length()
                && (Character.isLetterOrDigit(formula.charAt(pos)) || formula.charAt(pos) == '_')) {
            pos++;
        }
        return formula.substring(start, pos);
    }

    private CMEntry readEntry(String owner, int start) throws CMException {
        String resourceId = null;
        String adapterKind = null;
        String resourceKind = null;
        if (!owner.equals("this")) {
            String inside = readBracketed(false);
            if (owner.equals("resource")) {
                resourceId = inside;
            } else {
                int slash = inside.indexOf('/');
                if (slash <= 0 || slash == inside.length() - 1) {
                    throw error("kind[...] needs 'adapterKind/resourceKind'", start);
                }
                adapterKind = inside.substring(0, slash).trim();
                resourceKind = inside.substring(slash + 1).trim();
            }
        }
        expect('.');
        skipSpaces();
        int selStart = pos;
        String selector = readName();
        boolean metric;
        if (selector.equals("metric")) {
            metric = true;
        } else if (selector.equals("attribute")) {
            metric = false;
        } else {
            throw error("expected 'metric' or 'attribute'", selStart);
        }
        String key = readBracketed(true);
        MetricKey mk = MetricKey.parseMetricKey(key);
        try {
            mk.validate();
        } catch (MetricKey.IllegalMetricKeyException ex) {
            throw error("bad key '" + key + "': " + ex.getMessage(), selStart);
        }
        if (!metric && mk.isInstanced()) {
            throw error("attribute key '" + key + "' must not name instances", selStart);
        }
        CMEntry.EntryType type;
        if (owner.equals("this")) {
            type = metric ? CMEntry.EntryType.et_this_metric : CMEntry.EntryType.et_this_attribute;
        } else if (owner.equals("resource")) {
            type = metric ? CMEntry.EntryType.et_resource_metric : CMEntry.EntryType.et_resource_attribute;
        } else {
            type = metric ? CMEntry.EntryType.et_resource_kind_metric : CMEntry.EntryType.et_resource_kind_attribute;
        }
        return new CMEntry(type, metric ? mk : null, metric ? null : key, resourceId, adapterKind, resourceKind);
    }

    /** Reads "[text]" (text quoted with ' or " when {@code quoted}) and returns the text. */
    private String readBracketed(boolean quoted) throws CMException {
        expect('[');
        skipSpaces();
        int start = pos;
        String text;
        if (quoted) {
            char q = pos < formula.length() ? formula.charAt(pos) : 0;
            if (q != '\'' && q != '"') {
                throw error("expected a quoted key", start);
            }
            int end = formula.indexOf(q, pos + 1);
            if (end < 0) {
                throw error("unterminated quote", start);
            }
            text = formula.substring(pos + 1, end);
            pos = end + 1;
        } else {
            int end = formula.indexOf(']', pos);
            if (end < 0) {
                throw error("missing ']'", start);
            }
            text = formula.substring(pos, end).trim();
            pos = end;
        }
        if (text.isEmpty()) {
            throw error("empty [...]", start);
        }
        expect(']');
        return text;
    }

    private void expect(char c) throws CMException {
        skipSpaces();
        if (pos >= formula.length() || formula.charAt(pos) != c) {
            throw error("expected '" + c + "'", pos);
        }
        pos++;
    }

    private void skipSpaces() {
        while (pos < formula.length() && Character.isWhitespace(formula.charAt(pos))) {
            pos++;
        }
    }

    // ---- grammar ----

    private void parseExpr() throws CMException {
        parseTerm();
        while (isOperator("+") || isOperator("-")) {
            next++;
            parseTerm();
        }
    }

    private void parseTerm() throws CMException {
        parsePower();
        while (isOperator("*") || isOperator("/") || isOperator("%")) {
            next++;
            parsePower();
        }
    }

    private void parsePower() throws CMException {
        parseUnary();
        if (isOperator("^")) {
            next++;
            parsePower();
        }
    }

    private void parseUnary() throws CMException {
        if (isOperator("neg")) {
            next++;
            parseUnary();
        } else {
            parsePrimary();
        }
    }

    private void parsePrimary() throws CMException {
        if (next >= tokens.size()) {
            throw error("formula ends too early", formula.length());
        }
        CMToken t = tokens.get(next++);
        switch (t.getType()) {
            case tt_number:
            case tt_entry:
                return;
            case tt_function:
                expectToken(CMToken.Type.tt_open_bracket);
                if (!isType(CMToken.Type.tt_close_bracket)) {
                    parseExpr();
                    while (isType(CMToken.Type.tt_comma)) {
                        next++;
                        parseExpr();
                    }
                }
                expectToken(CMToken.Type.tt_close_bracket);
                return;
            case tt_open_bracket:
                parseExpr();
                expectToken(CMToken.Type.tt_close_bracket);
                return;
            default:
                throw error("unexpected " + describe(t), t.getPosition());
        }
    }

    private boolean isOperator(String op) {
        return isType(CMToken.Type.tt_operator) && op.equals(tokens.get(next).getData());
    }

    private boolean isType(CMToken.Type type) {
        return next < tokens.size() && tokens.get(next).getType() == type;
    }

    private void expectToken(CMToken.Type type) throws CMException {
        if (!isType(type)) {
            String what = type == CMToken.Type.tt_open_bracket ? "'('" : "')'";
            int at = next < tokens.size() ? tokens.get(next).getPosition() : formula.length();
            throw error("expected " + what, at);
        }
        next++;
    }

    private static String describe(CMToken t) {
        switch (t.getType()) {
            case tt_open_bracket:
                return "'('";
            case tt_close_bracket:
                return "')'";
            case tt_comma:
                return "','";
            default:
                return t.getType() + " " + t.getData();
        }
    }

    private CMException error(String message, int at) {
        return new CMException(message + " at position " + at + " in formula: " + formula);
    }
}
