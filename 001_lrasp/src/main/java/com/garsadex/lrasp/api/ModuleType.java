/*
 * Four module categories declared as plain constants with no fields.
 */
package com.garsadex.lrasp.api;

/**
 * 模块类型
 *
 */
public enum ModuleType {
    UNKNOWN,
    SYSTEM,
    REQUIRED,
    OPTIONAL,
}
