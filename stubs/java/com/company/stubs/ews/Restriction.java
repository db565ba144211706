// Stand-in for Exchange Web Services: m:Restriction (search filters) of FindItem and FindFolder.
package com.company.stubs.ews;

import com.company.stubs.mailbox.ItemJson;
import org.w3c.dom.Element;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Turns a restriction into a predicate over folders or items. Property values come from a
 * {@link Values} lookup as text and are compared the way their form suggests: as instants when both
 * sides are timestamps, as numbers, as booleans, else as text without regard to case (Exchange
 * compares strings case-insensitively). A property the target lacks matches nothing but
 * IsNotEqualTo and Not.
 */
final class Restriction {

    /** Reads the value of a t:FieldURI, t:ExtendedFieldURI or t:IndexedFieldURI from a target. */
    interface Values<T> {
        String get(T target, Element field);
    }

    private Restriction() {
    }

    /** The predicate of an m:Restriction element; everything matches when it is null. */
    static <T> Predicate<T> parse(Element restriction, Values<T> values) {
        if (restriction == null) {
            return t -> true;
        }
        List<Element> children = Soap.children(restriction);
        return children.isEmpty() ? t -> true : expression(children.get(0), values);
    }

    private static <T> Predicate<T> expression(Element e, Values<T> values) {
        String op = e.getLocalName();
        switch (op) {
            case "And", "Or": {
                List<Predicate<T>> parts = new ArrayList<>();
                Soap.children(e).forEach(c -> parts.add(expression(c, values)));
                boolean and = op.equals("And");
                return t -> and ? parts.stream().allMatch(p -> p.test(t)) : parts.stream().anyMatch(p -> p.test(t));
            }
            case "Not":
                return expression(Soap.children(e).get(0), values).negate();
            case "Exists": {
                Element field = Soap.children(e).get(0);
                return t -> values.get(t, field) != null;
            }
            case "Contains":
                return contains(e, values);
            case "Excludes": {
                Element field = Soap.children(e).get(0);
                long mask = Long.decode(Soap.child(e, "Bitmask").getAttribute("Value"));
                return t -> {
                    String v = values.get(t, field);
                    return v != null && (parseLong(v) & mask) == 0;
                };
            }
            case "IsEqualTo", "IsNotEqualTo", "IsGreaterThan", "IsGreaterThanOrEqualTo", "IsLessThan", "IsLessThanOrEqualTo":
                return comparison(e, values);
            default:
                throw new EwsException("ErrorUnsupportedQueryFilter", "The restriction " + op + " is not supported.");
        }
    }

    private static <T> Predicate<T> comparison(Element e, Values<T> values) {
        String op = e.getLocalName();
        Element field = Soap.children(e).get(0);
        Element operand = Soap.children(Soap.child(e, "FieldURIOrConstant")).get(0);
        return t -> {
            String left = values.get(t, field);
            String right = "Constant".equals(operand.getLocalName()) ? operand.getAttribute("Value") : values.get(t, operand);
            if (left == null || right == null) {
                return op.equals("IsNotEqualTo");
            }
            int c = compare(left, right);
            return switch (op) {
                case "IsEqualTo" -> c == 0;
                case "IsNotEqualTo" -> c != 0;
                case "IsGreaterThan" -> c > 0;
                case "IsGreaterThanOrEqualTo" -> c >= 0;
                case "IsLessThan" -> c < 0;
                default -> c <= 0;
            };
        };
    }

    private static <T> Predicate<T> contains(Element e, Values<T> values) {
        Element field = Soap.children(e).get(0);
        String mode = e.hasAttribute("ContainmentMode") ? e.getAttribute("ContainmentMode") : "Substring";
        // Any comparison but Exact is only case-insensitive here; Exchange's
        // IgnoreNonSpacingCharacters and Loose also ignore accents.
        boolean exact = "Exact".equals(e.getAttribute("ContainmentComparison"));
        String constant = Soap.child(e, "Constant").getAttribute("Value");
        String needle = exact ? constant : constant.toLowerCase(Locale.ROOT);
        return t -> {
            String v = values.get(t, field);
            if (v == null) {
                return false;
            }
            String hay = exact ? v : v.toLowerCase(Locale.ROOT);
            return switch (mode) {
                case "FullString" -> hay.equals(needle);
                case "Prefixed" -> hay.startsWith(needle);
                case "PrefixOnWords" -> hay.startsWith(needle) || hay.contains(" " + needle);
                default -> hay.contains(needle);
            };
        };
    }

    /** Compares two property values by the kind of value they are. */
    static int compare(String a, String b) {
        Instant ia = ItemJson.parseInstant(a);
        Instant ib = ItemJson.parseInstant(b);
        if (ia != null && ib != null) {
            return ia.compareTo(ib);
        }
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            // Not numbers: booleans and text compare as text.
        }
        return a.compareToIgnoreCase(b);
    }

    private static long parseLong(String v) {
        try {
            return Long.decode(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
