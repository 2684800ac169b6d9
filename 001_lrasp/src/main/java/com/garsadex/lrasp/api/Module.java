package com.garsadex.lrasp.api;

/**
 * 模块标记接口
 *
 */
public interface Module {}
