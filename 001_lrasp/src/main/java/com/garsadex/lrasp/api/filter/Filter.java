package com.garsadex.lrasp.api.filter;

/**
 * 类和方法过滤器，access 为 JVM 类文件中的访问标志
 */
public interface Filter {

    /**
     * @param access        类的访问标志
     * @param javaClassName 类名，如 java.lang.Thread
     * @return 是否匹配
     */
    boolean doClassFilter(int access, String javaClassName);

    /**
     * @param access                          方法的访问标志
     * @param javaMethodName                  方法名，构造方法为 &lt;init&gt;
     * @param parameterTypeJavaClassNameArray 参数类型名，如 int、char[]、java.lang.String
     * @return 是否匹配
     */
    boolean doMethodFilter(int access, String javaMethodName, String[] parameterTypeJavaClassNameArray);

}
