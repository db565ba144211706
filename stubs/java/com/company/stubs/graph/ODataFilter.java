// Stand-in for MS Graph: the $filter forms the module sends on item lists.
package com.company.stubs.graph;

import com.company.stubs.mailbox.ExtendedProperty;
import com.company.stubs.mailbox.MailItem;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Two forms of $filter: a match on a single-value extended property, which recovery uses to find
 * an item restored before:
 * {@code singleValueExtendedProperties/Any(ep: ep/id eq 'ID' and ep/value eq 'VALUE')},
 * and a plain comparison of a top-level property: {@code subject eq 'x'}, {@code isDraft eq true}.
 * Anything else is refused as Graph refuses a filter it cannot read.
 */
final class ODataFilter {

    private static final String QUOTED = "'((?:[^']|'')*)'";
    private static final Pattern EXTENDED = Pattern.compile(
            "^\\s*singleValueExtendedProperties/any\\(\\s*(\\w+)\\s*:\\s*\\1/id\\s+eq\\s+" + QUOTED
                    + "\\s+and\\s+\\1/value\\s+eq\\s+" + QUOTED + "\\s*\\)\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern COMPARISON = Pattern.compile(
            "^\\s*(\\w+)\\s+eq\\s+(?:" + QUOTED + "|(true|false|-?\\d+))\\s*$", Pattern.CASE_INSENSITIVE);

    private ODataFilter() {
    }

    /** A predicate for the filter; everything passes when there is none. */
    static Predicate<MailItem> parse(String filter) {
        if (filter == null || filter.isBlank()) {
            return item -> true;
        }
        Matcher m = EXTENDED.matcher(filter);
        if (m.matches()) {
            String id = unquote(m.group(2));
            String value = unquote(m.group(3));
            return item -> {
                ExtendedProperty p = item.getExtendedProperty(id);
                return p != null && Objects.equals(p.value(), value);
            };
        }
        m = COMPARISON.matcher(filter);
        if (m.matches()) {
            String name = m.group(1);
            String literal = m.group(2) != null ? unquote(m.group(2)) : m.group(3);
            return item -> {
                JsonNode v = item.getProps().get(name);
                return v != null && !v.isNull() && v.asText().equalsIgnoreCase(literal);
            };
        }
        // Graph also reads ne, gt, startswith, contains, and/or combinations and more. This stub
        // answers all of them with this 400.
        throw new GraphException(400, "ErrorInvalidUrlQueryFilter", "The query filter contains one or more invalid nodes.");
    }

    private static String unquote(String quoted) {
        return quoted.replace("''", "'");
    }
}
