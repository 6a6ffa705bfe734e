// Stand-in for the libxposed API (served by no registry here): only the members CamHook calls.
package io.github.libxposed.api;

import java.lang.reflect.Method;

public interface XposedInterface {

    interface Chain {
        Object[] getArgs();

        Object proceed() throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookBuilder {
        void intercept(Hooker hooker);
    }

    HookBuilder hook(Method origin);

    void log(int priority, String tag, String msg);
}
