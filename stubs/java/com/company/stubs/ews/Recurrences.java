// Stand-in for Exchange Web Services: t:Recurrence of calendar items, kept as Graph's recurrence object.
package com.company.stubs.ews;

import com.company.stubs.mailbox.MailStore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The recurrence patterns and ranges both APIs share (daily, weekly, absolute and relative monthly
 * and yearly; no end, end date, numbered), between EWS elements and Graph's
 * {pattern:{type, interval, daysOfWeek...}, range:{type, startDate...}}.
 */
final class Recurrences {

    /** EWS pattern elements and Graph pattern types. */
    private static final Map<String, String> PATTERNS = Map.of(
            "DailyRecurrence", "daily", "WeeklyRecurrence", "weekly",
            "AbsoluteMonthlyRecurrence", "absoluteMonthly", "RelativeMonthlyRecurrence", "relativeMonthly",
            "AbsoluteYearlyRecurrence", "absoluteYearly", "RelativeYearlyRecurrence", "relativeYearly");
    /** EWS range elements and Graph range types. */
    private static final Map<String, String> RANGES = Map.of(
            "NoEndRecurrence", "noEnd", "EndDateRecurrence", "endDate", "NumberedRecurrence", "numbered");
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    private Recurrences() {
    }

    static ObjectNode read(Element recurrence) {
        ObjectNode json = MailStore.JSON.createObjectNode();
        for (Element e : Soap.children(recurrence)) {
            String name = e.getLocalName();
            if (PATTERNS.containsKey(name)) {
                ObjectNode pattern = json.putObject("pattern");
                pattern.put("type", PATTERNS.get(name));
                // A missing Interval becomes 1 here, whereas Exchange's schema requires the
                // element for these patterns and rejects the request; a malformed number throws
                // NumberFormatException instead of giving an EWS schema error.
                pattern.put("interval", Integer.parseInt(valueOr(Soap.text(e, "Interval"), "1")));
                String days = Soap.text(e, "DaysOfWeek");
                if (days != null) {
                    ArrayNode list = pattern.putArray("daysOfWeek");
                    for (String d : days.trim().split("\\s+")) {
                        list.add(d.toLowerCase(Locale.ROOT));
                    }
                }
                if (Soap.text(e, "FirstDayOfWeek") != null) {
                    pattern.put("firstDayOfWeek", Soap.text(e, "FirstDayOfWeek").toLowerCase(Locale.ROOT));
                }
                if (Soap.text(e, "DayOfMonth") != null) {
                    pattern.put("dayOfMonth", Integer.parseInt(Soap.text(e, "DayOfMonth").trim()));
                }
                if (Soap.text(e, "DayOfWeekIndex") != null) {
                    pattern.put("index", Soap.text(e, "DayOfWeekIndex").toLowerCase(Locale.ROOT));
                }
                if (Soap.text(e, "Month") != null) {
                    // A month name not in the list gives 0 (indexOf -1 plus one), whereas Exchange
                    // rejects such a value in schema validation.
                    pattern.put("month", List.of(MONTHS).indexOf(Soap.text(e, "Month").trim()) + 1);
                }
            } else if (RANGES.containsKey(name)) {
                ObjectNode range = json.putObject("range");
                range.put("type", RANGES.get(name));
                range.put("startDate", date(Soap.text(e, "StartDate")));
                if (Soap.text(e, "EndDate") != null) {
                    range.put("endDate", date(Soap.text(e, "EndDate")));
                }
                if (Soap.text(e, "NumberOfOccurrences") != null) {
                    range.put("numberOfOccurrences", Integer.parseInt(Soap.text(e, "NumberOfOccurrences").trim()));
                }
                // Every range gets UTC as its recurrence time zone in this stub, whereas Graph
                // uses the event's own time zone when none is given.
                range.put("recurrenceTimeZone", "UTC");
            }
        }
        return json;
    }

    static void write(Soap.Out out, JsonNode recurrence) {
        JsonNode pattern = recurrence.path("pattern");
        JsonNode range = recurrence.path("range");
        String patternElement = key(PATTERNS, pattern.path("type").asText("daily"));
        String rangeElement = key(RANGES, range.path("type").asText("noEnd"));
        out.start("t:Recurrence");
        if (patternElement != null) {
            out.start("t:" + patternElement);
            String type = pattern.path("type").asText();
            boolean yearly = type.endsWith("Yearly");
            boolean relative = type.startsWith("relative");
            if (!yearly) {
                out.element("t:Interval", pattern.path("interval").asInt(1));
            }
            List<String> days = new ArrayList<>();
            pattern.path("daysOfWeek").forEach(d -> days.add(ItemWriter.capitalise(d.asText())));
            if (type.equals("weekly") || relative) {
                out.element("t:DaysOfWeek", String.join(" ", days));
            }
            if (relative) {
                out.element("t:DayOfWeekIndex", ItemWriter.capitalise(pattern.path("index").asText("first")));
            }
            if (type.equals("weekly") && pattern.hasNonNull("firstDayOfWeek")) {
                out.element("t:FirstDayOfWeek", ItemWriter.capitalise(pattern.get("firstDayOfWeek").asText()));
            }
            if (type.startsWith("absolute")) {
                out.element("t:DayOfMonth", pattern.path("dayOfMonth").asInt(1));
            }
            if (yearly) {
                out.element("t:Month", MONTHS[Math.max(1, Math.min(12, pattern.path("month").asInt(1))) - 1]);
            }
            out.end();
        }
        if (rangeElement != null) {
            out.start("t:" + rangeElement);
            out.element("t:StartDate", range.path("startDate").asText() + "Z");
            if (rangeElement.equals("EndDateRecurrence")) {
                out.element("t:EndDate", range.path("endDate").asText() + "Z");
            }
            if (rangeElement.equals("NumberedRecurrence")) {
                out.element("t:NumberOfOccurrences", range.path("numberOfOccurrences").asInt(1));
            }
            out.end();
        }
        out.end();
    }

    /** An xs:date as EWS writes it (2024-06-03Z or 2024-06-03+02:00) as a plain date. */
    private static String date(String text) {
        return text == null ? null : text.trim().substring(0, 10);
    }

    private static String valueOr(String v, String fallback) {
        return v == null ? fallback : v.trim();
    }

    private static String key(Map<String, String> map, String value) {
        return map.entrySet().stream().filter(e -> e.getValue().equals(value)).map(Map.Entry::getKey).findFirst().orElse(null);
    }
}
