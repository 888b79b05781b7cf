// Replacement of outside code (not served by any registry): written from this project's callers.
package com.integrien.alive.common.adapter3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A metric key: a path of nodes separated by '|', where each node is a name with an optional
 * instance after ':'. For example "cpu:1|usage" has the group node "cpu" with instance "1" and the
 * last node "usage"; its attribute is "cpu|usage".
 */
public class MetricKey implements Serializable, Comparable<MetricKey> {

    private static final long serialVersionUID = 1L;

    public static final String NODE_SEPARATOR = "|";
    public static final String INSTANCE_SEPARATOR = ":";

    private NodeList nodes = new NodeList();
    private boolean property;

    /** Thrown by {@link #validate()} for a key that has no nodes or an empty node name. */
    public static class IllegalMetricKeyException extends Exception {
        private static final long serialVersionUID = 1L;

        public IllegalMetricKeyException(String message) {
            super(message);
        }
    }

    /** One node of the key: its name and its instance name (null when not instanced). */
    public static class Node implements Serializable {
        private static final long serialVersionUID = 1L;

        public String name;
        public String instName;

        public Node() {
        }

        public Node(String name, String instName) {
            this.name = name;
            this.instName = instName;
        }

        public Node(Node other) {
            this(other.name, other.instName);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Node)) {
                return false;
            }
            Node other = (Node) o;
            return eq(name, other.name) && eq(instName, other.instName);
        }

        @Override
        public int hashCode() {
            return (name == null ? 0 : name.hashCode()) * 31 + (instName == null ? 0 : instName.hashCode());
        }

        @Override
        public String toString() {
            return instName == null ? String.valueOf(name) : name + INSTANCE_SEPARATOR + instName;
        }
    }

    /** The ordered nodes of a key. */
    public static class NodeList implements Serializable {
        private static final long serialVersionUID = 1L;

        private List<Node> nodes = new ArrayList<Node>();

        public NodeList() {
        }

        /** A copy of the given list (the nodes are copied too). */
        public NodeList(NodeList other) {
            if (other != null) {
                for (Node n : other.nodes) {
                    nodes.add(new Node(n));
                }
            }
        }

        public List<Node> getNodes() {
            return nodes;
        }

        public int size() {
            return nodes.size();
        }

        public Node get(int i) {
            return nodes.get(i);
        }

        public void add(Node node) {
            nodes.add(node);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof NodeList && nodes.equals(((NodeList) o).nodes);
        }

        @Override
        public int hashCode() {
            return nodes.hashCode();
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < nodes.size(); i++) {
                if (i > 0) {
                    sb.append(NODE_SEPARATOR);
                }
                sb.append(nodes.get(i));
            }
            return sb.toString();
        }
    }

    public MetricKey() {
    }

    /** A key of plain (not instanced) nodes, one per name. */
    public MetricKey(String[] names) {
        for (String name : names) {
            nodes.add(new Node(name, null));
        }
    }

    public MetricKey(MetricKey other) {
        this.nodes = new NodeList(other.nodes);
        this.property = other.property;
    }

    /**
     * Parses a key such as "cpu:1|usage": nodes are split at '|', and a node's instance follows
     * the first ':'. Returns null for null input.
     */
    public static MetricKey parseMetricKey(String key) {
        if (key == null) {
            return null;
        }
        MetricKey mk = new MetricKey();
        int start = 0;
        while (true) {
            int end = key.indexOf(NODE_SEPARATOR, start);
            String part = end < 0 ? key.substring(start) : key.substring(start, end);
            int colon = part.indexOf(INSTANCE_SEPARATOR);
            if (colon < 0) {
                mk.nodes.add(new Node(part, null));
            } else {
                mk.nodes.add(new Node(part.substring(0, colon), part.substring(colon + 1)));
            }
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        return mk;
    }

    /**
     * Returns a key with the node names of {@code localized} and the instances of
     * {@code instanced}, node by node. Nodes that have no counterpart keep their own values.
     */
    public static MetricKey localize(MetricKey instanced, MetricKey localized) {
        if (instanced == null) {
            return localized;
        }
        if (localized == null) {
            return instanced;
        }
        MetricKey result = new MetricKey(localized);
        result.property = instanced.property;
        List<Node> target = result.nodes.getNodes();
        List<Node> source = instanced.nodes.getNodes();
        for (int i = 0; i < target.size() && i < source.size(); i++) {
            if (source.get(i).instName != null) {
                target.get(i).instName = source.get(i).instName;
            }
        }
        return result;
    }

    public NodeList getNodes() {
        return nodes;
    }

    /** The attribute: the node names joined by '|', without instances ("cpu:1|usage" gives "cpu|usage"). */
    public String getAttribute() {
        if (nodes.size() == 0) {
            return null;
        }
        return nodes.getNodes().stream().map(n -> n.name).collect(Collectors.joining(NODE_SEPARATOR));
    }

    /** The metric name: the last node's name. */
    public String getMetricName() {
        return nodes.size() == 0 ? null : nodes.get(nodes.size() - 1).name;
    }

    /** The whole key as text, e.g. "cpu:1|usage". */
    public String getMetric() {
        return toString();
    }

    /** True when any node carries an instance. */
    public boolean isInstanced() {
        for (Node n : nodes.getNodes()) {
            if (n.instName != null) {
                return true;
            }
        }
        return false;
    }

    public boolean isProperty() {
        return property;
    }

    /** Fails for a key with no nodes, or with a node whose name is empty or holds '|'. */
    public void validate() throws IllegalMetricKeyException {
        if (nodes == null || nodes.size() == 0) {
            throw new IllegalMetricKeyException("metric key has no nodes");
        }
        for (Node n : nodes.getNodes()) {
            if (n.name == null || n.name.trim().isEmpty()) {
                throw new IllegalMetricKeyException("metric key has an empty node name: " + this);
            }
            if (n.name.contains(NODE_SEPARATOR)) {
                throw new IllegalMetricKeyException("node name holds '" + NODE_SEPARATOR + "': " + n.name);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MetricKey)) {
            return false;
        }
        return nodes.equals(((MetricKey) o).nodes);
    }

    @Override
    public int hashCode() {
        return nodes.hashCode();
    }

    @Override
    public int compareTo(MetricKey o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public String toString() {
        return nodes.toString();
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
