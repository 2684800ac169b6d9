package com.garsadex.lrasp.core.util;

/**
 * 位运算工具
 */
public class BitUtils {

    /**
     * @return target 是否含有 mask 的全部位
     */
    public static boolean isIn(int target, int mask) {
        return (target & mask) == mask;
    }

}
