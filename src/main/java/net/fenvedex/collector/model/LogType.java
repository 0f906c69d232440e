/*
 * Each constant holds a fixed one-character code, exposed by getValue and never changed after
 * construction.
 */
package net.fenvedex.collector.model;

/**
 * The collector stores "1" in the client's _exp table and "2" in its _inf table.
 */
public enum LogType {
    EXCEPTION("1"),
    INFORMATION("2");

    private final String value;

    LogType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
