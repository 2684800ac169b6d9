/*
 * Holds one method name and a use count that starts at 1. The count rises with increase and falls
 * with decrease, never below zero, and counts as present while it is positive.
 */
package com.garsadex.lrasp.api;

/**
 * 请求处理中的方法调用节点
 * 记录每个方法调用的次数
 *
 */
public class CallNode {
    /**
     * 调用的方法
     */
    String method;


    /**
     * 该方法被调用的次数
     */
    int num;

    //CHECKSTYLE:OFF
    CallNode(String method) {
        this.method = method;
        this.num = 1;
    }

    public int getNum() {
        return num;
    }

    public void increase() {
        ++num;
    }

    public void decrease() {
        // Any count at or below zero is set to zero instead of being lowered further.
        if (num > 0) {
            --num;
        } else {
            num = 0;
        }
    }

    public boolean hasNode() {
        if (num > 0) {
            return true;
        } else {
            return false;
        }
    }

    public String getMethod() {
        return method;
    }
    //CHECKSTYLE:ON
}
