/*
 * Checks the manifest and the settings screen. The launcher intent must point to SettingsActivity,
 * and PickerActivity must be exported. The screen shows three radio buttons with ids 1000 to 1002,
 * the first checked by default, and checking one saves its value under KEY_PICKER straight away.
 */
package io.github.garreren.wxgphotos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void manifestListsBothActivitiesAndLaunchesSettings() throws Exception {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        PackageManager pm = a.getPackageManager();
        assertEquals(SettingsActivity.class.getName(),
                pm.getLaunchIntentForPackage(a.getPackageName()).getComponent().getClassName());
        // PickerActivity must be exported because capture requests from another package's uid are
        // redirected to it.
        assertTrue(pm.getActivityInfo(new ComponentName(a, PickerActivity.class), 0).exported);
    }

    @Test
    public void showsThreeChoicesAndSavesTheCheckedOne() {
        SettingsActivity a = Robolectric.setupActivity(SettingsActivity.class);
        // The ids 1000 to 1002 are set in code. 1000 is the default photos choice and 1002 is the
        // documents choice.
        RadioButton photos = a.findViewById(1000);
        RadioButton docs = a.findViewById(1002);
        assertTrue(photos.isChecked());
        assertTrue(a.findViewById(1001) instanceof RadioButton);
        // Checking the button alone must save the choice; no other action is needed before the
        // read below.
        docs.setChecked(true);
        assertEquals(SettingsActivity.PICKER_DOCUMENTS, a.getSharedPreferences(SettingsActivity.PREFS, 0)
                .getString(SettingsActivity.KEY_PICKER, null));
    }
}
