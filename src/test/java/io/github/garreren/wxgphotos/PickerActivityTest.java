/*
 * Tests PickerActivity on its own. It checks which picker each saved choice opens, and that
 * fallback passes to the next picker or cancels when none can start. It checks that the picked
 * content is copied to an EXTRA_OUTPUT given as a Uri or as a File, and that the picked Uri is
 * returned when there is no output. It also covers the cancel cases and the refusal of an output
 * inside the app's own data directory. open stores the preference and waits for the activity.
 * answer then feeds a result back and reads the result code.
 */
package io.github.garreren.wxgphotos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PickerActivityTest {

    /**
     * These four bytes are served as the picked content and compared byte for byte with what lands
     * in the output.
     */
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 7, 8};
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Starts PickerActivity and waits for the picker it opens (null when it opens none). */
    private ShadowActivity open(String pref, Intent request) throws Exception {
        // A null pref leaves the stored choice as it is, so the default applies. commit writes
        // synchronously, so the value is present when the activity starts.
        if (pref != null) ctx.getSharedPreferences(SettingsActivity.PREFS, 0).edit()
                .putString(SettingsActivity.KEY_PICKER, pref).commit();
        Activity a = Robolectric.buildActivity(PickerActivity.class, request).setup().get();
        ShadowActivity s = shadowOf(a);
        // The wait ends once a picker has been started, once the activity is finishing because it
        // opened none, or after 100 rounds of 20 ms.
        for (int i = 0; i < 100 && s.peekNextStartedActivityForResult() == null && !a.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return s;
    }

    /**
     * A Uri is stored under EXTRA_OUTPUT as a Parcelable and a File as a Serializable, so both
     * forms are covered. Any other value, including null, adds no extra.
     */
    private static Intent capture(Object output) {
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (output instanceof Uri) i.putExtra(MediaStore.EXTRA_OUTPUT, (Uri) output);
        if (output instanceof File) i.putExtra(MediaStore.EXTRA_OUTPUT, (File) output);
        return i;
    }

    /** Answers the opened picker with a picked Uri (or the given result) and returns the result code. */
    private int answer(ShadowActivity s, int code, Uri picked) {
        shadowOf(ctx.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(JPEG));
        Intent opened = s.getNextStartedActivityForResult().intent;
        // A null pick sends the result with no data Intent, which is the empty-result case.
        s.receiveResult(opened, code, picked == null ? null : new Intent().setData(picked));
        return s.getResultCode();
    }

    @Test
    public void eachChoiceOpensItsPicker() throws Exception {
        // With no stored preference, the default opens the PHOTOS external picker activity by
        // component.
        assertEquals("com.google.android.apps.photos.picker.external.ExternalPickerActivity",
                open(null, capture(null)).getNextStartedActivity().getComponent().getClassName());
        // The photopicker choice is identified by its ACTION_PICK_IMAGES action rather than by a
        // component.
        assertEquals(MediaStore.ACTION_PICK_IMAGES,
                open(SettingsActivity.PICKER_PHOTOPICKER, capture(null)).getNextStartedActivity().getAction());
        assertEquals("com.android.documentsui.picker.PickActivity",
                open(SettingsActivity.PICKER_DOCUMENTS, capture(null)).getNextStartedActivity()
                        .getComponent().getClassName());
    }

    @Test
    public void fallsBackInOrderAndCancelsWhenNoneStarts() throws Exception {
        // With activity checking on, any start with no resolving activity fails. None of the
        // pickers is installed yet, so every attempt fails and the activity cancels.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowActivity none = open(SettingsActivity.PICKER_PHOTOPICKER, capture(null));
        assertNull(none.getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, none.getResultCode());

        ComponentName docs = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        IntentFilter f = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        f.addCategory(Intent.CATEGORY_OPENABLE);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataType("image/*");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(docs);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(docs, f);
        Intent opened = open(SettingsActivity.PICKER_PHOTOPICKER, capture(null)).getNextStartedActivity();
        assertEquals(docs, opened.getComponent());
    }

    @Test
    public void copiesThePickToTheOutputUriOrFile() throws Exception {
        File uriOut = File.createTempFile("out", ".jpg");
        Uri picked = Uri.parse("content://com.google.android.apps.photos.contentprovider/1");
        // When the output is a file Uri, the picked bytes are written to that temporary file and
        // the result is RESULT_OK.
        assertEquals(Activity.RESULT_OK, answer(open(null, capture(Uri.fromFile(uriOut))), Activity.RESULT_OK, picked));
        assertArrayEquals(JPEG, Files.readAllBytes(uriOut.toPath()));

        File fileOut = File.createTempFile("out", ".jpg");
        assertEquals(Activity.RESULT_OK, answer(open(null, capture(fileOut)), Activity.RESULT_OK, picked));
        assertArrayEquals(JPEG, Files.readAllBytes(fileOut.toPath()));
    }

    @Test
    public void withoutOutputReturnsThePickedUri() throws Exception {
        Uri picked = Uri.parse("content://com.google.android.apps.photos.contentprovider/2");
        ShadowActivity s = open(null, capture(null));
        assertEquals(Activity.RESULT_OK, answer(s, Activity.RESULT_OK, picked));
        // With no output, the result data is the picked Uri itself.
        assertEquals(picked, s.getResultIntent().getData());
    }

    @Test
    public void cancelledOrEmptyResultCancels() throws Exception {
        Uri picked = Uri.parse("content://com.google.android.apps.photos.contentprovider/3");
        // A canceled picker cancels even with a Uri present, and RESULT_OK with no data also
        // cancels.
        assertEquals(Activity.RESULT_CANCELED, answer(open(null, capture(null)), Activity.RESULT_CANCELED, picked));
        assertEquals(Activity.RESULT_CANCELED, answer(open(null, capture(null)), Activity.RESULT_OK, null));
    }

    @Test
    public void refusesAnOutputInsideItsOwnDataDir() throws Exception {
        // The output points inside the app's own data directory. Both the Uri and File forms must
        // cancel, and the file must never be created.
        File own = new File(ctx.getApplicationInfo().dataDir, "shared_prefs.jpg");
        Uri picked = Uri.parse("content://com.google.android.apps.photos.contentprovider/4");
        assertEquals(Activity.RESULT_CANCELED, answer(open(null, capture(Uri.fromFile(own))), Activity.RESULT_OK, picked));
        assertEquals(Activity.RESULT_CANCELED, answer(open(null, capture(own)), Activity.RESULT_OK, picked));
        assertFalse(own.exists());
    }
}
