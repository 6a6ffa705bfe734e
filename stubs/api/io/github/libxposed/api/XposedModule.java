// Stand-in for the libxposed API and for LSPosed's hooking of it: hook(m).intercept(h) records h for m,
// and call(...) runs a call of a hooked method through its hookers, the last proceed() running the original.
package io.github.libxposed.api;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    public static final Map<Method, List<Hooker>> HOOKS = new ConcurrentHashMap<>();

    @Override
    public HookBuilder hook(Method origin) {
        return hooker -> HOOKS.computeIfAbsent(origin, m -> new CopyOnWriteArrayList<>()).add(hooker);
    }

    @Override
    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static Object call(Method method, Object[] args, Function<Object[], Object> original) throws Throwable {
        return chain(HOOKS.getOrDefault(method, List.of()), 0, args, original).proceed();
    }

    private static Chain chain(List<Hooker> hookers, int i, Object[] args, Function<Object[], Object> original) {
        return new Chain() {
            @Override
            public Object[] getArgs() {
                return args;
            }

            @Override
            public Object proceed() throws Throwable {
                return i == hookers.size() ? original.apply(args)
                        : hookers.get(i).intercept(chain(hookers, i + 1, args, original));
            }
        };
    }
}
