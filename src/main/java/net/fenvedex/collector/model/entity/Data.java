/*
 * Holds one log entry. The seven-argument constructor sets every field, and getters are the only
 * way to read them back, since there are no setters. Date and time are already-formatted strings,
 * such as the "1405/09/24" and "12:00:00" that the test sends.
 */
package net.fenvedex.collector.model.entity;

import net.fenvedex.collector.model.LogType;

/**
 * One log record; the producer writes it as JSON and the collector reads it back.
 */
public class Data {
    private String key;
    private String value;
    private String date;
    private String time;
    private String clientName;
    private String clientAddress;
    private LogType logType;

    /**
     * Leaves every field null; a no-argument constructor is what a deserialiser such as Jackson's
     * ObjectMapper needs to create an instance before filling it.
     */
    public Data() {
    }

    public Data(String key, String value, String date, String time, String clientName, String clientAddress, LogType logType) {
        this.key = key;
        this.value = value;
        this.date = date;
        this.time = time;
        this.clientName = clientName;
        this.clientAddress = clientAddress;
        this.logType = logType;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    public LogType getLogType() {
        return logType;
    }
}
