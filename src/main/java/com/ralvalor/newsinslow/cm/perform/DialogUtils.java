package com.ralvalor.newsinslow.cm.perform;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a transcript into speaker lines. A transcript has one line per turn, "NAME: text", with
 * lines separated by newlines. The name runs up to the first colon of the line, as in
 * OpenDialogIntermediate.ROLE_REGEX, so role names found there match the names here. The text may
 * hold HTML and {shown=translation} tooltips. A line without a colon continues the previous turn
 * (joined with a line break); before any turn it becomes a turn without a name. Blank lines are
 * skipped.
 */
class DialogUtils {
    private static final Pattern LINE = Pattern.compile("^([^:]+?):\\s*(.*)$");

    static ArrayList<Line> parse(String transcript) {
        ArrayList<Line> lines = new ArrayList<>();
        if (transcript == null) {
            return lines;
        }
        for (String raw : transcript.split("\\r?\\n")) {
            String row = raw.trim();
            if (row.isEmpty()) {
                continue;
            }
            Matcher matcher = LINE.matcher(row);
            if (matcher.matches()) {
                lines.add(new Line(matcher.group(1).trim(), matcher.group(2).trim()));
            } else if (!lines.isEmpty()) {
                Line last = lines.get(lines.size() - 1);
                last.text = last.text + "<br>" + row;
            } else {
                lines.add(new Line("", row));
            }
        }
        return lines;
    }

    static class Line {
        final String name;
        String text;

        Line(String name, String text) {
            this.name = name;
            this.text = text;
        }
    }
}
