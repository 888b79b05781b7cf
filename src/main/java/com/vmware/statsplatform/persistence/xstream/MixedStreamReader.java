/*
 * Extends XStream's hierarchical reader with an ordered view of a node's mixed text and child-node
 * content.
 */
package com.vmware.statsplatform.persistence.xstream;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;

import java.util.Iterator;

public interface MixedStreamReader extends HierarchicalStreamReader {
    interface NodePart {
        String nodeName();
    }

    interface TextPart {
        String contents();
    }

    /**
     * The copier treats every element that is not a TextPart as a child node.
     */
    Iterator<?> partIterator();
}
