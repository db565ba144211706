// Stand-in for Exchange Web Services: the property shape (ItemShape, FolderShape, AttachmentShape) a request asks for.
package com.company.stubs.ews;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * BaseShape plus AdditionalProperties. IdOnly gives the id and what is named; AllProperties (and
 * Default, which the module never sends) gives the base set of the operation: FindItem leaves out
 * the body, attachments and members as Exchange does, GetItem includes them. MIME content and
 * extended properties are only given when named.
 */
final class Shape {

    final boolean idOnly;
    /** FieldURI values named in AdditionalProperties, e.g. "item:Attachments". */
    final Set<String> fields = new HashSet<>();
    /** Extended properties named, as Graph ids. */
    final List<String> extended = new ArrayList<>();

    private Shape(boolean idOnly) {
        this.idOnly = idOnly;
    }

    /** Reads a shape element; a missing one means AllProperties. */
    static Shape of(Element shape) {
        if (shape == null) {
            return new Shape(false);
        }
        Shape s = new Shape("IdOnly".equals(Soap.text(shape, "BaseShape")));
        for (Element p : Soap.children(Soap.child(shape, "AdditionalProperties"))) {
            switch (p.getLocalName()) {
                case "FieldURI" -> s.fields.add(p.getAttribute("FieldURI"));
                case "ExtendedFieldURI" -> s.extended.add(ExtendedProps.idOf(p));
                default -> {
                    // IndexedFieldURI (one phone number, one address): the whole dictionary is
                    // given instead, which clients read the same way.
                    String uri = p.getAttribute("FieldURI");
                    if (!uri.isEmpty()) {
                        s.fields.add(uri);
                    }
                }
            }
        }
        return s;
    }

    /**
     * Whether to write a property: named in AdditionalProperties, or part of the base set (inBase)
     * when the shape is not IdOnly.
     */
    boolean wants(String fieldUri, boolean inBase) {
        return fields.contains(fieldUri) || (!idOnly && inBase);
    }
}
