/*
 * Builds the settings screen in code, restores every field from the activity's private
 * preferences, and lists camera modes once camera permission is granted. Modes come from
 * CameraStream.discover for the chosen lens and orientation. Labels are deduplicated, and
 * candidates gathers every profile with the selected label to hand to FramingPreview or
 * CameraStream. save writes all fields back before a preview or stream starts and on stop. stream
 * and framing are non-null only while running, and their callbacks clear them.
 */
package com.caltavio.qgc;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The start screen: server, camera and capture settings, mode list, preview and live stream. */
public final class MainActivity extends Activity {
    private SharedPreferences settings;
    // Views are package-private so the tests and the launcher can press and read them.
    EditText host, port, path, pass;
    RadioButton back, front, landscape, portrait;
    Switch focus, stabilization, exposure, adaptive, ai;
    Spinner modes;
    Button preview, live;
    TextView status;
    private final List<String> labels = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * Replaced on each load; candidates reads it against the selected label.
     */
    private List<CameraStream.Profile> profiles = new ArrayList<>();
    /**
     * Non-null from start until the listener reports a stop, which lets toggleStream act as start
     * or stop.
     */
    private CameraStream stream;
    /**
     * Non-null while a preview is open; the preview's close callback clears it.
     */
    private FramingPreview framing;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // getPreferences names the file after the activity's local class name, "MainActivity", the
        // file AiOverlay.enabled reads, so the class must keep its name and package.
        settings = getPreferences(MODE_PRIVATE);
        final LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at density 2.0 this is 32 px.
        final int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        form.setPadding(padding, padding, padding, padding);
        host = field(form, "服务器地址", settings.getString("host", ""), InputType.TYPE_CLASS_TEXT);
        port = field(form, "端口", settings.getString("port", "8890"), InputType.TYPE_CLASS_NUMBER);
        path = field(form, "路径", settings.getString("path", ""), InputType.TYPE_CLASS_TEXT);
        pass = field(form, "口令", settings.getString("pass", ""),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final boolean frontSaved = settings.getBoolean("front", false);
        final boolean portraitSaved = settings.getBoolean("portrait", false);
        // Each group holds two radio buttons, so only one lens and one orientation can be checked.
        final RadioGroup facing = group(form), orientation = group(form);
        back = add(facing, new RadioButton(this), "后置相机", !frontSaved);
        front = add(facing, new RadioButton(this), "前置相机", frontSaved);
        landscape = add(orientation, new RadioButton(this), "横屏", !portraitSaved);
        portrait = add(orientation, new RadioButton(this), "竖屏", portraitSaved);
        focus = add(form, new Switch(this), "锁定对焦",
                settings.getBoolean("lockFocus", false));
        stabilization = add(form, new Switch(this), "防抖",
                settings.getBoolean("stabilization", false));
        exposure = add(form, new Switch(this), "锁定曝光",
                settings.getBoolean("lockExposure", false));
        adaptive = add(form, new Switch(this), "自适应码率",
                settings.getBoolean("adaptiveUplink", true));
        ai = add(form, new Switch(this), "AI 叠加",
                settings.getBoolean("aiOverlay", false));
        modes = new Spinner(this);
        // The adapter wraps labels itself, so loadModes must edit that list in place and then
        // notify.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        modes.setAdapter(adapter);
        form.addView(modes);
        preview = new Button(this);
        preview.setText("开播前取景");
        preview.setOnClickListener(clicked -> openPreview());
        form.addView(preview);
        live = new Button(this);
        live.setText("开始直播");
        live.setOnClickListener(clicked -> toggleStream());
        form.addView(live);
        status = new TextView(this);
        form.addView(status);
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(form);
        setContentView(scroll);
        // Listeners are set after restoring, so only a user's change of camera or orientation
        // lists the modes again.
        final CompoundButton.OnCheckedChangeListener reload = (button, checked) -> {
            if (checked) loadModes();
        };
        // Switching a radio group unchecks one button and checks another; both fire, and the
        // checked test in reload keeps it to one load.
        for (RadioButton button : new RadioButton[] {back, front, landscape, portrait}) {
            button.setOnCheckedChangeListener(reload);
        }
        // Without permission, modes load from onRequestPermissionsResult instead.
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            loadModes();
        } else requestPermissions(new String[] {Manifest.permission.CAMERA}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // Only the camera permission is requested, so the first result is the only one read.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) loadModes();
        else status.setText("需要相机权限才能取景和直播。");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved before stopping, so edits made while streaming or previewing are kept.
        save();
        if (stream != null) stream.stop();
        if (framing != null) framing.dismiss();
    }

    private EditText field(LinearLayout form, String hint, String value, int type) {
        final EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        field.setText(value);
        form.addView(field);
        return field;
    }

    private RadioGroup group(LinearLayout form) {
        final RadioGroup group = new RadioGroup(this);
        group.setOrientation(LinearLayout.HORIZONTAL);
        form.addView(group);
        return group;
    }

    /** Adds a radio button or switch with its text and restored state. */
    private <T extends CompoundButton> T add(ViewGroup parent, T button, String text,
            boolean checked) {
        button.setText(text);
        parent.addView(button);
        // Checked after joining its group, so a radio group knows its checked button.
        button.setChecked(checked);
        return button;
    }

    private void save() {
        // The password is stored untrimmed, as toggleStream passes it. commit writes at once, so
        // AiOverlay.enabled sees the new switch state when a preview or stream starts right after.
        settings.edit()
                .putString("host", host.getText().toString().trim())
                .putString("port", port.getText().toString().trim())
                .putString("path", path.getText().toString().trim())
                .putString("pass", pass.getText().toString())
                .putBoolean("front", front.isChecked())
                .putBoolean("portrait", portrait.isChecked())
                .putBoolean("lockFocus", focus.isChecked())
                .putBoolean("stabilization", stabilization.isChecked())
                .putBoolean("lockExposure", exposure.isChecked())
                .putBoolean("adaptiveUplink", adaptive.isChecked())
                .putBoolean("aiOverlay", ai.isChecked())
                .commit();
    }

    /** One entry per distinct mode label, in discovery order. */
    private void loadModes() {
        labels.clear();
        // Emptied before discover, so a thrown CameraAccessException leaves no stale profiles for
        // candidates.
        profiles = new ArrayList<>();
        try {
            profiles = CameraStream.discover(this, front.isChecked()
                    ? CameraCharacteristics.LENS_FACING_FRONT
                    : CameraCharacteristics.LENS_FACING_BACK, portrait.isChecked());
            for (CameraStream.Profile profile : profiles) {
                final String label = profile.mode.toString();
                // Two profiles whose modes both print "1080p30" give one label; both stay in
                // profiles and both come back from candidates.
                if (!labels.contains(label)) labels.add(label);
            }
            status.setText(labels.isEmpty() ? "此相机没有可用的硬编码画质档位。" : "");
        } catch (CameraAccessException e) {
            status.setText("无法读取相机：" + e.getMessage());
        }
        adapter.notifyDataSetChanged();
    }

    /** Every profile whose mode label is the selected one, in discovery order. */
    private List<CameraStream.Profile> candidates() {
        final List<CameraStream.Profile> chosen = new ArrayList<>();
        // Null when the list is empty; equals then never matches and the result is empty.
        final Object selected = modes.getSelectedItem();
        for (CameraStream.Profile profile : profiles) {
            if (profile.mode.toString().equals(selected)) chosen.add(profile);
        }
        return chosen;
    }

    private CaptureOptions options() {
        return new CaptureOptions(focus.isChecked(), stabilization.isChecked(),
                exposure.isChecked());
    }

    /** One preview at a time, and none while streaming. */
    private void openPreview() {
        final List<CameraStream.Profile> chosen = candidates();
        if (framing != null || stream != null || chosen.isEmpty()) return;
        save();
        // Only the first candidate is previewed.
        framing = new FramingPreview(this, chosen.get(0), options(), () -> framing = null);
    }

    private void toggleStream() {
        if (stream != null) {
            stream.stop();
            return;
        }
        int number = 0;
        try {
            // "abc" leaves 0 and "70000" parses but fails the range check; either shows the port
            // message.
            number = Integer.parseInt(port.getText().toString().trim());
        } catch (NumberFormatException e) {
            // Stays 0, which the range check refuses.
        }
        if (number < 1 || number > 65535) {
            status.setText("端口须为 1–65535 的数字。");
            return;
        }
        final List<CameraStream.Profile> chosen = candidates();
        if (chosen.isEmpty()) {
            status.setText("请先选择画质档位。");
            return;
        }
        save();
        stream = new CameraStream(this, host.getText().toString().trim(), number,
                path.getText().toString().trim(), pass.getText().toString(), chosen, options(),
                (message, stopped) -> runOnUiThread(() -> {
                    status.setText(message);
                    // A stopped stream turns the button back, so the next press starts anew.
                    if (stopped) {
                        stream = null;
                        live.setText("开始直播");
                    }
                }));
        // Set before start, so a stop reported during start can set the text back.
        live.setText("停止直播");
        stream.start();
    }
}
