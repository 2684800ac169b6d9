package com.garsadex.lrasp.api.util;

/**
 * 字符串工具集
 */
public class GaStringUtils {

    private GaStringUtils() {
    }

    /**
     * 通配符匹配: '*' 匹配任意长度(含空)的字符, '?' 匹配任意一个字符, 其余字符按大小写敏感比较;
     * 必须整串匹配, 例如 matching("/app/login.do", "/app/*.do") 为 true.
     *
     * @param string   待匹配的字符串
     * @param wildcard 通配符表达式
     * @return 匹配返回true; 任一参数为null返回false
     */
    public static boolean matching(final String string, final String wildcard) {
        if (null == string || null == wildcard) {
            return false;
        }
        int s = 0;
        int w = 0;
        // 最近一个'*'在表达式中的位置, 以及当时对应到字符串的位置, 失配时从这里回退重试
        int starW = -1;
        int starS = 0;
        while (s < string.length()) {
            if (w < wildcard.length()
                    && (wildcard.charAt(w) == '?' || wildcard.charAt(w) == string.charAt(s))) {
                s++;
                w++;
            } else if (w < wildcard.length() && wildcard.charAt(w) == '*') {
                starW = w++;
                starS = s;
            } else if (starW != -1) {
                // 让上一个'*'多吞一个字符
                w = starW + 1;
                s = ++starS;
            } else {
                return false;
            }
        }
        // 字符串用完后, 表达式只能剩下'*'
        while (w < wildcard.length() && wildcard.charAt(w) == '*') {
            w++;
        }
        return w == wildcard.length();
    }
}
