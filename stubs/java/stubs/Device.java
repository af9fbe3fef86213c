// Part of the Robolectric host, not of the app: plays the Android system around the app. It
// launches the activities and services that the app starts, finishes what the app finishes,
// runs the main looper in step with real time and prints what the screen shows.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public class Device {

    private static final long STEP_MS = 20;

    static {
        UrlConnections.install();
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Activity> stopped = new ArrayList<>();
    /** Intents that no activity of the app handles, such as a page for the browser. */
    public final List<Intent> external = new ArrayList<>();

    /** A phone with a back and a front camera. */
    public Device() {
        CameraManager cameras = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, new Size(1920, 1080), new Size(1280, 720), new Size(640, 480)));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, new Size(1280, 720), new Size(640, 480), new Size(320, 240)));
    }

    /** A camera facing this way with these YUV output sizes. */
    public static CameraCharacteristics camera(int facing, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(ImageFormat.YUV_420_888, size);
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return characteristics;
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts an activity as the system does for this intent. */
    public Activity launch(Intent intent) {
        // An intent without a component is only recorded in external and nothing starts, unlike
        // Android, which resolves an implicit intent to a matching activity or throws
        // ActivityNotFoundException when none matches.
        if (intent.getComponent() == null) {
            external.add(intent);
            return top();
        }
        // Only FLAG_ACTIVITY_CLEAR_TASK is honoured here; other launch flags and manifest launch
        // modes, such as FLAG_ACTIVITY_CLEAR_TOP or singleTop, are ignored, so each launch puts a
        // new instance on top, unlike Android.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.get(stack.size() - 1));
            }
        }
        Activity previous = top();
        if (previous != null) {
            stack.get(stack.size() - 1).pause();
        }
        Class<? extends Activity> type = classOf(intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (previous != null) {
            stack.get(stack.size() - 1).stop();
            stopped.add(previous);
        }
        stack.add(controller);
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(Intent intent) {
        try {
            return (Class<T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close(ActivityController<? extends Activity> controller) {
        stack.remove(controller);
        if (!stopped.remove(controller.get())) {
            controller.pause().stop();
        }
        controller.destroy();
    }

    /** The activity on top, or null when the app has closed. */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app for this long, handing on what it starts and finishes. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until the condition holds; fails after the timeout. */
    public void until(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "\n" + screen());
            }
            step();
        }
    }

    private void step() {
        // The main looper moves on only in these 20 ms steps and only while run, until or shutDown
        // is running, unlike Android, whose main thread handles messages continuously.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        try {
            Thread.sleep(STEP_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Intent service;
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            String name = service.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(classOf(service), service).create();
                services.put(name, controller);
            }
            // Every start gets startId 1 here, unlike Android, which gives each start of a service
            // a new, increasing id.
            controller.withIntent(service).startCommand(0, 1);
        }
        // A stopped service is destroyed at once, unlike Android, which keeps a service running
        // while clients are still bound to it.
        while ((service = shadowOf(app()).getNextStoppedService()) != null) {
            ServiceController<? extends Service> controller = services.remove(service.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            launch(next);
        }
        // finishAffinity closes the activity and every activity below it in the task
        for (int i = stack.size() - 1; i > 0; i--) {
            if (ShadowFinishAffinity.calledBy(stack.get(i).get())) {
                for (ActivityController<? extends Activity> below : stack.subList(0, i)) {
                    below.get().finish();
                }
                break;
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                boolean wasTop = controller.get() == top();
                close(controller);
                if (wasTop && !stack.isEmpty()) {
                    stopped.remove(top());
                    stack.get(stack.size() - 1).restart().start().resume();
                }
            }
        }
    }

    /** Stops what is still running, as the system does when the app is closed. */
    public void shutDown() {
        // background work still queued finishes first: AsyncTask's serial executor is shared by
        // everything that runs in this process later
        java.util.concurrent.atomic.AtomicBoolean drained = new java.util.concurrent.atomic.AtomicBoolean();
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> drained.set(true));
        RuntimeException failure = null;
        try {
            until("background work to finish", 30000, drained::get);
        } catch (RuntimeException | AssertionError e) {
            failure = new IllegalStateException(e);
        }
        while (!stack.isEmpty()) {
            try {
                close(stack.get(stack.size() - 1));
            } catch (RuntimeException e) {
                stack.remove(stack.size() - 1);
                failure = failure == null ? e : failure;
            }
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        if (failure != null) {
            throw failure;
        }
    }

    /** The dialogs on screen, newest last. */
    public static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                shown.add(dialog);
            }
        }
        return shown;
    }

    /** Clicks the visible, enabled button (or other clickable view) with this text; false when there is none. */
    public boolean click(String text) {
        View view = find(text, true);
        if (view == null) {
            // a row of a list
            for (View row = find(text, false); row != null && row.getParent() instanceof View; row = (View) row.getParent()) {
                if (row.getParent() instanceof android.widget.AdapterView) {
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
            }
        }
        if (view == null || !view.isEnabled()) {
            return false;
        }
        view.performClick();
        return true;
    }

    /** The text field with this id name, or with this hint (underscores for spaces), or null. */
    public EditText field(String name) {
        for (View root : roots()) {
            EditText field = field(root, name);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    private static EditText field(View view, String name) {
        if (view instanceof EditText && (name.replace('_', ' ').contentEquals(String.valueOf(((EditText) view).getHint()))
                || view.getId() > 0 && name.equals(view.getResources().getResourceEntryName(view.getId())))) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText field = field(((ViewGroup) view).getChildAt(i), name);
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        for (Dialog dialog : dialogs()) {
            roots.add(dialog.getWindow().getDecorView());
        }
        return roots;
    }

    /** The visible view with this text on the screen or in a dialog, or null. */
    public View find(String text) {
        return find(text, false);
    }

    private View find(String text, boolean clickable) {
        View found = null;
        for (View root : roots()) {
            View view = find(root, text, clickable);
            if (view != null) {
                found = view;
            }
        }
        return found;
    }

    private static View find(View view, String text, boolean clickable) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view.getContentDescription() != null && text.contentEquals(view.getContentDescription())) {
            if (view.isClickable() || !clickable) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of the screen, its dialogs and the latest toast, one view a line. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        Activity top = top();
        if (top == null) {
            return "(the app is closed)\n";
        }
        out.append("== ").append(top.getClass().getSimpleName()).append(" \"").append(top.getTitle()).append("\"\n");
        describe(top.getWindow().getDecorView(), out);
        for (Dialog dialog : dialogs()) {
            out.append("== dialog\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        if (ShadowToast.getLatestToast() != null) {
            out.append("== toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String id = view.getId() <= 0 ? "" : view.getResources().getResourceEntryName(view.getId());
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            CharSequence shown = text.getText().length() == 0 && view instanceof EditText ? "(" + text.getHint() + ")" : text.getText();
            if (shown.length() > 0 || view.isClickable()) {
                out.append("  ").append(kind).append(id.isEmpty() ? "" : " [" + id + "]")
                        .append(view.isEnabled() ? "" : " (disabled)").append(": ").append(shown).append('\n');
            }
        }
        if (view instanceof android.widget.ImageView && view.isClickable() && view.getContentDescription() != null) {
            out.append("  button").append(view.isEnabled() ? "" : " (disabled)").append(": ").append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
