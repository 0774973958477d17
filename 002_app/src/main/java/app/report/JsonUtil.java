/*
 * Converts a JSON object string into a NamedValue bean with json-lib's JSONObject.toBean.
 */
package app.report;

import net.sf.json.JSONObject;

import app.xml.message.NamedValue;

public class JsonUtil {

    public static NamedValue fromJson(String jsonStr) {
        JSONObject json = JSONObject.fromObject(jsonStr);
        return (NamedValue) JSONObject.toBean(json, NamedValue.class);
    }
}
