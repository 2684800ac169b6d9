package com.garsadex.lrasp.api.resource;

import com.garsadex.lrasp.api.ModuleException;

/**
 * 模块开关
 * 
 * @note 用于控制模块的开启和关闭
 * 
 */
public interface ModuleController {

    /**
     * 关闭模块
     * 
     * @throws ModuleException 当模块无法关闭时，抛出该异常
     */
    void frozen() throws ModuleException;

    /**
     * 开启模块
     * 
     * @throws ModuleException 当模块无法开启时，抛出该异常
     */
    void active() throws ModuleException;

}
