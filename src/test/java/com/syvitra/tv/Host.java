/*
 * Plays the Android system's part for real app screens under Robolectric. Each step parses a
 * "verb:target=value" string, acts on the top screen, and runs the main looper in real time.
 * Afterwards host() settles navigation. The screens deque mirrors the back stack: started in-app
 * activities are pushed, and finishing ones are popped so the screen below restarts. Speech
 * prompts are never opened; their request code is kept so that a later say step can return words
 * to them. print renders the visible views, any showing dialog and the latest toast as text.
 */
package com.syvitra.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;

/**
 * The host's part under Robolectric, for ./start (Launcher) and the job tests: runs the main
 * looper, starts and finishes the screens the app asks for, answers the voice prompt, and does the
 * steps a user does (see README), printing each screen.
 */
public class Host {
    /**
     * The top of the deque is the foreground screen. A screen must be started before any step,
     * because current() reads the top.
     */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /**
     * Request code of the latest speech prompt, used by the say step. It stays 0 until a prompt is
     * seen.
     */
    private int speechRequest;

    /** How long each step lets pass; the launcher gives a user's pace, tests less. */
    long stepMillis = 500;

    public Host() {
        // A device has an android_id; Robolectric's settings start without one.
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5c3a9e1f7b2d4860");
    }

    /** Starts a screen as the TV's home screen does, or as the test asks. */
    public <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the screen is fully
        // shown on return.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        screens.push(controller);
        return controller.get();
    }

    /** Does one step (see README), then lets the app start or close the screens it asked for. */
    public Activity step(String step) throws Exception {
        perform(step);
        host();
        return current();
    }

    /** Lets fake time run fast until the condition holds (15 s of real time at most). */
    public void settle(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 750 rounds of 20 ms sleep make the 15-second cap. Each round advances fake time by 250
        // ms and handles screen changes. The loop ends at the cap without raising any error.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            host();
        }
        // A final idle runs any tasks that are due now, even when the loop ended at the cap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Activity current() {
        return screens.peek().get();
    }

    private void perform(String step) throws Exception {
        // For example, "select:startmin=3" gives verb select, target startmin and value "3".
        // "text:name=Ann_Lee" gives the value "Ann Lee". A step with no colon is all verb, with an
        // empty arg.
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(verb.length()).replaceFirst("^:", "");
        String target = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        String value = arg.substring(target.length()).replaceFirst("^=", "").replace('_', ' ');
        Activity a = current();
        switch (verb) {
            case "launch":
                a.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setClassName(a.getPackageName(), a.getPackageName() + "." + arg));
                break;
            case "wait":
                // Takes seconds, fractions allowed, and returns without the usual stepMillis
                // pause.
                run(Duration.ofMillis((long) (Double.parseDouble(arg) * 1000)));
                return;
            case "key":
                // arg is a key name without the KEYCODE_ prefix, as in key:DPAD_CENTER. A down
                // event and an up event are both sent.
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + arg);
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            case "text":
                ((TextView) view(target)).setText(value);
                break;
            case "click":
                view(target).performClick();
                break;
            case "item": {
                AdapterView<?> list = find(a.getWindow().getDecorView(), AdapterView.class);
                // Uses the first shown AdapterView in the tree, with the whole arg as the
                // position. The short run lets the selection land before the click.
                int position = Integer.parseInt(arg);
                list.setSelection(position);
                run(Duration.ofMillis(200));
                list.performItemClick(null, position, list.getItemIdAtPosition(position));
                break;
            }
            case "select":
                ((Spinner) view(target)).setSelection(Integer.parseInt(value));
                break;
            case "date": {
                int[] d = Arrays.stream(value.split("-")).mapToInt(Integer::parseInt).toArray();
                ((DatePicker) view(target)).updateDate(d[0], d[1] - 1, d[2]);
                break;
            }
            case "menu":
                // arg is the id resource name of an item in the latest popup menu.
                ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(id(arg), 0);
                break;
            case "dialog": {
                Dialog dialog = ShadowDialog.getLatestDialog();
                ((androidx.appcompat.app.AlertDialog) dialog).getButton(arg.equals("yes")
                        ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
                break;
            }
            case "say": {
                Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                        new ArrayList<>(Arrays.asList(arg.replace('_', ' '))));
                shadowOf(a).callOnActivityResult(speechRequest, Activity.RESULT_OK, data);
                // The screen was paused when its prompt was seen, so resuming it matches the
                // prompt closing.
                screens.peek().resume();
                break;
            }
            default:
                System.out.println("unknown step " + step);
        }
        run(Duration.ofMillis(stepMillis));
    }

    /** Runs the main looper in real time, so timers tick and background work lands. */
    void run(Duration time) throws InterruptedException {
        // Runs in 50 ms slices, and sleeping lets background threads move on while the looper runs
        // the tasks due in that slice. Any remainder still takes a full slice, so 120 ms runs
        // three slices.
        for (long left = time.toMillis(); left > 0; left -= 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Starts the screens the app asked for and closes the finished ones, as Android would. */
    private void host() throws InterruptedException {
        // Allows up to ten changes per call so that chains of starts and finishes settle. Each
        // change gets half a step for the new screen to begin its work.
        for (int round = 0; round < 10; round++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(next.getAction())) {
                // The prompt is not opened. Its request code is stored and the screen is paused as
                // if the prompt covered it.
                speechRequest = shadowOf(current()).getNextStartedActivityForResult().requestCode;
                screens.peek().pause();
                System.out.println("(listening: say:WORDS)");
            } else if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                // The covered screen is paused and stopped, and the new one is built from the same
                // intent, so its extras and data arrive intact.
                screens.peek().pause().stop();
                try {
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    screens.push(Robolectric.buildActivity(cls, next).setup());
                } catch (ClassNotFoundException e) {
                    // An intent naming a class this package does not contain stops the run.
                    throw new IllegalStateException(e);
                }
            } else if (next != null) {
                System.out.println("(started outside the app: " + next + ")");
            } else if (current().isFinishing() && screens.size() > 1) {
                screens.pop().pause().stop().destroy();
                // Restarting and then resuming brings the uncovered screen back to the foreground.
                screens.peek().restart().resume();
            } else
                return;
            run(Duration.ofMillis(stepMillis / 2));
        }
    }

    void print() {
        Activity a = current();
        StringBuilder screen = new StringBuilder();
        print(screen, a.getWindow().getDecorView(), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            screen.append("  [dialog]\n");
            print(screen, dialog.getWindow().getDecorView(), "    ");
        }
        CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null)
            screen.append("  [latest toast] ").append(toast).append('\n');
        // A screen that is printed again with no change shows only its header line.
        boolean same = screen.toString().equals(lastScreen);
        lastScreen = screen.toString();
        System.out.print("=== " + a.getClass().getSimpleName() + " \"" + a.getTitle() + "\"" + (same ? " (unchanged)\n" : "\n" + lastScreen));
    }

    /**
     * Text of the previous print. It is null before the first print.
     */
    private String lastScreen;

    private void print(StringBuilder out, View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        // Views without an id print an empty name.
        String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
        // A trailing "<" marks a selected or focused view, and any error text is shown in
        // brackets.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.append(indent + name + ": " + ((TextView) v).getText().toString().replace("\n", " / ")
                    + (v.isSelected() || v.isFocused() ? "   <" : "")
                    + (((TextView) v).getError() != null ? "   [error: " + ((TextView) v).getError() + "]" : "") + "\n");
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null)
            out.append(indent + name + ": [image " + describe(((ImageView) v).getDrawable()) + "]\n");
        else if (name.length() > 0 && v.getBackground() instanceof BitmapDrawable)
            out.append(indent + name + ": [background " + describe(v.getBackground()) + "]\n");
        if (v instanceof Spinner)
            out.append(indent + name + ": " + ((Spinner) v).getSelectedItem() + "\n");
        else if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getCount(); i++) {
                // Rows are built fresh from the adapter, so every row prints, including rows
                // scrolled out of view.
                View row = list.getAdapter().getView(i, null, list);
                out.append(indent + "row " + i + (i == list.getSelectedItemPosition() ? " <" : "") + "\n");
                if (row != null)
                    print(out, row, indent + "    ");
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(out, ((ViewGroup) v).getChildAt(i), indent);
        }
    }

    private static String describe(Drawable d) {
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null)
            return d.getClass().getSimpleName();
        android.graphics.Bitmap b = ((BitmapDrawable) d).getBitmap();
        // For example, a 200x100 bitmap with a pure red centre pixel prints "200x100 #ff0000",
        // since alpha is masked off.
        return b.getWidth() + "x" + b.getHeight() + String.format(" #%06x", b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff);
    }

    private int id(String name) {
        // Returns 0 when the name is not an id of the app.
        return current().getResources().getIdentifier(name, "id", current().getPackageName());
    }

    private View view(String name) {
        return current().findViewById(id(name));
    }

    private static <T> T find(View v, Class<T> type) {
        // Returns the first visible match in depth-first order, checking each parent before its
        // children.
        if (type.isInstance(v) && v.isShown())
            return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
