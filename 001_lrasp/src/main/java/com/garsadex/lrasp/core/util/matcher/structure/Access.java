/*
 * A read-only view of access flags, with one boolean query per modifier kind.
 */
package com.garsadex.lrasp.core.util.matcher.structure;

/**
 * 访问标志
 */
public interface Access {

    boolean isPublic();

    boolean isPrivate();

    boolean isProtected();

    boolean isStatic();

    boolean isFinal();

    boolean isInterface();

    boolean isNative();

    boolean isAbstract();

    boolean isEnum();

    boolean isAnnotation();

}
