/*
 * Runs the module end to end on Robolectric and prints each outcome instead of asserting it. It
 * installs the same three packages, then prints the activities that a capture query resolves to
 * for uid 10123 and for uid 10999. It then starts PickerActivity with a capture request whose
 * EXTRA_OUTPUT is a temporary file. Next it answers the picker that activity opens with a content
 * Uri backed by registered bytes. Finally it prints the result code and the bytes that reached the
 * file.
 */
package io.github.garreren.wxgphotos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import lsposed.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The module on its hosts: run with {@code mvn -q test -Dtest=HostExample}. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Throwable {
        Context ctx = RuntimeEnvironment.getApplication();
        Host.install(ctx, "com.tencent.mm", 10123, null, "com.tencent.mm.ui.LauncherUI");
        Host.install(ctx, "com.google.android.apps.photos", 10124, null,
                "com.google.android.apps.photos.picker.external.ExternalPickerActivity");
        Host.install(ctx, "com.android.camera2", 10125, MediaStore.ACTION_IMAGE_CAPTURE,
                "com.android.camera.CaptureActivity");
        Host.startPackageService(ctx);
        // The packages and the package service are set up before the module loads, so its hooks
        // find them already in place.
        Host.loadModule();
        System.out.println("WeChat (uid 10123) takes a photo -> "
                + names(Host.query(ctx, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 10123)));
        System.out.println("another app (uid 10999) takes a photo -> "
                + names(Host.query(ctx, new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 10999)));

        // This temporary file is the EXTRA_OUTPUT target, so the picked bytes should end up in it.
        File out = File.createTempFile("capture", ".jpg");
        Activity picker = Robolectric.buildActivity(PickerActivity.class,
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)))
                .setup().get();
        ShadowActivity shadow = shadowOf(picker);
        // The picker may be started after set-up has returned. The loop polls up to 100 times at
        // 50 ms, about five seconds, and idles the main looper each round so posted work runs.
        for (int i = 0; i < 100 && shadow.peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent opened = shadow.getNextStartedActivityForResult().intent;
        System.out.println("PickerActivity opened " + opened.getComponent());
        // The shadow content resolver serves these five bytes, starting with the JPEG start
        // marker, when PickerActivity reads the photo Uri.
        Uri photo = Uri.parse("content://com.google.android.apps.photos.contentprovider/1");
        shadowOf(ctx.getContentResolver()).registerInputStream(photo,
                new ByteArrayInputStream(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3}));
        // This delivers RESULT_OK with the photo Uri to PickerActivity, as if the opened picker
        // had returned it.
        shadow.receiveResult(opened, Activity.RESULT_OK, new Intent().setData(photo));
        // On success this prints RESULT_OK, which is -1, followed by the same five bytes read back
        // from the output file.
        System.out.println("result " + shadow.getResultCode() + ", output holds "
                + Arrays.toString(Files.readAllBytes(out.toPath())));
    }

    /**
     * Joins the activity class names with spaces and trims the trailing space; an empty list gives
     * an empty string.
     */
    private static String names(List<?> resolved) {
        StringBuilder s = new StringBuilder();
        for (Object r : resolved) s.append(((ResolveInfo) r).activityInfo.name).append(' ');
        return s.toString().trim();
    }
}
