/*
 * Loads config.properties once, when the class initialises, and answers every lookup from that
 * copy. If the file is missing or unreadable, a message is printed and every getProperty then
 * returns null.
 */
package net.fenvedex.collector.util;

import java.io.InputStream;
import java.util.Properties;

/**
 * Settings read once from config.properties on the classpath.
 */
public class Configuration {
    /**
     * The test changes client_name by reaching this field through reflection, so renaming it
     * breaks that test.
     */
    private static final Properties properties = new Properties();

    static {
        try (InputStream inputStream = Configuration.class.getClassLoader().getResourceAsStream("config.properties")) {
            properties.load(inputStream);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }
}
