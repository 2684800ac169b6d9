/*
 * Holds one shared Jackson ObjectMapper in a static field and turns Jackson trees into plain Java
 * maps, lists, strings, numbers, booleans and byte arrays. init must run before getObjectMapper
 * returns a usable mapper; after clean the field is null again. jsonNodeToTargetObject switches on
 * the node type and calls back into jsonNodeToMap and jsonNodeToList, so nested objects and arrays
 * become nested HashMaps and ArrayLists.
 */
package com.garsadex.lrasp.worker.api.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Json 工具类
 *
 */
public class JsonUtils {
    // Jackson 的 ObjectMapper，原则上所有类复用同一实例，可以使用 JsonUtils 调用响应的方法
    private static ObjectMapper objectMapper;

    /**
     * Each call replaces the field with a new mapper; references obtained earlier keep pointing at
     * the old instance.
     */
    public static void init() {
        // 新建全局 jackson 处理类，用于json序列化、反序列化
        objectMapper = new ObjectMapper();
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public static void clean() {
        // Until init runs again, getObjectMapper returns null and getValueWithDefault falls back
        // to its default.
        objectMapper = null;
    }

    /**
     * 取得JsonNode指定name下的值。有默认值
     *
     * @param param        JsonNode类型的数据
     * @param name         指定字段名
     * @param clazz        返回类型 Class
     * @param defaultValue 默认值
     * @return 返回指定类型值, 取不到返回默认值
     */
    @Deprecated
    public static <Q> Q getValueWithDefault(JsonNode param, String name, Class<Q> clazz, Q defaultValue) {
        try {

            JsonNode node;
            // A null or empty name converts the whole param node instead of one of its fields.
            if (null == name || name.equals("")) {
                node = param;
            } else {
                // Jackson's get returns null for an absent field, which leads to the default
                // below.
                node = param.get(name);
            }
            if (null == node) {
                return defaultValue;
            }
            return getObjectMapper().convertValue(node, clazz);
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    /**
     * 将JsonNode中节点中的值转换为HashMap，Key为节点名，value为节点下内容。格式类似于：
     * Map: {
     * "nodeName":{
     * .....(节点下的所有内容)
     * }
     * }
     */
    public static Map jsonNodeToMap(JsonNode node) {

        final Map targetMap = new HashMap();

        // Input that is not an object gives an empty map, not null.
        if (node.isObject()) {
            final Iterator<Map.Entry<String, JsonNode>> nodeFieldIter = node.fields();
            while (nodeFieldIter.hasNext()) {
                final Map.Entry<String, JsonNode> nodeField = nodeFieldIter.next();
                final String name = nodeField.getKey();
                final JsonNode field = nodeField.getValue();
                // A JSON null field value is stored as a null map value, because the dispatcher
                // returns null for that type.
                targetMap.put(name, jsonNodeToTargetObject(field));
            }
        }

        return targetMap;
    }

    /**
     * 将JsonNode的ListNode中内容，转换为List
     */
    public static List jsonNodeToList(JsonNode node) {

        final List targetList = new ArrayList();

        // Input that is not an array gives an empty list.
        if (node.isArray()) {
            final Iterator<JsonNode> nodeIter = node.elements();
            while (nodeIter.hasNext()) {
                final JsonNode field = nodeIter.next();
                targetList.add(jsonNodeToTargetObject(field));
            }
        }

        return targetList;
    }

    /**
     * 将JsonNode的TextNode中内容，转换为String
     */
    public static String jsonNodeToString(JsonNode node) {

        String targetString = "";

        if (node.isTextual()) {
            targetString = node.textValue();
        }

        return targetString;
    }

    /**
     * 将JsonNode的NumericNode中内容，转换为Number.
     * 转换失败目前返回-1.
     */
    public static Number jsonNodeToNumber(JsonNode node) {

        // Non-numeric nodes give -1, so a caller cannot tell a real -1 from a type mismatch.
        Number targetNumber = -1;

        if (node.isNumber()) {
            targetNumber = node.numberValue();
        }

        return targetNumber;
    }

    /**
     * 将JsonNode的BooleanNode中内容，转换为Boolean.
     * 非 true 即为 false，并返回 false
     */
    public static Boolean jsonNodeToBoolean(JsonNode node) {

        boolean targetBoolean = false;

        // Only real boolean nodes are read, so the text "true" yields false.
        if (node.isBoolean()) {
            targetBoolean = node.asBoolean();
        }

        return targetBoolean;
    }

    /**
     * 将JsonNode的BinaryNode中内容，转换为BinaryData.
     * 转换失败目前返回空数组.
     */
    private static byte[] jsonNodeToBinary(JsonNode node) {

        try {
            // An IOException from reading the bytes is turned into an empty array.
            return node.binaryValue();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * json节点value依次取转换为java对象
     */
    public static Object jsonNodeToTargetObject(JsonNode node) {

        Object targetObject = null;

        // For example, {"a":[1,"x"]} becomes a map whose key "a" holds a list of Integer 1 and
        // String "x".
        switch (node.getNodeType()) {
            case OBJECT:
                targetObject = jsonNodeToMap(node);
                break;
            case ARRAY:
                targetObject = jsonNodeToList(node);
                break;
            case STRING:
                targetObject = jsonNodeToString(node);
                break;
            case NUMBER:
                targetObject = jsonNodeToNumber(node);
                break;
            case BOOLEAN:
                targetObject = jsonNodeToBoolean(node);
                break;
            case BINARY:
                targetObject = jsonNodeToBinary(node);
                break;
            // NULL, MISSING and POJO nodes land here and give null.
            default:
                break;
        }

        return targetObject;
    }

}
