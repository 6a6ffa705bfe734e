/*
 * Settings screen for choosing which picker PickerActivity opens, built entirely in code. It shows
 * three radio buttons, each tagged with its preference key. Checking one writes that key to the
 * shared preferences right away, and PickerActivity reads them on every launch.
 */
package io.github.garreren.wxgphotos;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

public class SettingsActivity extends Activity {

    /**
     * These names are shared with PickerActivity; renaming them splits the two activities'
     * settings.
     */
    public static final String PREFS = "wxgphotos";
    public static final String KEY_PICKER = "picker";
    public static final String PICKER_DOCUMENTS = "documents";
    public static final String PICKER_PHOTOPICKER = "photopicker";
    public static final String PICKER_PHOTOS = "photos";

    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Defaults to PICKER_PHOTOS, the same default PickerActivity uses, so both agree when
        // nothing is saved.
        String picker = prefs.getString(KEY_PICKER, PICKER_PHOTOS);

        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 20 dp turned into pixels for the current screen density.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        sv.addView(root);

        TextView title = new TextView(this);
        title.setText("微信选取谷歌相册");
        title.setTextSize(22);
        title.setGravity(Gravity.START);
        root.addView(title);

        TextView intro = new TextView(this);
        intro.setText("作用：微信点「拍照」时，直接打开下面选中的选择器。修改后立即生效，无需重启。");
        intro.setTextSize(14);
        intro.setPadding(0, pad / 2, 0, pad);
        root.addView(intro);

        TextView pickerLabel = new TextView(this);
        pickerLabel.setText("选择器");
        pickerLabel.setTextSize(16);
        pickerLabel.setPadding(0, 0, 0, pad / 2);
        root.addView(pickerLabel);

        RadioGroup rg = new RadioGroup(this);
        rg.setOrientation(RadioGroup.VERTICAL);
        // keys and labels are parallel arrays, and each label must stay at the same index as its
        // key.
        String[] keys  = {PICKER_PHOTOS, PICKER_PHOTOPICKER, PICKER_DOCUMENTS};
        String[] labels = {
            "Google 相册选择器（推荐，可访问云端照片）",
            "系统照片选择器（本地图片，界面更简洁）",
            "文件选择器（可按文件夹浏览，支持网盘）"
        };
        for (int i = 0; i < keys.length; i++) {
            RadioButton rb = new RadioButton(this);
            // Fixed ids 1000 to 1002 let the RadioGroup track the checked button and pass its id
            // to the listener.
            rb.setId(1000 + i);
            rb.setText(labels[i]);
            rb.setTextSize(15);
            rb.setPadding(0, pad / 4, 0, pad / 4);
            rb.setTag(keys[i]);
            rg.addView(rb);
            // If the stored value matches no key, no button starts checked.
            if (keys[i].equals(picker)) rb.setChecked(true);
        }
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(RadioGroup group, int id) {
                View rb = group.findViewById(id);
                // The tag carries the preference key, so the stored value never depends on the
                // label text; apply writes in the background.
                if (rb != null && rb.getTag() != null)
                    prefs.edit().putString(KEY_PICKER, (String) rb.getTag()).apply();
            }
        });
        root.addView(rg);

        TextView note = new TextView(this);
        note.setText("\n说明\n• 本模块只在系统侧替换微信「拍照」的目标，不修改微信本身。\n• 仅支持图片。\n• 修改后下一次点「拍照」即生效。");
        note.setTextSize(13);
        note.setTextColor(Color.GRAY);
        root.addView(note);

        setContentView(sv, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
