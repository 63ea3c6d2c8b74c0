/*
 * A single JUnit test drives the app through an AppDriver. It installs Device, launches the app
 * and shows the first screen, then runs each step and shows the screen after it. show logs the top
 * activity class and the texts of each root, then writes a numbered PNG with any dialog dimmed and
 * centred over the screen. A restart step replaces the driver field, so later steps, roots() and
 * show look at the new app. The static find is also used by MoreTest to assert that a text is on
 * screen.
 */
package com.zalvono.livecam;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: the app as a phone user meets it, with Robolectric as the phone. Creates the
 * Application from the manifest, starts the launcher activity and each activity that the app
 * starts, prints each screen's activity and visible texts and saves a PNG of it under
 * target/screens. Optional user steps come from the system property `steps`, separated by ';':
 * `tap:<text>`, `type:<view id>=<text>`, `swipe` (the next page), `allow` (the
 * permissions asked for), `back`, `wait:<ms>`, `restart` (a new start of the app).
 * Run with `mvn test -Dtest=Launcher -Dsteps="..."` (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {
    /**
     * Relative to the working directory the tests run in.
     */
    private final File screens = new File("target/screens");
    /**
     * Incremented before use, so the first picture is numbered 01.
     */
    private int shot;
    private AppDriver driver = new AppDriver();

    @Test
    public void start() throws IOException {
        screens.mkdirs();
        Device.install();
        show(driver.launch(), "start");
        // With no property, split yields one empty string, which the isEmpty check skips.
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            step = step.trim();
            if (!step.isEmpty()) {
                show(run(step), step);
            }
        }
    }

    private Activity run(String step) {
        // Everything after the first colon, so "type:name=a:b" gives "name=a:b"; steps without a
        // colon get "".
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        Activity top = driver.top();
        if (step.startsWith("tap:")) {
            View view = find(arg);
            if (view == null) {
                throw new AssertionError("nothing shows \"" + arg + "\"");
            }
            view.performClick();
        } else if (step.startsWith("type:")) {
            // The view id name is what comes before the first '=', and the text is everything
            // after it.
            String id = arg.substring(0, arg.indexOf('='));
            // The name is resolved as an id resource in the top activity's package.
            EditText edit = top.findViewById(top.getResources().getIdentifier(id, "id", top.getPackageName()));
            edit.setText(arg.substring(arg.indexOf('=') + 1));
        } else if (step.equals("swipe")) {
            ViewPager pager = pager(top.getWindow().getDecorView());
            // Moves to the page after the current one in the first ViewPager found in the top
            // window.
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else if (step.equals("allow")) {
            driver.allowPermissions();
        } else if (step.equals("back")) {
            top.onBackPressed();
        } else if (step.startsWith("wait:")) {
            // Counts wall-clock time, not Robolectric's clock, and calls settle repeatedly until
            // that time has passed, so work that runs in real time (such as the paced microphone
            // reads) can progress.
            long end = System.currentTimeMillis() + Long.parseLong(arg);
            while (System.currentTimeMillis() < end) {
                driver.settle();
            }
        } else if (step.equals("restart")) {
            // The old app is closed before a new driver launches it; the launch result is returned
            // directly without the settle below.
            driver.closeAll();
            driver = new AppDriver();
            return driver.launch();
        } else {
            throw new IllegalArgumentException("unknown step " + step);
        }
        // Every other step ends by settling, and the activity it returns is what show reports.
        return driver.settle();
    }

    /** The shown dialog if any, else the top activity's window. */
    private List<View> roots() {
        // The dialog comes first, so find prefers a match in the dialog over the screen behind it.
        List<View> roots = new ArrayList<>();
        // Only the most recently created dialog is looked at.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        if (driver.top() != null) {
            roots.add(driver.top().getWindow().getDecorView());
        }
        return roots;
    }

    private View find(String text) {
        for (View root : roots()) {
            View found = find(root, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        // TextViews are matched by their text and other views by their content description; case
        // is ignored, so "tap:ok" matches "OK".
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (shown != null && shown.toString().equalsIgnoreCase(text)) {
            // the nearest clickable view: a label's row or button
            View target = view;
            // Climbs parents while the view is not clickable; if no ancestor is clickable, the
            // topmost View parent is returned.
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            return target;
        }
        // Depth-first search: the first match in child order wins.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The first ViewPager found in depth-first order, or null if there is none.
     */
    private static ViewPager pager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager found = pager(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void texts(View view, List<String> out) {
        // a view collapsed to no height (such as a hidden status bar) shows nothing
        if (!view.isShown() || view.getHeight() == 0) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText reports its hint instead; newlines become spaces so each text
            // stays on one output line.
            CharSequence value = text instanceof EditText && text.length() == 0 ? text.getHint() : text.getText();
            if (value != null && value.length() > 0) {
                out.add(value.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    private void show(Activity top, String step) throws IOException {
        System.out.println("== after " + step + ": " + (top == null ? "(no screen)" : top.getClass().getName()));
        if (top == null) {
            return;
        }
        View decor = top.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so an unlaid-out window still gets a 1x1
        // picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill goes first so transparent areas come out white in the PNG.
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        List<View> roots = roots();
        for (View root : roots) {
            List<String> texts = new ArrayList<>();
            texts(root, texts);
            // A root is the screen only when it is the very decor view drawn above; any other root
            // is the dialog.
            System.out.println((root == decor ? "   screen: " : "   dialog: ") + texts);
            if (root != decor) {
                // Dims the whole picture with half-transparent black, then centres the dialog: on
                // the 720 px wide screen (360dp at xhdpi) a 600 px dialog is shifted right by
                // (720-600)/2 = 60 px.
                canvas.drawColor(0x80000000);
                canvas.save();
                canvas.translate((bitmap.getWidth() - root.getWidth()) / 2f, (bitmap.getHeight() - root.getHeight()) / 2f);
                root.draw(canvas);
                canvas.restore();
            }
        }
        // E.g. the third picture taken while MainActivity is on top is 03-MainActivity.png.
        File file = new File(screens, String.format("%02d-%s.png", ++shot, top.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }
}
