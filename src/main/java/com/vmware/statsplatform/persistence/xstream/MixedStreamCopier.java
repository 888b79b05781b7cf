/*
 * Copies a node tree from a MixedStreamReader to an XStream HierarchicalStreamWriter, keeping text
 * and child nodes in their original order. Each recursion level opens a node, copies its
 * attributes, then walks its parts, writing text as values and descending into each child with
 * moveDown/moveUp so the reader is back on the parent before the next part.
 */
package com.vmware.statsplatform.persistence.xstream;

import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Iterator;

public class MixedStreamCopier {

    public void copy(final MixedStreamReader reader,
                     final HierarchicalStreamWriter writer) {

        doCopy(reader, writer, true);
    }

    private void doCopy(final MixedStreamReader reader,
                        final HierarchicalStreamWriter writer,
                        final boolean process) {

        if (process) {
            writer.startNode(reader.getNodeName());
        }

        final int attrcount = reader.getAttributeCount();
        for (int x = 0; x < attrcount; x++) {
            writer.addAttribute(reader.getAttributeName(x),
                                reader.getAttribute(x));
        }

        for (Iterator<?> parts = reader.partIterator();
             parts.hasNext();) {
            final Object part = parts.next();

            if (part instanceof MixedStreamReader.TextPart) {
                writer.setValue(((MixedStreamReader.TextPart) part).contents());
            } else {
                // Any part that is not a TextPart is taken to be a child node, so the reader steps
                // into its next child.
                reader.moveDown();

                doCopy(reader, writer, true);

                reader.moveUp();
            }
        }

        if (process) {
            writer.endNode();
        }
    }
}
