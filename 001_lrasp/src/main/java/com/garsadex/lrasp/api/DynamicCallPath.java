/*
 * Records, per request, which source types a payload has passed through, and renders them as text.
 * Each add overload reduces its arguments to a type and a method key and ends in the
 * Map-String-String form. Each remove overload reduces them to a type and ends in the Map-String
 * form. The chain is a LinkedHashMap stored in the request cache under attackChain, mapping each
 * type to a CallNode. Removes lower a count without deleting the entry, and both readers list only
 * positive entries in first-insertion order. Every exception is swallowed.
 */
package com.garsadex.lrasp.api;

import com.garsadex.lrasp.api.listener.ext.Advice;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 攻击者payload调用路径（上下文工具类）
 *
 */
public class DynamicCallPath {
    /**
     * Key of the chain map in the request cache. If a value of another type sits under this key,
     * the casts below throw; the exception is caught, so adds and removes do nothing and readers
     * return an empty string.
     */
    public static final String AttackChain = "attackChain";

    /**
     * Labels for callers to pass as fromSourceType or as values of sourceTypeMap. Whichever is
     * used becomes a chain key and is printed as is by getExtendMessageFromCache.
     */
    public static final String FromDeserialize = "deserialization";

    public static final String FromExpr = "expression injection";

    public static final String FromJndi = "jndi injection";

    public static final String FromFileUpload = "file upload";

    public static final String FromXXE = "xxe";

    public static final String FromReflect = "reflect";

    public static final String FromOtherInject = "other Inject";

    /**
     * 向context中增加cache缓存
     *
     * @param tlRequestContextCache 线程变量
     * @param sourceTypeMap         方法-漏洞类型映射表
     * @param advice                切面相关的上下文信息
     */
    public static void addCallToCache(ThreadLocal<HashMap<String, Object>> tlRequestContextCache, Map<String, String> sourceTypeMap, Advice advice) {
        try {
            // The key is the class name and method name without parameter types, so overloads of
            // one method share a key. A method missing from sourceTypeMap yields a null type.
            String method = advice.getBehavior().getDeclaringClass().getName() + "#" + advice.getBehavior().getName();
            // If this ThreadLocal holds null, the Map form below returns without recording
            // anything.
            HashMap<String, Object> requestContextCache = tlRequestContextCache.get();
            addCallToCache(requestContextCache, sourceTypeMap.get(method), method);
        } catch (Exception ignore) {
        }
    }

    /**
     * 向context中增加cache缓存
     *
     * @param tlRequestContextCache 线程变量
     * @param fromSourceType        漏洞类型
     * @param advice                切面相关的上下文信息
     */
    public static void addCallToCache(ThreadLocal<HashMap<String, Object>> tlRequestContextCache, String fromSourceType, Advice advice) {
        try {
            String method = advice.getBehavior().getDeclaringClass().getName() + "#" + advice.getBehavior().getName();
            HashMap<String, Object> requestContextCache = tlRequestContextCache.get();
            addCallToCache(requestContextCache, fromSourceType, method);
        } catch (Exception ignore) {
        }
    }

    /**
     * 向context中增加cache缓存
     *
     * @param requestContextCache 请求上下文缓存
     * @param fromSourceType      漏洞类型
     * @param advice              切面相关的上下文信息
     */
    public static void addCallToCache(Map<String, Object> requestContextCache, String fromSourceType, Advice advice) {
        try {
            String method =  advice.getBehavior().getDeclaringClass().getName() + "#" + advice.getBehavior().getName();
            addCallToCache(requestContextCache, fromSourceType, method);
        } catch (Exception ignore) {
        }
    }

    /**
     * 向context中增加cache缓存
     *
     * @param requestContextCache 请求上下文缓存
     * @param sourceTypeMap       漏洞类型映射表
     * @param method              操作的方法签名
     */
    public static void addCallToCache(Map<String, Object> requestContextCache, Map<String, String> sourceTypeMap, String method) {
        try {
            addCallToCache(requestContextCache, sourceTypeMap.get(method), method);
        } catch (Exception e) {
        }
    }

    /**
     * 向context中增加cache缓存
     *
     * @param requestContextCache 请求上下文缓存
     * @param fromSourceType      漏洞类型
     * @param method              操作的方法签名
     */
    public static void addCallToCache(Map<String, Object> requestContextCache, String fromSourceType, String method) {
        try {
            if (requestContextCache == null) {
                return;
            }
            LinkedHashMap<String, CallNode> attackChain = (LinkedHashMap<String, CallNode>) requestContextCache.get(AttackChain);
            // The chain is created on the first add, even when method is null. LinkedHashMap keeps
            // types in the order first added, which is the order both readers print.
            if (attackChain == null) {
                attackChain = new LinkedHashMap<String, CallNode>();
                requestContextCache.put(AttackChain, attackChain);
            }
            if (method != null) {
                // Entries are keyed by type, not by method. The node keeps the first method seen
                // for a type; later adds of that type, from any method, only raise its count. Null
                // is a valid key and gathers all unmapped methods into one node. Example: adding
                // (reflect, A#x) then (reflect, B#y) leaves one node, reflect→A#x, with count 2.
                CallNode callNode = attackChain.get(fromSourceType);
                if (callNode != null) {
                    callNode.increase();
                } else {
                    attackChain.put(fromSourceType, new CallNode(method));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * 删除context中的cache缓存
     *
     * @param tlRequestContextCache 线程变量
     * @param sourceTypeMap         漏洞类型映射表
     * @param advice                切面相关的上下文信息
     */
    public static void removeCallFromCache(ThreadLocal<HashMap<String, Object>> tlRequestContextCache, Map<String, String> sourceTypeMap, Advice advice) {
        try {
            String method = advice.getBehavior().getDeclaringClass().getName() + "#" + advice.getBehavior().getName();
            removeCallFromCache(tlRequestContextCache.get(), sourceTypeMap.get(method));
        } catch (Exception ignore) {
        }
    }

    /**
     * 删除context中的cache缓存
     *
     * @param tlRequestContextCache 线程变量
     * @param fromSourceType        漏洞类型
     */
    public static void removeCallFromCache(ThreadLocal<HashMap<String, Object>> tlRequestContextCache, String fromSourceType) {
        try {
            removeCallFromCache(tlRequestContextCache.get(), fromSourceType);
        } catch (Exception ignore) {
        }
    }

    /**
     * 删除context中的cache缓存
     *
     * @param requestContextCache 请求上下文缓存
     * @param sourceTypeMap       漏洞类型映射表
     * @param advice              切面相关的上下文信息
     */
    public static void removeCallFromCache(Map<String, Object> requestContextCache, Map<String, String> sourceTypeMap, Advice advice) {
        try {
            String method = advice.getBehavior().getDeclaringClass().getName() + "#" + advice.getBehavior().getName();
            removeCallFromCache(requestContextCache, sourceTypeMap.get(method));
        } catch (Exception ignore) {
        }
    }

    /**
     * 删除context中的cache缓存
     *
     * @param requestContextCache 请求上下文缓存
     * @param fromSourceType      漏洞类型
     */
    public static void removeCallFromCache(Map<String, Object> requestContextCache, String fromSourceType) {
        try {
            if (requestContextCache == null) {
                return;
            }
            LinkedHashMap<String, CallNode> attackChain = (LinkedHashMap<String, CallNode>) requestContextCache.get(AttackChain);
            if (attackChain != null) {
                // The entry is never deleted: its count falls to zero and the readers skip it. A
                // type removed and then added again keeps its original position and its first
                // method.
                CallNode callNode = attackChain.get(fromSourceType);
                if (callNode != null) {
                    callNode.decrease();
                }
            }
        } catch (Exception ignore) {
        }
    }

    public static void clearAllAttackChainFromCache(ThreadLocal<HashMap<String, Object>> tlRequestContextCache) {

        try {
            HashMap<String, Object> cache = tlRequestContextCache.get();
            // Drops the whole chain, so the next add starts a new map. A null cache throws
            // NullPointerException here, which is caught.
            cache.remove(AttackChain);
        } catch (Exception ignore) {
        }

    }

    public static void clearAllAttackChainFromCache(Map<String, Object> requestContextCache) {
        try {
            requestContextCache.remove(AttackChain);
        } catch (Exception ignore) {
        }
    }

    public static String getExtendMessageFromCache(ThreadLocal<HashMap<String, Object>> tlRequestContextCache) {
        try {
            HashMap<String, Object> requestContextCache = tlRequestContextCache.get();
            return getExtendMessageFromCache(requestContextCache);
        } catch (Exception e) {
            return "";
        }
    }

    public static String getExtendMessageFromCache(Map<String, Object> requestContextCache) {
        try {
            if (requestContextCache == null) {
                return "";
            }
            LinkedHashMap<String, CallNode> callChain = (LinkedHashMap<String, CallNode>) requestContextCache.get(AttackChain);
            if (callChain == null || callChain.isEmpty()) {
                return "";
            }

            StringBuilder stringBuilder = new StringBuilder();

            boolean flag = false;
            // Only types with a positive count are joined, each followed by " and ". The flag
            // records whether any was written.
            for (String callItem : callChain.keySet()) {
                if (callChain.get(callItem).hasNode()) {
                    stringBuilder.append(callItem).append(" and ");
                    flag = true;
                }
            }
            if (!flag) {
                return "";
            }
            // Trims the final five-character " and ". Example: live types jndi injection and
            // reflect build "jndi injection and reflect and ", which trims to "jndi injection and
            // reflect".
            return stringBuilder.delete(stringBuilder.length() - 5, stringBuilder.length()).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 从context中获取攻击链数据并组装成可读性较好的数据
     *
     * @param requestContextCache 请求上下文缓存
     * @param sinkMethod          触发攻击的方法
     * @return 攻击链数据
     */
    public static String getAttackChainDataFromCache(Map<String, Object> requestContextCache, String sinkMethod) {
        try {
            // There is no null check here: a null cache throws NullPointerException, and the catch
            // returns an empty string.
            LinkedHashMap<String, CallNode> callChain = (LinkedHashMap<String, CallNode>) requestContextCache.get(AttackChain);
            if (callChain == null || callChain.isEmpty()) {
                return "";
            }
            StringBuilder stringBuilder = new StringBuilder();

            boolean flag = false;
            for (CallNode callNode : callChain.values()) {
                if (callNode.hasNode()) {
                    flag = true;
                    stringBuilder.append(callNode.getMethod()).append(" -> ");
                }
            }
            if (!flag) {
                return "";
            }
            // With a sink, the trailing arrow leads into it, giving "a.B#c -> d.E#f -> sink".
            // Without one, the final four-character " -> " is cut, giving "a.B#c -> d.E#f".
            if (sinkMethod != null) {
                stringBuilder.append(sinkMethod);
            } else {
                stringBuilder.delete(stringBuilder.length() - 4, stringBuilder.length());
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
