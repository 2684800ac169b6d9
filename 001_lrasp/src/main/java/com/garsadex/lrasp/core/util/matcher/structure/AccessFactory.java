package com.garsadex.lrasp.core.util.matcher.structure;

/**
 * 创建访问标志
 */
public class AccessFactory {

    /**
     * @param access ASM 给出的访问标志
     */
    public static Access createAccessByAsm(int access) {
        return new AccessImplByAsm(access);
    }

}
