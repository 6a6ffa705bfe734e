// Stand-in for the libxposed API (served by no registry here): only the members CamHook calls.
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface SystemServerStartingParam {
    }

    default void onSystemServerStarting(SystemServerStartingParam param) {
    }
}
