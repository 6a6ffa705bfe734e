// Stand-in for the module's hosts under Robolectric: LSPosed, which loads the module named in
// META-INF/xposed/java_init.list, and system_server, whose "package" service answers getPackageInfo and
// whose ComputerEngine queries answer from Robolectric's package manager. Not the real LSPosed or Android.
package lsposed;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

public final class Host {

    private Host() {
    }

    /** Installs a package of the given uid whose activities take the given intent action (or none). */
    public static void install(Context ctx, String pkg, int uid, String action, String... activities) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.uid = uid;
        ShadowPackageManager spm = shadowOf(ctx.getPackageManager());
        spm.installPackage(pi);
        for (String name : activities) {
            ActivityInfo ai = new ActivityInfo();
            ai.packageName = pkg;
            ai.name = name;
            ai.applicationInfo = pi.applicationInfo;
            ai.exported = true;
            spm.addOrUpdateActivity(ai);
            if (action == null) continue;
            IntentFilter f = new IntentFilter(action);
            f.addCategory(Intent.CATEGORY_DEFAULT);
            spm.addIntentFilterForActivity(new ComponentName(pkg, name), f);
        }
    }

    /** As system_server: publishes the "package" service, answering getPackageInfo from ctx's package manager. */
    public static void startPackageService(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Object service = Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[] {IPackageManager.class}, (proxy, m, a) -> {
                    if (!m.getName().equals("getPackageInfo")) return null;
                    try {
                        return pm.getPackageInfo((String) a[0], ((Number) a[1]).intValue());
                    } catch (PackageManager.NameNotFoundException e) {
                        return null;
                    }
                });
        ShadowServiceManager.addBinderService("package", IPackageManager.class, (IPackageManager) service);
    }

    /** As LSPosed: creates the module named in java_init.list, starts it, and waits for its set-up thread. */
    public static XposedModule loadModule() throws Exception {
        XposedModule.HOOKS.clear();
        String name;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                Host.class.getResourceAsStream("/META-INF/xposed/java_init.list")))) {
            name = r.readLine().trim();
        }
        XposedModule module = (XposedModule) Class.forName(name).getDeclaredConstructor().newInstance();
        module.onSystemServerStarting(new XposedModuleInterface.SystemServerStartingParam() { });
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().endsWith("-init")) t.join(10000);
        }
        return module;
    }

    /** As system_server: a caller of the given uid queries ComputerEngine's hooked queryIntentActivitiesInternal. */
    public static List<?> query(Context ctx, Intent intent, int uid) throws Throwable {
        Method hooked = null;
        for (Method m : XposedModule.HOOKS.keySet()) {
            if (m.getName().equals("queryIntentActivitiesInternal")) hooked = m;
        }
        if (hooked == null) throw new IllegalStateException("not hooked");
        Class<?>[] types = hooked.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 1; i < types.length; i++) {
            args[i] = types[i] == boolean.class ? (Object) false : types[i] == long.class ? (Object) 0L
                    : types[i] == int.class ? (Object) 0 : null;
        }
        args[0] = intent;
        ShadowBinder.setCallingUid(uid);
        try {
            return (List<?>) XposedModule.call(hooked, args,
                    a -> ctx.getPackageManager().queryIntentActivities((Intent) a[0], 0));
        } finally {
            ShadowBinder.setCallingUid(android.os.Process.myUid());
        }
    }
}
