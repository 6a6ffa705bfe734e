/*
 * Checks that the loaded module hooks only ComputerEngine resolve and query methods whose first
 * argument is an Intent, and that it rewrites image-capture requests only for the uid in WECHAT.
 * Before each test, three packages are installed into Robolectric's package manager, the package
 * service is published, and the module is loaded. The load clears XposedModule.HOOKS and fills it
 * again. Host.query sets the calling uid and runs the hook chain. The last step of that chain is
 * Robolectric's own queryIntentActivities, so any change in a result comes from the hook.
 */
package io.github.garreren.wxgphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import io.github.libxposed.api.XposedModule;

import lsposed.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CamHookTest {

    /**
     * This is the caller uid the redirect is expected to apply to. Any other uid, such as 10999
     * below, should get the plain package-manager answer.
     */
    private static final int WECHAT = 10123;
    /**
     * CAMERA is the only activity installed with an ACTION_IMAGE_CAPTURE filter, so it is the
     * unhooked answer to a capture query.
     */
    private static final String CAMERA = "com.android.camera.CaptureActivity";
    /**
     * PHOTOS is installed with no intent filter, so it can appear in a capture result only if the
     * hook puts it there.
     */
    private static final String PHOTOS = "com.google.android.apps.photos.picker.external.ExternalPickerActivity";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        Host.install(ctx, "com.tencent.mm", WECHAT, null, "com.tencent.mm.ui.LauncherUI");
        Host.install(ctx, "com.google.android.apps.photos", 10124, null, PHOTOS);
        Host.install(ctx, "com.android.camera2", 10125, MediaStore.ACTION_IMAGE_CAPTURE, CAMERA);
        Host.startPackageService(ctx);
        // loadModule clears HOOKS before registering the module's hookers, so each test sees only
        // the hooks from this set-up.
        Host.loadModule();
    }

    /**
     * Fails unless exactly one activity matched, then returns its class name; for example, a list
     * holding only the camera's ResolveInfo gives CAMERA.
     */
    private static String only(List<?> resolved) {
        assertEquals(1, resolved.size());
        return ((ResolveInfo) resolved.get(0)).activityInfo.name;
    }

    @Test
    public void hooksComputerEngineResolveAndQueryMethods() {
        // Without this check, the loop below would pass trivially on an empty map.
        assertFalse(XposedModule.HOOKS.isEmpty());
        for (Method m : XposedModule.HOOKS.keySet()) {
            assertEquals("com.android.server.pm.ComputerEngine", m.getDeclaringClass().getName());
            // Using startsWith lets related names such as queryIntentActivitiesInternal pass; that
            // is the method Host.query looks up.
            assertTrue(m.getName().startsWith("queryIntentActivities") || m.getName().startsWith("resolveIntent"));
            // Both Host.query and the direct call below put the Intent at argument 0.
            assertSame(Intent.class, m.getParameterTypes()[0]);
        }
    }

    @Test
    public void redirectsWeChatCaptureToPickerActivity() throws Throwable {
        assertEquals(PickerActivity.class.getName(), only(Host.query(ctx, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), WECHAT)));

        // Here the original returns the camera's single ResolveInfo, and the hook is expected to
        // swap its activity for PickerActivity. XposedModule.call does not set a calling uid,
        // unlike Host.query, so the uid is set by hand first.
        Method hooked = XposedModule.HOOKS.keySet().iterator().next();
        ResolveInfo camera = ctx.getPackageManager().resolveActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
        ShadowBinder.setCallingUid(WECHAT);
        ResolveInfo single = (ResolveInfo) XposedModule.call(hooked,
                new Object[] {new Intent(MediaStore.ACTION_IMAGE_CAPTURE)}, a -> camera);
        assertEquals(PickerActivity.class.getName(), single.activityInfo.name);
    }

    @Test
    public void leavesOtherCallersAndActionsUnchanged() throws Throwable {
        // A capture from uid 10999, which is not WECHAT, must still resolve to CAMERA.
        assertEquals(CAMERA, only(Host.query(ctx, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 10999)));
        // ACTION_VIEW matches no installed filter, so the empty result shows the hook adds nothing
        // for other actions, even for WECHAT.
        assertTrue(Host.query(ctx, new Intent(Intent.ACTION_VIEW), WECHAT).isEmpty());
    }

    @Test
    public void flagFileSendsWeChatStraightToPhotosPicker() throws Throwable {
        File flag = new File("/data/adb/memex/cam_direct");
        // The test remembers whether it created the flag file, so the finally block deletes only a
        // file it made and leaves an existing one in place.
        boolean made = !flag.exists();
        flag.getParentFile().mkdirs();
        flag.createNewFile();
        try {
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            assertEquals(PHOTOS, only(Host.query(ctx, capture, WECHAT)));
            assertEquals(Intent.ACTION_PICK, capture.getAction());
            assertEquals("image/*", capture.getType());
        } finally {
            if (made) flag.delete();
        }
    }
}
