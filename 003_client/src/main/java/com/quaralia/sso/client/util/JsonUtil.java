/*
 * Static wrappers around fastjson for converting between JSON text and Java objects, lists and
 * nested maps. Serializing keeps null-valued fields and entries and writes null strings as "". It
 * formats java.util.Date, java.sql.Date and Timestamp with a pattern that defaults to "yyyy-MM-dd
 * HH:mm:ss". The parse methods accept a date format but ignore it. jsonToMap(Object) works by
 * serializing the object with objectToJson and parsing the text back into maps.
 */
package com.quaralia.sso.client.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JSON数据转换 静态工具类，可反复使用
 */
@SuppressWarnings("deprecation")
public class JsonUtil
{
    /**
     * json转对象
     * @param jsonString
     * @param pojoClass
     * @return
     */
    public static <T> T jsonToObject(String jsonString, Class<T> pojoClass) {
        return jsonToObject(jsonString, pojoClass, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * json转对象（dateFormat未使用）
     * @param jsonString
     * @param pojoClass
     * @param dateFormat
     * @return
     */
    public static <T> T jsonToObject(String jsonString, Class<T> pojoClass, String dateFormat) {
        return JSON.parseObject(jsonString, pojoClass);
    }

    /**
     * json转list
     * @param jsonString
     * @param pojoClass
     * @return
     */
    public static <T> List<T> jsonToList(String jsonString, Class<T> pojoClass) {
        return jsonToList(jsonString, pojoClass, "yyyy-MM-dd HH:mm:ss");
    }
    
    /**
     * json转list（dateFormat未使用）
     * @param jsonString
     * @param pojoClass
     * @param dateFormat
     * @return
     */
    public static <T> List<T> jsonToList(String jsonString, Class<T> pojoClass, String dateFormat) {
        return  JSON.parseArray(jsonString, pojoClass);
    }

    /**
     * 对象转json
     * @param javaObj
     * @return
     */
    public static String objectToJson(Object javaObj) {
        
        return objectToJson(javaObj, "yyyy-MM-dd HH:mm:ss");
    }
    
    /**
     * 对象转json，指定日期格式化
     * @param javaObj
     * @param dateFormat
     * @return
     */
    public static String objectToJson(Object javaObj, String dateFormat) {
        
        SerializeConfig configMapping = configMapping(dateFormat);
       // WriteMapNullValue keeps null-valued fields and entries in the output, and
       // WriteNullStringAsEmpty writes a null String as "", e.g. a null name becomes "name":"".
       return JSON.toJSONString(javaObj, configMapping, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNullStringAsEmpty);
        
    }

    /**
     * list转json
     * @param list
     * @return
     */
    public static <T> String listToJson(List<T> list) {
        return listToJson(list, "yyyy-MM-dd HH:mm:ss");
    }
    
    /**
     * 对象转json，指定日期格式化
     * @param javaObj
     * @param dateFormat
     * @return
     */
    public static String listToJson(Object javaObj, String dateFormat) {
        // Accepts any Object and does exactly what objectToJson(Object, String) does.
        SerializeConfig configMapping = configMapping(dateFormat);
        return JSON.toJSONString(javaObj, configMapping, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteNullStringAsEmpty);
    }

    /**
     * json转map
     * @param jsonString
     * @return
     */
    public static Map<String, Object> jsonToMap(String jsonString) {
        // A null or blank string gives null, not an empty map.
        if(StringUtil.isBlank(jsonString)) return null;
        JSONObject json = JSON.parseObject(jsonString);
        return jsonToMap(json);
    }

    public static Map<String,String> jsonToMapString(String jsonString){
    	// Unlike jsonToMap, blank input gives an empty map here.
    	if(StringUtil.isBlank(jsonString)) return new HashMap<String,String>();
    	Map<String,String> result= new HashMap<String,String>();
    	Map<String, Object> maps = jsonToMap(jsonString);
    	if(!maps.isEmpty()) {
    		for(Map.Entry<String, Object> item:maps.entrySet()) {
    			// String.valueOf turns every value into text: {"a":1,"b":null} becomes a mapped to
    			// "1" and b mapped to "null", and a nested object becomes its map's toString form.
    			result.put(item.getKey(), String.valueOf(item.getValue()));
    		}
    	}
    	return result;
    }
    /**
     * 对象转map
     * @param obj
     * @return
     */
    public static Map<String, Object> jsonToMap(Object obj) {
        // A String argument binds to jsonToMap(String) instead, so this overload handles other
        // objects; because objectToJson is used, a null String field reappears in the map as ""
        // rather than being absent.
        return jsonToMap(objectToJson(obj));
    }

    @SuppressWarnings("rawtypes")
    private static Map<String, Object> jsonToMap(JSONObject json) {

        // Nested JSONObjects are converted recursively into HashMaps; JSONArray values, and any
        // objects inside them, are stored as fastjson returned them.
        Map<String, Object> columnValMap = new HashMap<>();
        Set<String> jsonKeys = json.keySet();
        for (String key : jsonKeys) {
            Object jsonValObj = json.get(key);
            if (jsonValObj instanceof JSONObject)
                columnValMap.put(key, jsonToMap((JSONObject) jsonValObj));
            else
                columnValMap.put(key, jsonValObj);
        }
        return columnValMap;
    }
    
    private static SerializeConfig configMapping(String format) {
        // A new SerializeConfig is made per call, so the date serializers registered below apply
        // only to this serialization; a blank format leaves fastjson's own date handling in place.
        SerializeConfig mapping = new SerializeConfig();
        if (StringUtil.isNotBlank(format)) {
            mapping.put(Date.class, new SimpleDateFormatSerializer(format));
            mapping.put(java.sql.Date.class, new SimpleDateFormatSerializer(format));
            mapping.put(Timestamp.class, new SimpleDateFormatSerializer(format));
        }
        return mapping;
    }
}
