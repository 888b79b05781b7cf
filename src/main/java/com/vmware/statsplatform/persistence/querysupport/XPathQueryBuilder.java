package com.vmware.statsplatform.persistence.querysupport;

public class XPathQueryBuilder {
    
    /**
     * Prints as the lowercase XPath keyword, so appending a constant writes "and" or "or" into the
     * query.
     */
    public static enum ExpressionConnector {
        AND("and"),
        OR("or");
        private final String expr;
        private ExpressionConnector(String expr) {
            this.expr = expr;
        }
        public String toString() { return this.expr; }
    }

    private StringBuilder impl;

    public XPathQueryBuilder() {
        impl = new StringBuilder();
    }

    public XPathQueryBuilder(String rootElement) {
        impl = new StringBuilder(rootElement);
    }
    
    public XPathQueryBuilder startCriteria() {
        impl.append("[ ");
        return this;
    }

    public XPathQueryBuilder endCriteria() {
        impl.append(" ] ");
        return this;
    }

    public XPathQueryBuilder startExpression(String expr) {
        impl.append(" ( ");
        impl.append(expr);
        return this;        
    }
    
    public XPathQueryBuilder startExpression(ExpressionConnector op, String expr) {
        // The connector is written before the opening parenthesis, as in "or ( x", so this call
        // continues a previous expression with a new group.
        impl.append(op + " ( ");
        impl.append(expr);
        return this;        
    }
    
    public XPathQueryBuilder addExpression(ExpressionConnector op, String expr) {
        impl.append(" " + op + " ");
        impl.append(expr);
        return this;
    }
    
    /**
     * Appends the same text as addExpression. The closing parenthesis comes only from the
     * no-argument endExpression.
     */
    public XPathQueryBuilder endExpression(ExpressionConnector op, String expr) {
        impl.append(" " + op + " ");
        impl.append(expr);
        return this;
    }
    
    public XPathQueryBuilder endExpression() {
        impl.append(" ) ");
        return this;
    }
    
    public String toQuery() {
        return impl.toString();
    }
}
