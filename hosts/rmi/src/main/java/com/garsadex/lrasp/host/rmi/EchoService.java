package com.garsadex.lrasp.host.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * 注册为 "echo" 的远程对象.
 */
public interface EchoService extends Remote {

    /**
     * 回显参数.
     */
    String echo(String arg) throws RemoteException;

    /**
     * 以参数启动 echo 进程并返回它的输出.
     */
    String run(String arg) throws RemoteException;
}
