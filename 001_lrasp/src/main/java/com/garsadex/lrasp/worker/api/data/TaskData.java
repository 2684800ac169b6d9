/*
 * A plain mutable bean with no checks. Every field starts null, so a result with no status set
 * reports null rather than SUCCESS or FAIL.
 */
package com.garsadex.lrasp.worker.api.data;

/**
 * 命令执行结果, 作为TASK消息的data回复给控制端: status为SUCCESS/FAIL, info为说明(失败原因), data为命令返回的数据.
 */
public class TaskData {

    public enum STATUS {
        SUCCESS,
        FAIL
    }

    private STATUS status;
    private String info;
    private Object data;

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
