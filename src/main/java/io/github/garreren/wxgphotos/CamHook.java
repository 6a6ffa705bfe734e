/*
 * Redirects camera-capture intent resolution inside system_server so that capture requests from a
 * fixed set of callers open a picker activity instead of a camera. At system_server start a daemon
 * thread keeps calling install until it succeeds. install reads package data through the package
 * service, caches the synthetic ResolveInfo targets and uids in the volatile fields, then hooks
 * the ComputerEngine resolve and query methods. Each hooked call runs normally first, and its
 * result is then passed to rewrite, which may swap it for the cached target. The flag file is
 * checked on every call, so switching modes needs no restart.
 */
package io.github.garreren.wxgphotos;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Process;
import android.provider.MediaStore;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CamHook extends XposedModule {

    private static final String TAG = "wxgphotos";
    private static final String WECHAT = "com.tencent.mm";
    private static final String PKG = "io.github.garreren.wxgphotos";
    private static final String ACT = PKG + ".PickerActivity";
    private static final String GP_PKG = "com.google.android.apps.photos";
    private static final String GP_ACT_SUFFIX = "ExternalPickerActivity";
    private static final String CAPTURE = MediaStore.ACTION_IMAGE_CAPTURE;
    // 开关文件：存在=直接指向 Google 相册选择器，不存在=指向本模块的选择器页面
    private static final String FLAG_FILE = "/data/adb/memex/cam_direct";

    /**
     * Stays -1 until install finds the package, so until then no caller is matched on this uid.
     */
    private volatile int wechatUid = -1;
    private volatile int myUid = -1;
    private volatile boolean ready = false;
    private volatile ResolveInfo mine;
    private volatile ResolveInfo photos;
    /**
     * Only caps how many redirect lines are logged (20), not how many redirects happen.
     */
    private int hits = 0;

    @Override
    public void onSystemServerStarting(XposedModuleInterface.SystemServerStartingParam param) {
        log(Log.INFO, TAG, "system_server starting, init hooks");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The package service may not be up yet, so this tries up to 300 times with 200 ms
                // sleeps, about 60 s in all.
                for (int i = 0; i < 300; i++) {
                    if (ready) break;
                    try {
                        if (install()) {
                            ready = true;
                            log(Log.INFO, TAG, "hooks installed after " + (i * 200) + "ms");
                            return;
                        }
                    } catch (Throwable e) {
                        // Logs only attempts 0, 20, 40 and so on, so a slow boot does not flood
                        // the log.
                        if (i % 20 == 0) log(Log.ERROR, TAG, "install retry " + i + " failed: " + e);
                    }
                    try { Thread.sleep(200); } catch (InterruptedException ignored) {}
                }
                log(Log.ERROR, TAG, "gave up, ready=" + ready);
            }
        }, "wxgphotos-init");
        t.setDaemon(true);
        t.start();
    }

    private boolean install() throws Throwable {
        // A null service means it is not registered yet, and false makes the init loop try again.
        Object pm = packageManager();
        if (pm == null) return false;

        PackageInfo me = pkgInfo(pm, PKG, PackageManager.GET_ACTIVITIES);
        if (me == null || me.activities == null) return false;
        ActivityInfo selfAi = null;
        for (ActivityInfo a : me.activities) {
            // There is no break, so if several activities end in "PickerActivity" the last one
            // listed wins.
            if (a.name != null && a.name.endsWith("PickerActivity")) selfAi = a;
        }
        if (selfAi == null) return false;
        if (me.applicationInfo != null) myUid = me.applicationInfo.uid;

        // A missing package is not fatal; wechatUid then stays -1.
        PackageInfo wx = pkgInfo(pm, WECHAT, 0L);
        if (wx != null && wx.applicationInfo != null) wechatUid = wx.applicationInfo.uid;

        PackageInfo gp = pkgInfo(pm, GP_PKG, PackageManager.GET_ACTIVITIES);
        if (gp != null && gp.activities != null) {
            for (ActivityInfo a : gp.activities) {
                // Takes the first matching activity; photos stays null if the package is absent,
                // and direct mode then falls back to mine.
                if (a.name != null && a.name.endsWith(GP_ACT_SUFFIX)) { photos = resolveInfoOf(a); break; }
            }
        }
        mine = resolveInfoOf(selfAi);
        log(Log.INFO, TAG, "self=" + selfAi.name + " myUid=" + myUid
                + " wechatUid=" + wechatUid + " photos=" + (photos == null ? "null" : photos.activityInfo.name));

        Class<?> engine = computerEngine();

        Set<String> targets = new HashSet<>();
        // Gathers the distinct method names first, then hooks every overload of each name whose
        // first parameter is an Intent.
        for (Method m : engine.getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 0 || p[0] != Intent.class) continue;
            String n = m.getName();
            if (n.startsWith("resolveIntent") || n.startsWith("queryIntentActivities")) targets.add(n);
        }
        log(Log.INFO, TAG, "candidates=" + targets);
        // No candidates usually means the class has a different shape, so false makes the caller
        // retry.
        if (targets.isEmpty()) return false;

        for (final String mname : targets) {
            for (Method m : engine.getDeclaredMethods()) {
                if (!m.getName().equals(mname)) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 0 || p[0] != Intent.class) continue;
                try {
                    hook(m).intercept(new XposedInterface.Hooker() {
                        @Override
                        public Object intercept(XposedInterface.Chain chain) throws Throwable {
                            // The original resolution always runs first, so a failure in rewrite
                            // falls back to the real result instead of breaking intent resolution.
                            Object r = chain.proceed();
                            try {
                                return rewrite(chain, r);
                            } catch (Throwable e) {
                                log(Log.ERROR, TAG, "rewrite err " + e);
                                return r;
                            }
                        }
                    });
                } catch (Throwable e) {
                    log(Log.ERROR, TAG, "hook " + mname + " failed " + e);
                }
            }
        }
        // Returns true even if some hooks failed, since those failures are only logged; the init
        // loop then stops.
        return true;
    }

    private Object rewrite(XposedInterface.Chain chain, Object r) {
        Intent target = null;
        // Uses the first Intent argument, which is the one matched when the hooks were chosen.
        for (Object a : chain.getArgs()) if (a instanceof Intent) { target = (Intent) a; break; }
        if (target == null) return r;
        if (!CAPTURE.equals(target.getAction())) return r;

        int caller = Binder.getCallingUid();
        // Any caller outside these uids gets the unmodified result.
        if (caller != wechatUid && caller != Process.SYSTEM_UID && caller != Process.ROOT_UID
                && caller != myUid && caller != Process.SHELL_UID) return r;

        boolean direct = new File(FLAG_FILE).exists();
        // Example: flag file present and photos found gives photos; flag file present and photos
        // null gives mine; no flag file gives mine.
        ResolveInfo pick = (direct && photos != null) ? photos : mine;
        if (pick == null) return r;

        if (direct && photos != null) {
            // 开关文件存在且找到 Google 相册选择器：原位把意图改写成 ACTION_PICK/image/*，再指向 Google 相册选择器。
            try {
                // Changes the caller's Intent object itself after resolution, so the launch that
                // follows carries a pick request for images.
                target.setAction(Intent.ACTION_PICK);
                target.setData(null);
                target.setType("image/*");
                target.setPackage(null);
            } catch (Throwable ignored) {}
        }
        // 否则不动意图，指向本模块的 PickerActivity

        if (r instanceof ResolveInfo) {
            ActivityInfo ai = ((ResolveInfo) r).activityInfo;
            // If the real result already names the chosen activity, it is returned unchanged.
            if (ai != null && pick.activityInfo.packageName.equals(ai.packageName)
                    && pick.activityInfo.name.equals(ai.name)) return r;
            if (hits++ < 20) log(Log.INFO, TAG, (direct ? "direct" : "proxy") + " resolve uid=" + caller);
            return pick;
        }
        if (r instanceof List) {
            // A query result becomes a one-element list, so the chosen activity is the only
            // candidate.
            List<ResolveInfo> l = new ArrayList<>();
            l.add(pick);
            if (hits++ < 20) log(Log.INFO, TAG, (direct ? "direct" : "proxy") + " query uid=" + caller);
            return l;
        }
        return r;
    }

    private Class<?> computerEngine() throws Throwable {
        Class<?> sm = Class.forName("android.os.ServiceManager");
        Object pmBinder = sm.getMethod("getService", String.class).invoke(null, "package");
        // ComputerEngine sits in the services class loader, which is reached through the package
        // service binder's class.
        ClassLoader cl = pmBinder.getClass().getClassLoader();
        try {
            Class<?> e = Class.forName("com.android.server.pm.ComputerEngine", false, cl);
            log(Log.INFO, TAG, "ComputerEngine via pms loader: " + cl);
            return e;
        } catch (Throwable t) {
            // As a fallback, searches the binder class's nested classes; if neither way works, the
            // original lookup error is rethrown.
            for (Class<?> c : pmBinder.getClass().getDeclaredClasses()) {
                if (c.getName().endsWith("ComputerEngine")) {
                    log(Log.INFO, TAG, "ComputerEngine via declaredClasses: " + c.getName());
                    return c;
                }
            }
            throw t;
        }
    }

    private ResolveInfo resolveInfoOf(ActivityInfo ai) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = ai;
        // The ResolveInfo is built by hand instead of coming from a real resolution, so match,
        // isDefault and specificIndex are filled in to look like a default match.
        ri.match = IntentFilter.MATCH_CATEGORY_EMPTY | IntentFilter.MATCH_ADJUSTMENT_NORMAL;
        ri.isDefault = true;
        ri.specificIndex = -1;
        return ri;
    }

    private Object packageManager() throws Exception {
        Class<?> sm = Class.forName("android.os.ServiceManager");
        Object binder = sm.getMethod("getService", String.class).invoke(null, "package");
        if (binder == null) return null;
        Class<?> stub = Class.forName("android.content.pm.IPackageManager$Stub");
        return stub.getMethod("asInterface", Class.forName("android.os.IBinder"))
                .invoke(null, binder);
    }

    /**
     * Calls getPackageInfo(String, flags, userId) for user 0, taking the last public
     * three-argument overload whose first parameter is a String.
     */
    private PackageInfo pkgInfo(Object pm, String pkg, long flags) throws Exception {
        Method getter = null;
        for (Method m : pm.getClass().getMethods()) {
            if (m.getName().equals("getPackageInfo") && m.getParameterCount() == 3
                    && m.getParameterTypes()[0] == String.class) {
                getter = m;
            }
        }
        if (getter == null) return null;
        Class<?> pt = getter.getParameterTypes()[1];
        // Flags are passed as long or int to suit the signature; e.g. GET_ACTIVITIES becomes an
        // int when the second parameter is int.
        Object f = (pt == long.class) ? (Object) flags : (Object) (int) flags;
        return (PackageInfo) getter.invoke(pm, pkg, f, 0);
    }
}
