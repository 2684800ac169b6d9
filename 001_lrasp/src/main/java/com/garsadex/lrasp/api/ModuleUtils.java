package com.garsadex.lrasp.api;

import java.util.Map;

/**
 * 模块工具集
 *
 */
public class ModuleUtils {
    /**
     * 获取MAP中的值，若值不存在则返回默认值
     * @param map 要查找的MAP
     * @param key 查找的标识
     * @param defaultValue 缺省值
     * @param <Q> 返回值的类型
     * @return 返回的对应的值
     */
    public static <Q> Q getValueWithDefault(Map<String, ?> map, String key, Q defaultValue) {
        // A missing key, a present key with a null value and a value of another type than
        // defaultValue's all yield defaultValue.
        if ( map.containsKey(key) ) {
            try {
                // Cast to defaultValue's class, so a value of another type lands in the catch.
                Q o = (Q) (null == defaultValue ? map.get(key) : defaultValue.getClass().cast(map.get(key)));
                if ( null == o ) {
                    return defaultValue;
                }
                return o;
            }
            catch (ClassCastException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static String getUniqueIdFromModule(Module module) {
        // getAnnotation returns null when the class lacks Information, so this throws
        // NullPointerException.
        Information info = module.getClass().getAnnotation(Information.class);
        return info.id();
    }
}
