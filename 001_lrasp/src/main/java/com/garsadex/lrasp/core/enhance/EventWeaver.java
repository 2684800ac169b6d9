/*
 * Rewrites one class during transformation. visitMethod checks each method and constructor against
 * the watches that matched the class and records the matches per watch. For each method with a
 * match, it registers a behavior ID with EventListenerHandler and wraps the method in
 * SpyMethodWeaver. The generated code keeps the Spy.Ret from the entry call in a local, so the
 * return and throws calls receive that same object. SandboxWeaver reads isWoven and
 * getWovenBehaviors after the class has been visited to decide whether to keep the rewritten
 * bytes.
 */
package com.garsadex.lrasp.core.enhance;

import com.garsadex.lrasp.core.util.matcher.structure.Access;
import com.garsadex.lrasp.core.util.matcher.structure.AccessFactory;

import java.com.garsadex.lrasp.spy.Spy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;

/**
 * 织入一个类中被观察的方法和构造方法：进入时（构造方法在调用父类构造方法之后）调用 Spy.spyMethodOnBefore，
 * 参数数组中被改写的值写回参数；正常返回前调用 Spy.spyMethodOnReturn；抛出异常时调用 Spy.spyMethodOnThrows。
 * Spy 返回的结果要求立即返回或立即抛出时照办。不增加字段和方法，已加载的类可以重新织入。
 */
class EventWeaver extends ClassVisitor {

    private static final Type SPY_TYPE = Type.getType(Spy.class);
    private static final Type RET_TYPE = Type.getType(Spy.Ret.class);
    private static final Type OBJECT_TYPE = Type.getType(Object.class);
    private static final Type OBJECT_ARRAY_TYPE = Type.getType(Object[].class);
    private static final Type THROWABLE_TYPE = Type.getType(Throwable.class);
    /**
     * These descriptors must match Spy's static methods exactly; a mismatch surfaces as a linkage
     * error when woven code first runs.
     */
    private static final Method SPY_ON_BEFORE = Method.getMethod(
            "java.com.garsadex.lrasp.spy.Spy$Ret spyMethodOnBefore(int,Object,Object[])");
    private static final Method SPY_ON_RETURN = Method.getMethod(
            "java.com.garsadex.lrasp.spy.Spy$Ret spyMethodOnReturn(Object,java.com.garsadex.lrasp.spy.Spy$Ret)");
    private static final Method SPY_ON_THROWS = Method.getMethod(
            "java.com.garsadex.lrasp.spy.Spy$Ret spyMethodOnThrows(Throwable,java.com.garsadex.lrasp.spy.Spy$Ret)");

    private final ClassLoader loader;
    private final String javaClassName;
    private final int classAccess;
    private final List<Watch> watches;
    /**
     * Per watch, each matched method as name plus descriptor, for example "run()V".
     */
    private final Map<Watch, List<String>> wovenBehaviors = new HashMap<Watch, List<String>>();

    EventWeaver(ClassVisitor cv, ClassLoader loader, String javaClassName, int classAccess, List<Watch> watches) {
        super(Opcodes.ASM9, cv);
        this.loader = loader;
        this.javaClassName = javaClassName;
        this.classAccess = classAccess;
        this.watches = watches;
    }

    /**
     * True when at least one method matched at least one watch.
     */
    boolean isWoven() {
        return !wovenBehaviors.isEmpty();
    }

    /**
     * 为该观察织入的方法（方法名+描述符）
     */
    List<String> getWovenBehaviors(Watch watch) {
        // Null when the watch matched no method in this class.
        return wovenBehaviors.get(watch);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Delegating first means unwoven methods are copied through unchanged.
        final MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        final Access methodAccess = AccessFactory.createAccessByAsm(access);
        // Abstract and native methods have no body to weave, and the static initializer is
        // excluded.
        if (methodAccess.isAbstract() || methodAccess.isNative() || "<clinit>".equals(name)) {
            return mv;
        }

        // Converted to Java names for matching, for example int or java.lang.String[].
        final Type[] argumentTypes = Type.getArgumentTypes(desc);
        final String[] parameterTypeJavaClassNames = new String[argumentTypes.length];
        for (int index = 0; index < argumentTypes.length; index++) {
            parameterTypeJavaClassNames[index] = argumentTypes[index].getClassName();
        }

        final List<Integer> watchIds = new ArrayList<Integer>();
        for (Watch watch : watches) {
            // A method may match several watches; all of them share one behaviorId and one set of
            // callbacks.
            if (watch.isMatchBehavior(loader, classAccess, javaClassName, access, name, parameterTypeJavaClassNames)) {
                watchIds.add(watch.getId());
                List<String> behaviors = wovenBehaviors.get(watch);
                if (null == behaviors) {
                    behaviors = new ArrayList<String>();
                    wovenBehaviors.put(watch, behaviors);
                }
                behaviors.add(name + desc);
            }
        }
        if (watchIds.isEmpty()) {
            return mv;
        }

        final int[] watchIdArray = new int[watchIds.size()];
        for (int index = 0; index < watchIdArray.length; index++) {
            watchIdArray[index] = watchIds.get(index);
        }
        final int behaviorId = EventListenerHandler.getSingleton()
                .registerBehavior(loader, javaClassName, name, desc, watchIdArray);
        return new SpyMethodWeaver(mv, access, name, desc, behaviorId);
    }

    private static class SpyMethodWeaver extends AdviceAdapter {

        private final int behaviorId;
        private final boolean isStatic;
        private final Type[] argumentTypes;
        private final Type returnType;
        private final Label beginLabel = new Label();
        /**
         * Stays -1 until onMethodEnter stores the Spy.Ret local; the exit and handler code check
         * it so they never load an unset local.
         */
        private int retLocal = -1;

        SpyMethodWeaver(MethodVisitor mv, int access, String name, String desc, int behaviorId) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.behaviorId = behaviorId;
            this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
            this.argumentTypes = Type.getArgumentTypes(desc);
            this.returnType = Type.getReturnType(desc);
        }

        @Override
        protected void onMethodEnter() {
            // Builds an Object[] of the arguments, boxing primitives through valueOf.
            push(argumentTypes.length);
            newArray(OBJECT_TYPE);
            for (int index = 0; index < argumentTypes.length; index++) {
                dup();
                push(index);
                loadArg(index);
                valueOf(argumentTypes[index]);
                arrayStore(OBJECT_TYPE);
            }
            // Kept in a local so the possibly modified elements can be read back after the call.
            final int argumentsLocal = newLocal(OBJECT_ARRAY_TYPE);
            storeLocal(argumentsLocal);

            push(behaviorId);
            if (isStatic) {
                // Static methods pass null as the target.
                push((Type) null);
            } else {
                loadThis();
            }
            loadLocal(argumentsLocal);
            invokeStatic(SPY_TYPE, SPY_ON_BEFORE);
            retLocal = newLocal(RET_TYPE);
            storeLocal(retLocal);

            // 写回监听器改写的参数
            for (int index = 0; index < argumentTypes.length; index++) {
                loadLocal(argumentsLocal);
                push(index);
                arrayLoad(OBJECT_TYPE);
                // Listeners must leave values of the parameter's type; a mismatched object makes
                // the checkcast here throw ClassCastException.
                unbox(argumentTypes[index]);
                storeArg(index);
            }

            loadLocal(retLocal);
            processRet();
            // Marked after the entry code, so the catch-all handler covers only the original body
            // and the return hooks.
            mark(beginLabel);
        }

        @Override
        protected void onMethodExit(int opcode) {
            // Exits through athrow are left to the catch-all handler installed in visitMaxs.
            if (opcode == ATHROW || retLocal < 0) {
                return;
            }
            if (returnType.equals(Type.VOID_TYPE)) {
                push((Type) null);
            } else {
                // long and double occupy two stack slots, so dup2 copies them; the original value
                // stays below for the method's own return instruction.
                if (returnType.getSize() == 2) {
                    dup2();
                } else {
                    dup();
                }
                valueOf(returnType);
            }
            loadLocal(retLocal);
            invokeStatic(SPY_TYPE, SPY_ON_RETURN);
            processRet();
        }

        @Override
        public void visitMaxs(int maxStack, int maxLocals) {
            if (retLocal >= 0) {
                final Label handlerLabel = new Label();
                // Registered in visitMaxs so the handler code is appended after the original body.
                visitTryCatchBlock(beginLabel, handlerLabel, handlerLabel, THROWABLE_TYPE.getInternalName());
                mark(handlerLabel);
                // Keeps the exception on the stack so it can be rethrown after the Spy call.
                dup();
                loadLocal(retLocal);
                invokeStatic(SPY_TYPE, SPY_ON_THROWS);
                processRet();
                // Reached only when processRet lets execution continue, so the original exception
                // is rethrown.
                throwException();
            }
            super.visitMaxs(maxStack, maxLocals);
        }

        /**
         * 栈顶为 Spy.Ret：要求立即返回时返回 respond，要求立即抛出时抛出 respond，否则弹出后继续
         */
        private void processRet() {
            final Label noneLabel = new Label();
            final Label throwsLabel = new Label();
            dup();
            getField(RET_TYPE, "state", Type.INT_TYPE);
            // A zero state jumps to noneLabel and execution continues normally.
            ifZCmp(EQ, noneLabel);
            dup();
            getField(RET_TYPE, "state", Type.INT_TYPE);
            push(Spy.Ret.RETURN_IMMEDIATELY);
            ifICmp(NE, throwsLabel);
            getField(RET_TYPE, "respond", OBJECT_TYPE);
            // respond is unboxed to the method's return type; a void method discards it.
            if (returnType.equals(Type.VOID_TYPE)) {
                pop();
            } else {
                unbox(returnType);
            }
            returnValue();
            mark(throwsLabel);
            getField(RET_TYPE, "respond", OBJECT_TYPE);
            // The cast lets the verifier accept the athrow of a value read as Object.
            checkCast(THROWABLE_TYPE);
            throwException();
            mark(noneLabel);
            // Pops the Ret so the stack is as it was before the Spy call.
            pop();
        }
    }

}
