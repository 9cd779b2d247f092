// Stand-in for the identity server SDK's SystemProperties: the settings and data in
// server.properties on the classpath (stubs/am/server.properties).
package com.meltatra.am.util;

import java.io.InputStream;
import java.util.Properties;

public class SystemProperties {
    private static Properties properties;

    public static synchronized String get(String key) {
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = SystemProperties.class.getResourceAsStream("/server.properties")) {
                properties.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read server.properties from the classpath", e);
            }
        }
        return properties.getProperty(key);
    }
}
