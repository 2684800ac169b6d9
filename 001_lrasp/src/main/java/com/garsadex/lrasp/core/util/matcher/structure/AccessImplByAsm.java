/*
 * Wraps one ASM access-flag int and answers modifier questions about it; each query hands the
 * stored flags and one ASM ACC_ constant to BitUtils.isIn.
 */
package com.garsadex.lrasp.core.util.matcher.structure;

import com.garsadex.lrasp.core.util.BitUtils;

import org.objectweb.asm.Opcodes;

class AccessImplByAsm implements Access {

    /**
     * Raw flags as passed in; final, so every answer stays the same for this instance.
     */
    private final int access;

    /**
     * No check on the value, so any int is accepted; for example ACC_PUBLIC | ACC_STATIC makes
     * isPublic and isStatic true and the other modifier queries false.
     */
    AccessImplByAsm(int acc) {
        this.access = acc;
    }

    private int getAccess() {
        return access;
    }

    @Override
    public boolean isPublic() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_PUBLIC);
    }

    @Override
    public boolean isPrivate() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_PRIVATE);
    }

    @Override
    public boolean isProtected() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_PROTECTED);
    }

    @Override
    public boolean isStatic() {
        // Interfaces are treated as implicitly static.
        return isInterface() || BitUtils.isIn(getAccess(), Opcodes.ACC_STATIC);
    }

    @Override
    public boolean isFinal() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_FINAL);
    }

    @Override
    public boolean isInterface() {
        // Setting the interface flag also makes isStatic report true.
        return BitUtils.isIn(getAccess(), Opcodes.ACC_INTERFACE);
    }

    @Override
    public boolean isNative() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_NATIVE);
    }

    @Override
    public boolean isAbstract() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_ABSTRACT);
    }

    @Override
    public boolean isEnum() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_ENUM);
    }

    /**
     * In class files annotation types also carry ACC_INTERFACE, so such flags also make
     * isInterface and isStatic report true.
     */
    @Override
    public boolean isAnnotation() {
        return BitUtils.isIn(getAccess(), Opcodes.ACC_ANNOTATION);
    }
}
