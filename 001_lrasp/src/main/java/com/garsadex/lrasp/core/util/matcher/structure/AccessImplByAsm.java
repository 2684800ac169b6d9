/*
 * Wraps one int access word and answers each modifier query by asking BitUtils.isIn whether one
 * fixed flag value is in that word. All queries read the same stored word and never change it, so
 * an instance can be asked in any order and any number of times.
 */
package com.garsadex.lrasp.core.util.matcher.structure;

import com.garsadex.lrasp.core.util.BitUtils;

class AccessImplByAsm implements Access {

    /**
     * Set once in the constructor; the value is kept as given, with no check.
     */
    private final int access;

    AccessImplByAsm(int acc) {
        this.access = acc;
    }

    private int getAccess() {
        return access;
    }

    @Override
    public boolean isPublic() {
        return BitUtils.isIn(getAccess(), 1);
    }

    @Override
    public boolean isPrivate() {
        return BitUtils.isIn(getAccess(), 2);
    }

    @Override
    public boolean isProtected() {
        return BitUtils.isIn(getAccess(), 4);
    }

    /**
     * A word holding the 512 flag reports static even without the 8 flag, because isInterface is
     * tested first.
     */
    @Override
    public boolean isStatic() {
        // Interfaces are treated as implicitly static.
        return isInterface() || BitUtils.isIn(getAccess(), 8);
    }

    @Override
    public boolean isFinal() {
        return BitUtils.isIn(getAccess(), 16);
    }

    @Override
    public boolean isInterface() {
        return BitUtils.isIn(getAccess(), 512);
    }

    @Override
    public boolean isNative() {
        return BitUtils.isIn(getAccess(), 256);
    }

    @Override
    public boolean isAbstract() {
        return BitUtils.isIn(getAccess(), 1024);
    }

    @Override
    public boolean isEnum() {
        return BitUtils.isIn(getAccess(), 16384);
    }

    @Override
    public boolean isAnnotation() {
        return BitUtils.isIn(getAccess(), 8192);
    }
}
