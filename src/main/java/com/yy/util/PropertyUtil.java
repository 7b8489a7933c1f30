/*
 * Loads and saves java.util.Properties files with an explicit charset, UTF-8 by default, and
 * builds lookups, key lists, maps and single-key edits on top of them. Every reading path goes
 * through read(File, String), which logs any failure and returns null instead of throwing, so each
 * caller checks for null before use. Writes go through save(Properties, File, String). write and
 * remove read the whole file, change one entry in memory, then rewrite the file, so comments and
 * entry order in the original file are not kept.
 */
package com.yy.util;

import com.yy.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * Property配置文件内容读取
 */
public class PropertyUtil {

    /**
     * 获取文件内容
     */
    public static Properties read(String file) {
        return read(new File(file));
    }

    /**
     * 获取文件内容
     */
    public static Properties read(File file) {

        // The one-argument forms all resolve to UTF-8; pass a charset explicitly for files saved
        // in another encoding such as GBK.
        return read(file, StringUtil.UTF8);

    }

    /**
     * 获取文件内容
     */
    public static Properties read(String file, String charset) {
        return read(new File(file), charset);
    }

    /**
     * 获取文件内容
     *
     * @param file
     * @param charset
     */
    public static Properties read(File file, String charset) {
        Properties props = new Properties();
        InputStreamReader in = null;
        try {
            in = new InputStreamReader(new FileInputStream(file), charset);
            props.load(in);
        } catch (Exception e) {
            Logger.printStackTrace(e);
            // Any failure, such as a missing file or an unknown charset name, is logged and turns
            // the result into null rather than an empty Properties, so an unreadable file and an
            // empty file give different results.
            props = null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.printStackTrace(e);
                }
            }
        }
        return props;
    }

    /**
     * 获取指定配置文件指定属性的属性值
     *
     * @param file
     * @param key
     * @return
     */
    public static String readValue(String file, String key) {
        String value = null;
        Properties props = read(file);
        if (props != null) {
            // Null both when the file can't be read and when the key is absent; the two cases are
            // not told apart.
            value = props.getProperty(key);
        }

        return value;
    }

    /**
     * 获取所有keys
     *
     * @param file
     * @return
     */
    public static Enumeration<?> getKeys(String file) {
        Properties props = read(file);
        if (props != null) {
            return props.keys();
        }
        // Null, not an empty enumeration, when the file can't be read.
        return null;
    }

    /**
     * 配置文件读取成Map类型
     *
     * @param file
     * @return
     */
    public static MapValue readAsMap(String file) {
        return readAsMap(new File(file));
    }

    /**
     * 配置文件读取成Map类型
     *
     * @param file
     * @return
     */
    public static MapValue readAsMap(File file) {
        Properties prop = read(file);
        MapValue map = null;
        if (prop != null) {
            map = new MapValue();
            // stringPropertyNames covers only entries whose key and value are both Strings, which
            // includes every entry that load produced.
            Iterator<String> names = prop.stringPropertyNames().iterator();
            while (names.hasNext()) {
                String name = names.next();
                map.put(name, StringUtil.unNull(prop.getProperty(name)));
            }
        }
        return map;
    }

    /**
     * 配置文件读取成ObjectMap类型
     *
     * @param file
     * @return
     */
    public static MapValue readAsObjectMap(File file) {

        Properties prop = read(file);
        MapValue map = null;
        if (prop != null) {
            map = new MapValue();
            Iterator<String> names = prop.stringPropertyNames().iterator();
            while (names.hasNext()) {
                String name = names.next();
                // Same as readAsMap(File) except that values are stored without the unNull step.
                map.put(name, prop.getProperty(name));
            }
        }
        return map;
    }

    /**
     * 将Properties对象保存到配置文件中
     *
     * @param props
     * @param file
     */
    public static void save(Properties props, String file) {
        save(props, new File(file));
    }

    /**
     * 将Properties对象保存到配置文件中
     *
     * @param props
     * @param file
     */
    public static void save(Properties props, File file) {
        save(props, file, StringUtil.UTF8);
    }

    /**
     * 将Properties对象保存到配置文件中
     *
     * @param props
     * @param file
     * @param charset
     */
    public static void save(Properties props, String file, String charset) {
        save(props, new File(file), charset);
    }

    /**
     * 将Properties对象保存到配置文件中
     *
     * @param props
     * @param file
     * @param charset
     */
    public static void save(Properties props, File file, String charset) {
        OutputStreamWriter out = null;
        if (props != null) {
            try {
                out = new OutputStreamWriter(new FileOutputStream(file), charset);
                // store writes the header as a comment line holding the current time, then each
                // entry escaped for the properties format.
                props.store(out, "Last Update:" + new Date().toString());
            } catch (Exception e) {
                // Failures, including an unknown charset or an unwritable path, are only logged;
                // the caller gets no signal that nothing was saved.
                Logger.printStackTrace(e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        Logger.printStackTrace(e);
                    }
                }
            }
        }
    }

    /**
     * 写入文件配置文件(多参数)
     *
     * @param file  配置文件.
     * @param key   参数名.
     * @param value 参数值.
     */
    public static void write(String file, String key, String value) {
        // A missing file starts from an empty set, so the first write creates it. An existing file
        // that fails to read gives null and the write is skipped, so that file is not replaced by
        // one holding a single entry.
        Properties props = new File(file).exists() ? read(file) : new Properties();
        if (props != null) {
            props.setProperty(key, value);
            save(props, file);
        }
    }

    /**
     * 去掉某个值
     *
     * @param file
     * @param key
     */
    public static void remove(String file, String key) {

        // Unlike write, a missing file makes read return null, so nothing is created; removing an
        // absent key still rewrites the file.
        Properties props = read(file);
        if (props != null) {
            props.remove(key);
            save(props, file);
        }
    }

    /**
     * 检查key是否可用
     *
     * @param file
     * @param key
     * @return
     */
    public static boolean checkKeyAvailability(String file, String key) {
        // Returns true when no existing key equals key ignoring case, and also when the file can't
        // be read. Example: with keys Name and age, checking NAME gives false and checking city
        // gives true.
        boolean flag = true;
        Enumeration<?> keys = PropertyUtil.getKeys(file);
        while (keys != null && keys.hasMoreElements()) {
            String k = (String) keys.nextElement();
            if (k.equalsIgnoreCase(key)) {
                flag = false;
            }
        }

        return flag;
    }
}
