/*
 * An install-failure exception that carries an ErrorCode alongside its message.
 */
package com.garsadex.lrasp.agent.loader;

/**
 * 安装失败的异常, 错误码的序号即写入 logs/error.log 的错误码
 */
public class AgentException extends Exception {

    /**
     * Codes come from declaration order, so inserting or reordering constants changes the numbers
     * written to the log.
     */
    public enum ErrorCode {
        // 0
        UNKNOWN,
        // 1: JVM版本在不支持的版本列表中
        VERSION_CHECK,
        // 2: 未指定命名空间
        NO_NAMESPACE,
        // 3: 缺少core或worker的jar文件
        MISSING_FILE,
        // 4: 参数或配置文件不正确
        ARGUMENT_INCORRECT
    }

    private final ErrorCode errorCode;

    public AgentException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
