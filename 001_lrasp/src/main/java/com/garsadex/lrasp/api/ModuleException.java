/*
 * Checked exception for failed module operations that carries the failing module's id and an
 * ErrorCode. Both constructors build the same message, and the second also chains a cause. Callers
 * should branch on getErrorCode rather than parse the message.
 */
package com.garsadex.lrasp.api;

/**
 * 模块操作异常, 带出错模块的ID和错误码
 */
public class ModuleException extends Exception {

    private final String uniqueId;
    private final ErrorCode errorCode;

    public ModuleException(final String uniqueId, final ErrorCode errorCode) {
        // Example: id "http" with MODULE_LOAD_ERROR gives "module[id=http] error:
        // MODULE_LOAD_ERROR", because the enum prints its name.
        super(String.format("module[id=%s] error: %s", uniqueId, errorCode));
        this.uniqueId = uniqueId;
        this.errorCode = errorCode;
    }

    public ModuleException(final String uniqueId, final ErrorCode errorCode, final Throwable cause) {
        super(String.format("module[id=%s] error: %s", uniqueId, errorCode), cause);
        this.uniqueId = uniqueId;
        this.errorCode = errorCode;
    }

    /**
     * @return 出错的模块ID
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * @return 错误码
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * 错误码
     */
    public enum ErrorCode {

        /**
         * 模块不存在
         */
        MODULE_NOT_EXISTED,

        /**
         * 模块加载失败
         */
        MODULE_LOAD_ERROR,

        /**
         * 模块激活失败
         */
        MODULE_ACTIVE_ERROR,

        /**
         * 模块冻结失败
         */
        MODULE_FROZEN_ERROR
    }
}
