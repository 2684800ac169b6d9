/*
 * Loads configuration resources from a class loader into one process-wide map with string keys,
 * and reads values back from it. Properties files are merged into that map entry by entry.
 * Line-based files become a list or a map stored under a key the caller chooses. In both cases a
 * caller-supplied Callback converts each entry or line and can return CONTINUE to skip it or BREAK
 * to stop reading. Every load and every getConfig lock the shared map, so readers wait while a
 * load runs.
 */
package com.garsadex.lrasp.module.common;

import com.garsadex.lrasp.api.policy.PolicyAction;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConfigUtils {

    /**
     * These sentinels are compared with Object.equals, which is identity, so a handler must return
     * these exact instances to skip an item or stop the load.
     */
    public final static Object CONTINUE = new Object();
    public final static Object BREAK = new Object();

    /**
     * Shared by every loader; each access below synchronizes on this map. A later load that uses
     * the same key replaces the earlier value.
     */
    private final static Map<String, Object> config = new HashMap<String, Object>();

    /**
     * Returns null when the resource is not found, which the loaders treat as an empty source.
     */
    private static InputStream openFile(ClassLoader classloader, String filename) {
        return classloader.getResourceAsStream(filename);
    }

    /**
     * A List matches by element and a Map matches by key; any other type, or null, gives false.
     */
    public static boolean contains(Object configData, Object target) {
        if (configData == null) return false;
        if (configData instanceof List) {
            return ((List<Object>) configData).contains(target);
        } else if (configData instanceof Map) {
            return ((Map<Object, Object>) configData).containsKey(target);
        } else {
            return false;
        }
    }


    /**
     * A key that is absent and a key mapped to null both give the default.
     */
    public static <T> T getOrDefault(Map<String, T> configMapData, String target, T defaultValue) {
        if (configMapData == null) return defaultValue;
        T ret = configMapData.get(target);
        if (ret == null) return defaultValue;
        else return ret;
    }

    /**
     * The key is lowercased only for the suffix tests, and the entry keeps its original key, so
     * "Sql.Enable=TRUE" is stored as Boolean true under "Sql.Enable". The tests run in order, so
     * "x.action.enable" becomes a Boolean, not an action. Boolean.parseBoolean gives false for
     * anything other than "true" in any case.
     */
    public static Callback<Map.Entry<Object, Object>, Object> defaultCheckerPropertiesHandler = new Callback<Map.Entry<Object, Object>, Object>() {

        public Object call(Map.Entry<Object, Object> param) {
            String key = ((String) param.getKey()).toLowerCase();
            String value = (String) param.getValue();
            // Entries whose raw value starts with "&" are left out of config entirely, before any
            // conversion, so "a.size=&x" is skipped too.
            if (value.startsWith("&")) {
                return CONTINUE;
            }
            if (key.endsWith(".enable") || key.endsWith(".allow")) {
                param.setValue(Boolean.parseBoolean(value));
            } else if (key.contains(".action.") || key.endsWith(".action")) {
                param.setValue(PolicyAction.parseAction(value));
            } else if (key.endsWith(".size") || key.endsWith(".length")) {
                // A non-numeric value throws NumberFormatException, which loadProperties does not
                // catch.
                param.setValue(Integer.parseInt(value));
            }
            return param;
        }
    };

    /**
     * The identity handler stores every entry unconverted, as the strings read from the file.
     */
    public static void loadProperties(ClassLoader classloader, String filename) {
        loadProperties(classloader, filename, new Callback<Map.Entry<Object, Object>, Object>() {

            public Object call(Map.Entry<Object, Object> param) {
                return param;
            }
        });
    }

    @SuppressWarnings("unchecked")
    public static void loadProperties(ClassLoader classloader, String filename, Callback<Map.Entry<Object, Object>, Object> entry_handler) {
        // The lock is held for the whole file, so getConfig cannot run until the load ends.
        // Entries already put stay in the map if a later entry throws.
        synchronized (config) {
            InputStream inputStream = openFile(classloader, filename);

            try {
                // A missing properties file leaves config unchanged, unlike the line loaders,
                // which store an empty collection.
                if (inputStream == null)
                    return;
                Properties properties = new Properties();
                properties.load(inputStream);
                for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                    if (entry.getKey() instanceof String) {
                        Object ret = entry_handler.call(entry);
                        if (CONTINUE.equals(ret)) continue;
                        if (BREAK.equals(ret)) break;
                        // A handler that returns anything other than a sentinel or a Map.Entry
                        // with a String key causes a ClassCastException, which is rethrown below
                        // with a message.
                        Map.Entry<Object, Object> result = (Map.Entry<Object, Object>) ret;
                        config.put((String) result.getKey(), result.getValue());
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (ClassCastException ex) {
                throw new RuntimeException("Wrong handler return type", ex);
            } finally {
                // Errors on close are swallowed, so they never replace the outcome of the load.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ie) {
                }
            }
        }
    }

    /**
     * Lets handlers for loadCustomLinedMapConfig return a key and value pair in the shape that
     * loader casts to.
     */
    public static <K, V> Map.Entry<K, V> newEntry(K key, V value) {
        return new AbstractMap.SimpleEntry<K, V>(key, value);
    }

    /**
     * Lines are read as UTF-8 and each non-sentinel result is appended in file order. The list is
     * stored under key only after reading ends, so an IOException stores nothing for this key.
     */
    public static void loadCustomLinedListConfig(ClassLoader classloader, String key, String filename, Callback<String, Object> line_handler) {
        synchronized (config) {
            InputStream inputStream = openFile(classloader, filename);
            InputStreamReader streamReader = null;
            BufferedReader reader = null;
            try {
                List<Object> lines = new LinkedList<Object>();
                if (inputStream == null) {
                    config.put(key, lines);
                    return;
                }
                String line = null;
                streamReader = new InputStreamReader(inputStream, "utf-8");
                reader = new BufferedReader(streamReader);
                while ((line = reader.readLine()) != null) {
                    Object ret = line_handler.call(line);
                    if (CONTINUE.equals(ret)) continue;
                    if (BREAK.equals(ret)) break;
                    lines.add(ret);
                }
                config.put(key, lines);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ie) {
                }
            }
        }
    }

    /**
     * keyType and valueType only fix the generic types and are not used at run time. When two
     * lines give the same key, the later line wins.
     */
    public static <K, V> void loadCustomLinedMapConfig(ClassLoader classloader, String key, String filename, K keyType, V valueType, Callback<String, Object> line_handler) {
        synchronized (config) {
            InputStream inputStream = openFile(classloader, filename);
            InputStreamReader streamReader = null;
            BufferedReader reader = null;
            try {
                Map<K, V> lines = new HashMap<K, V>();
                if (inputStream == null) {
                    config.put(key, lines);
                    return;
                }
                String line = null;
                streamReader = new InputStreamReader(inputStream, "utf-8");
                reader = new BufferedReader(streamReader);
                while ((line = reader.readLine()) != null) {
                    Object ret = line_handler.call(line);
                    if (CONTINUE.equals(ret)) continue;
                    if (BREAK.equals(ret)) break;
                    @SuppressWarnings("unchecked")
                    Map.Entry<K, V> entry = (Map.Entry<K, V>) ret;
                    lines.put(entry.getKey(), entry.getValue());
                }
                config.put(key, lines);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (ClassCastException ex) {
                throw new RuntimeException("Wrong handler return type", ex);
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException ie) {
                }
            }
        }
    }

    /**
     * By default, trailing line breaks are removed and blank lines are skipped.
     */
    public static void loadStringListConfig(ClassLoader classloader, String key, String filename) {
        loadStringListConfig(classloader, key, filename, true, true);
    }

    public static void loadStringListConfig(ClassLoader classloader, final String key, String filename, final boolean removeNewLineChar, final boolean skipEmptyLine) {
        loadCustomLinedListConfig(classloader, key, filename, new Callback<String, Object>() {
            public Object call(String param) {
                // last ends at the index of the last character that is not a line break, or -1 if
                // there is none, so "ab\r" becomes "ab" and "\r\n" becomes "".
                int last = -1;
                if (removeNewLineChar) {
                    // 去掉行尾的换行符
                    for (last = param.length() - 1; last >= 0; --last) {
                        char c = param.charAt(last);
                        if (!(c == '\n' || c == '\r'))
                            break;
                    }
                    param = param.substring(0, last + 1);
                }
                // A line counts as blank after trimming, so a line of only spaces is skipped.
                if (skipEmptyLine && param.trim().isEmpty()) {
                    return CONTINUE;
                }
                // Only a "#" in the first column marks a comment; "  #x" is kept.
                if (param.startsWith("#")) {
                    return CONTINUE;
                }
                return param;
            }
        });
    }


    /**
     * The type argument only drives inference. The cast is unchecked, so a wrong type shows up as
     * a ClassCastException where the caller uses the result.
     */
    public static <T> T getConfig(String key, T type) {
        Object obj = getConfig(key);
        return (T) obj;
    }

    /**
     * Returns null for a key that no load has stored.
     */
    public static Object getConfig(String key) {
        synchronized (config) {
            return config.get(key);
        }
    }
}
