/*
 * Static entry points that woven code calls at method entry, normal return and throw. Each one
 * reads the handler set by init into a local once, so a concurrent clean cannot null it mid-call.
 * A missing handler, a null result or any Throwable from the handler is turned into the shared
 * NOTHING result. The return and throw calls skip the handler when the entry call produced
 * NOTHING, so a handler sees return or throw only for calls it answered on entry.
 */
package java.com.garsadex.lrasp.spy;

/**
 * 间谍类，由代理追加到 BootstrapClassLoader 的搜索路径。
 * 被织入的方法在进入、返回和抛出异常时调用这里的静态方法，再由内核注册的处理器分发事件。
 * 没有注册处理器或处理器出错时，这里不向宿主方法抛出任何异常。
 */
public class Spy {

    /**
     * 处理结果：state 为 NONE 时宿主方法照常执行；RETURN_IMMEDIATELY 时以 respond 立即返回；
     * THROWS_IMMEDIATELY 时立即抛出 respond。进入时得到的对象在返回或抛出时原样交回处理器。
     */
    public static class Ret {
        public static final int NONE = 0;
        public static final int RETURN_IMMEDIATELY = 1;
        public static final int THROWS_IMMEDIATELY = 2;

        public int state = NONE;
        public Object respond;
    }

    /**
     * 内核实现的事件处理器，返回 null 表示不干预
     */
    public interface SpyHandler {

        Ret handleOnBefore(int behaviorId, Object target, Object[] argumentArray) throws Throwable;

        Ret handleOnReturn(Ret ret, Object returnObj) throws Throwable;

        Ret handleOnThrows(Ret ret, Throwable throwable) throws Throwable;

    }

    /**
     * Compared by identity in the return and throw entry points. Every call without intervention
     * gets this same object back, so callers must not change its fields.
     */
    private static final Ret NOTHING = new Ret();

    /**
     * Volatile, so a handler set by init on one thread is seen by woven code running on other
     * threads.
     */
    private static volatile SpyHandler spyHandler;

    public static void init(SpyHandler handler) {
        spyHandler = handler;
    }

    public static void clean() {
        spyHandler = null;
    }

    public static Ret spyMethodOnBefore(int behaviorId, Object target, Object[] argumentArray) {
        final SpyHandler handler = spyHandler;
        if (null == handler) {
            return NOTHING;
        }
        try {
            final Ret ret = handler.handleOnBefore(behaviorId, target, argumentArray);
            return null == ret ? NOTHING : ret;
        } catch (Throwable cause) {
            return NOTHING;
        }
    }

    public static Ret spyMethodOnReturn(Object returnObj, Ret ret) {
        final SpyHandler handler = spyHandler;
        // ret is the object the entry call returned for the same invocation; NOTHING there means
        // the handler took no part at entry.
        if (null == handler || ret == NOTHING) {
            return NOTHING;
        }
        try {
            final Ret result = handler.handleOnReturn(ret, returnObj);
            return null == result ? NOTHING : result;
        } catch (Throwable cause) {
            return NOTHING;
        }
    }

    public static Ret spyMethodOnThrows(Throwable throwable, Ret ret) {
        final SpyHandler handler = spyHandler;
        if (null == handler || ret == NOTHING) {
            return NOTHING;
        }
        try {
            final Ret result = handler.handleOnThrows(ret, throwable);
            return null == result ? NOTHING : result;
        } catch (Throwable cause) {
            return NOTHING;
        }
    }

}
