// Stand-in for the brigadier API: reads a command line word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public String getRemaining() { return string.substring(cursor); }

    public boolean canRead(int length) { return cursor + length <= string.length(); }

    public boolean canRead() { return canRead(1); }

    public char peek() { return string.charAt(cursor); }

    public char read() { return string.charAt(cursor++); }

    public void skip() { cursor++; }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) skip();
        return string.substring(start, cursor);
    }

    /** A quoted ("..." or '...', with backslash escapes) or unquoted word. */
    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"' && peek() != '\'') return readUnquotedString();
        char quote = read();
        StringBuilder result = new StringBuilder();
        while (canRead()) {
            char c = read();
            // Any character after a backslash is kept; brigadier allows only the quote or a
            // backslash there and rejects other escapes.
            if (c == '\\' && canRead()) result.append(read());
            else if (c == quote) return result.toString();
            else result.append(c);
        }
        throw CommandSyntaxException.error("Unclosed quoted string", this);
    }

    private String readNumber() {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) skip();
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String number = readNumber();
        try {
            return Integer.parseInt(number);
        } catch (NumberFormatException e) {
            cursor = start;
            throw CommandSyntaxException.error(number.isEmpty() ? "Expected integer" : "Invalid integer '" + number + "'", this);
        }
    }
}
