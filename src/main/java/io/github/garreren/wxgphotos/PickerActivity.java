/*
 * Launched in place of a camera, it opens an image picker in a transparent window and returns the
 * chosen image the way a capture caller expects. onCreate warms up several content providers on a
 * background thread and then opens the picker on the UI thread. The picker follows the preference
 * stored by SettingsActivity, with a fallback chain if it fails to start. onActivityResult copies
 * the picked image into the caller's EXTRA_OUTPUT target, or returns its URI when no target was
 * given, then finishes.
 */
package io.github.garreren.wxgphotos;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Window;

import java.io.IOException;
import java.io.OutputStream;

public class PickerActivity extends Activity {

    private static final String TAG = "memex-picker";
    private static final String DOCS_PKG = "com.android.documentsui";
    private static final String DOCS_ACT = "com.android.documentsui.picker.PickActivity";
    private static final String GP_PKG = "com.google.android.apps.photos";
    private static final String GP_ACT = GP_PKG + ".picker.external.ExternalPickerActivity";
    private static final String[] WARM_AUTHS = {
        "com.google.android.apps.docs.storage",
        "com.google.android.apps.photos.contentprovider",
        "nutstore.android.documents"
    };
    /**
     * Request code shared by every picker launch; onActivityResult passes any other code to super.
     */
    private static final int REQ = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 在 super.onCreate 之前把窗口设为透明、无标题
        try {
            // Window settings like the no-title feature must be applied before content exists;
            // failures are ignored so the picker still opens.
            Window w = getWindow();
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setFormat(PixelFormat.TRANSLUCENT);
            w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.addFlags(android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } catch (Throwable ignored) {}
        try { requestWindowFeature(Window.FEATURE_NO_TITLE); } catch (Throwable ignored) {}
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;  // 重建时选择器已打开，结果仍会送回
        // 异步预热各选择器的 ContentProvider，完成后再打开选择器
        Thread warmer = new Thread(new Runnable() {
            @Override public void run() {
                // Warm-ups run one after another, so the picker opens only after the last one
                // succeeds, fails or returns null.
                for (String a : WARM_AUTHS) warm(a);
                runOnUiThread(new Runnable() { @Override public void run() { openPicker(); } });
            }
        }, "memex-warm");
        warmer.setDaemon(true);
        warmer.start();
    }

    private void warm(String auth) {
        android.content.ContentProviderClient c = null;
        try {
            // Queries each authority's "/root" URI only to get the provider process started; the
            // cursor is closed at once and its data is unused.
            android.net.Uri u = android.net.Uri.parse("content://" + auth + "/root");
            // An unstable client means a crash in the provider does not take this process down
            // with it.
            c = getContentResolver().acquireUnstableContentProviderClient(u);
            if (c == null) { Log.w(TAG, "warm null " + auth); return; }
            try { android.database.Cursor cur = c.query(u, null, null, null, null); if (cur != null) cur.close(); } catch (Throwable ignored) {}
            Log.i(TAG, "warm ok " + auth);
        } catch (Throwable t) {
            Log.w(TAG, "warm fail " + auth + " " + t);
        } finally {
            if (c != null) try { c.close(); } catch (Throwable ignored) {}
        }
    }

    private void openPicker() {
        String pref = getSharedPreferences(SettingsActivity.PREFS, MODE_PRIVATE)
                .getString(SettingsActivity.KEY_PICKER, SettingsActivity.PICKER_PHOTOS);
        boolean ok;
        if (SettingsActivity.PICKER_DOCUMENTS.equals(pref)) {
            ok = startDocs();
        } else if (SettingsActivity.PICKER_PHOTOPICKER.equals(pref)) {
            ok = startPhotoPicker();
        } else {
            ok = startGPhotos();   // 默认：Google 相册选择器
        }
        // Each start method returns false only when launching throws, for example when no activity
        // handles the intent.
        if (!ok) {
            // 首选不可用时按兜底链依次尝试：Google 相册 → 系统照片 → 文件 → 任意文档
            ok = startGPhotos() || startPhotoPicker() || startDocs() || startAnyDocument();
        }
        // Only if every launch failed does the caller get a cancel, so it is never left waiting.
        if (!ok) {
            Log.e(TAG, "no picker available");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    // Google 相册的外部选择器
    private boolean startGPhotos() {
        try {
            Intent i = new Intent(Intent.ACTION_PICK);
            // Targets one activity by explicit class name, so if it is missing launching throws
            // and this returns false.
            i.setClassName(GP_PKG, GP_ACT);
            i.setType("image/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(i, REQ);
            Log.i(TAG, "google photos picker started");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "photos picker failed: " + t);
            return false;
        }
    }

    private boolean startDocs() {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.setClassName(DOCS_PKG, DOCS_ACT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(i, REQ);
            Log.i(TAG, "documentsui picker started");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "documentsui failed: " + t);
            return false;
        }
    }

    private boolean startAnyDocument() {
        try {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // The last fallback accepts any MIME type and lets the system pick the document
            // provider.
            i.setType("*/*");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(i, REQ);
            Log.i(TAG, "implicit document picker started");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "implicit document failed: " + t);
            return false;
        }
    }

    private boolean startPhotoPicker() {
        try {
            Intent i = new Intent(MediaStore.ACTION_PICK_IMAGES);
            i.setType("image/*");
            startActivityForResult(i, REQ);
            Log.i(TAG, "photo picker started");
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "photo picker failed: " + t);
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ) { super.onActivityResult(requestCode, resultCode, data); return; }
        // Back, failure or a result without a URI all become RESULT_CANCELED for the caller.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            Log.i(TAG, "cancelled: " + resultCode);
            setResult(RESULT_CANCELED); finish(); return;
        }
        android.net.Uri srcUri = data.getData();
        try {
            // Best effort; many providers grant no persistable permission, and then the copy
            // relies on the temporary grant.
            getContentResolver().takePersistableUriPermission(srcUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Throwable ignored) {}
        try {
            Intent req = getIntent();
            // The output target comes from the Intent that launched this activity, not from the
            // picker result.
            Object output = req.hasExtra(MediaStore.EXTRA_OUTPUT) ? req.getExtras().get(MediaStore.EXTRA_OUTPUT) : null;
            Log.i(TAG, "picked " + srcUri + " output=" + output);
            if (output instanceof android.net.Uri) {
                // Writing into this app's own provider or data directories is refused; the
                // IOException falls to the catch and the result is RESULT_CANCELED.
                if (isOwnTarget((android.net.Uri) output)) throw new IOException("output not allowed: " + output);
                OutputStream out = getContentResolver().openOutputStream(
                        (android.net.Uri) output, "w");
                copyToStream(srcUri, out);
                setResult(RESULT_OK);
            } else if (output instanceof java.io.File) {
                if (isOwnFile((java.io.File) output)) throw new IOException("output not allowed: " + output);
                copyToStream(srcUri, new java.io.FileOutputStream((java.io.File) output));
                setResult(RESULT_OK);
            } else {
                // 未指定 EXTRA_OUTPUT：通过 data 返回所选 URI，并授予读权限
                Intent out = new Intent();
                out.setData(srcUri);
                out.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                setResult(RESULT_OK, out);
            }
        } catch (Throwable t) {
            // Any failure in the copy or the checks is reported as a cancel, so the caller never
            // sees RESULT_OK for a partial write.
            Log.e(TAG, "handoff failed", t);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private boolean isOwnTarget(android.net.Uri u) throws IOException {
        String scheme = u.getScheme();
        if ("content".equalsIgnoreCase(scheme)) {
            String auth = u.getAuthority();
            if (auth == null) return false;
            auth = auth.substring(auth.lastIndexOf('@') + 1);
            android.content.pm.ProviderInfo pi = getPackageManager().resolveContentProvider(auth, 0);
            return pi != null && getPackageName().equals(pi.packageName);
        }
        // A URI with no scheme is treated as a plain file path.
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return u.getPath() != null && isOwnFile(new java.io.File(u.getPath()));
        }
        return false;
    }

    private boolean isOwnFile(java.io.File f) throws IOException {
        // Canonical paths resolve ".." and symlinks before comparing, so an indirect path into the
        // data directory is still caught.
        String p = f.getCanonicalPath();
        android.content.pm.ApplicationInfo ai = getApplicationInfo();
        for (String d : new String[]{ai.dataDir, ai.deviceProtectedDataDir}) {
            if (d == null) continue;
            String base = new java.io.File(d).getCanonicalPath();
            // Appending the separator keeps a sibling such as "/data/x/pkg2" from matching the
            // base "/data/x/pkg".
            if (p.equals(base) || p.startsWith(base + java.io.File.separator)) return true;
        }
        return false;
    }

    private void copyToStream(android.net.Uri src, OutputStream out) throws Exception {
        if (out == null) throw new IOException("null output stream");
        java.io.InputStream in = null;
        try {
            in = getContentResolver().openInputStream(src);
            // Copies in 64 KiB chunks until read returns a count of zero or less.
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        } finally {
            // If openInputStream throws, in is still null and this close fails silently, while the
            // output stream is still closed.
            try { in.close(); } catch (Throwable ignored) {}
            try { out.close(); } catch (Throwable ignored) {}
        }
    }
}
