/*
 * Renders a Velocity template string against a MapValue and returns the trimmed output. Before
 * rendering, it adds the util helpers and the Velocity generic tools under fixed names. When the
 * data carries $sqlTransferred set to true, string values on a clone are passed through
 * Database.transferred before rendering.
 */
package com.yy.util;

import com.yy.database.Database;

import java.io.StringWriter;
import java.util.Iterator;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.EscapeTool;
import org.apache.velocity.tools.generic.MathTool;
import org.apache.velocity.tools.generic.NumberTool;
import org.apache.velocity.tools.generic.ValueParser;

/**
 * 模板类
 *
 */
public class TemplateUtil {

    public static String velocity(String template, MapValue data) {
        if (StringUtil.isEmpty(template)) {
            return "";
        }
        if (data == null) {
            data = new MapValue();
        }
        // These names replace any caller entries that use the same keys.
        data.put("util", TemplateDataUtil.class);
        data.put("Escape", new EscapeTool());
        data.put("Date", new DateTool());
        data.put("Math", new MathTool());
        data.put("Number", new NumberTool());
        data.put("Value", new ValueParser());

        /*
         * sql特殊字符转换(单引号)
         */
        try {
            // If the flag is missing or not a Boolean, the unboxing or the cast throws, and the
            // empty catch skips this whole step, leaving data as it was.
            if ((Boolean) data.get("$sqlTransferred")) {
                MapValue newData = MapUtil.clone(data);
                newData.remove("$sqlTransferred");
                Iterator<String> keys = newData.keySet().iterator();
                String key;
                Object value;
                while (keys.hasNext()) {
                    key = keys.next();
                    value = newData.get(key);
                    if (value != null && newData.get(key) instanceof String) {
                        newData.put(key, Database.transferred((String) value));
                    }
                }
                data = newData;
            }
        } catch (Exception ex) {}

        StringWriter out = new StringWriter();
        // The "sql" argument is only the log tag Velocity uses when reporting errors for this
        // template.
        Velocity.evaluate(new VelocityContext(data), out, "sql", template);
        String result = out.toString().trim();
        return result;
    }
}
