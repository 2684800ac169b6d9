package com.garsadex.lrasp.api.resource;

import com.garsadex.lrasp.api.Module;
import com.garsadex.lrasp.api.ModuleException;
import com.garsadex.lrasp.api.ModuleType;

import java.io.File;
import java.util.Collection;

/**
 * 模块管理
 */
public interface ModuleManager {

    /**
     * @param uniqueId 模块ID
     * @return 已加载的模块, 不存在时返回null
     */
    Module get(String uniqueId);

    /**
     * @return 所有已加载的模块
     */
    Collection<Module> list();

    /**
     * @param uniqueId 模块ID
     * @return 模块是否已加载
     */
    boolean isLoaded(String uniqueId);

    /**
     * @param uniqueId 模块ID
     * @return 模块是否处于激活状态
     * @throws ModuleException 模块不存在
     */
    boolean isActivated(String uniqueId) throws ModuleException;

    /**
     * 激活模块
     *
     * @param uniqueId 模块ID
     * @throws ModuleException 模块不存在或激活失败
     */
    void active(String uniqueId) throws ModuleException;

    /**
     * 冻结模块, 冻结后模块的事件监听不再生效
     *
     * @param uniqueId 模块ID
     * @throws ModuleException 模块不存在或冻结失败
     */
    void frozen(String uniqueId) throws ModuleException;

    /**
     * 卸载模块, 删除模块的全部事件监听
     *
     * @param uniqueId 模块ID
     * @throws ModuleException 模块不存在
     */
    void unload(String uniqueId) throws ModuleException;

    /**
     * 从磁盘刷新用户模块
     *
     * @param isForce TRUE:重新加载全部用户模块; FALSE:只重新加载有变化的用户模块jar
     * @throws ModuleException 刷新失败
     */
    void flush(boolean isForce) throws ModuleException;

    /**
     * 卸载全部用户模块(含可选模块), 并从磁盘重新加载用户模块
     *
     * @throws ModuleException 重置失败
     */
    void reset() throws ModuleException;

    /**
     * 从可选模块目录加载模块
     *
     * @param moduleNames 可选模块目录下的模块jar文件名(可省略.jar)
     * @param password    加载口令, 须与配置项optional_module.password一致
     * @return 加载的模块个数
     */
    int loadOptionalModules(String[] moduleNames, String password);

    /**
     * @param uniqueId 模块ID
     * @return 模块监听的类个数
     * @throws ModuleException 模块不存在
     */
    int cCnt(String uniqueId) throws ModuleException;

    /**
     * @param uniqueId 模块ID
     * @return 模块监听的方法个数
     * @throws ModuleException 模块不存在
     */
    int mCnt(String uniqueId) throws ModuleException;

    /**
     * @param uniqueId 模块ID
     * @return 模块所在的jar文件
     * @throws ModuleException 模块不存在
     */
    File getJarFile(String uniqueId) throws ModuleException;

    /**
     * @param uniqueId 模块ID
     * @return 模块类型
     * @throws ModuleException 模块不存在
     */
    ModuleType getModuleType(String uniqueId) throws ModuleException;
}
