package de.tudarmstadt.ps.mobilesocialprefetcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

/**
 * The start command: runs the app under Robolectric against the stand-in server (see README.md).
 * Left out of the plain test run. System properties:
 * <ul>
 * <li>{@code activity} the activity to show (default: the launcher activity of the manifest)</li>
 * <li>{@code extras} intent extras, {@code key=value,key2=value2}; true/false become booleans,
 * whole numbers ints, anything else strings</li>
 * <li>{@code minutes} minutes the clock advances after the screen is shown (default 0)</li>
 * <li>{@code port} the stand-in server's port (default: any free port)</li>
 * </ul>
 * Writes target/start.png (plus target/start-dialog.png when a dialog is shown) and
 * target/start-views.txt.
 */
@RunWith(Start.Runner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /** Starts the stand-in server and points the settings at it before the Application is made. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        public void run(RunNotifier notifier) {
            StandInServer server;
            try {
                server = StandInServer.start(Integer.getInteger("port", 0), null);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.useAsSettings();
            System.out.println("[start] stand-in server at " + server.baseUrl());
            try {
                super.run(notifier);
            } finally {
                server.stop();
            }
        }
    }

    @Test
    public void start() throws Exception {
        // The app's log goes to the console.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application " + app.getClass().getName());
        runStartedServices(app);

        Intent intent = new Intent(app, Class.forName(activityName(app)));
        putExtras(intent, System.getProperty("extras", ""));
        Activity activity = show(intent);

        int minutes = Integer.getInteger("minutes", 0);
        for (int i = 0; i < minutes; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            settle();
            runStartedServices(app);
            activity = followStartedActivities(activity);
        }
        if (minutes > 0) {
            System.out.println("[start] advanced the clock " + minutes + " minutes");
        }
        settle();
        activity = followStartedActivities(activity);
        write(activity);
    }

    private static String activityName(Application app) {
        String name = System.getProperty("activity", "");
        if (!name.isEmpty()) {
            return name;
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            return info.activityInfo.name;
        }
        throw new IllegalStateException("no launcher activity in the manifest");
    }

    private static void putExtras(Intent intent, String extras) {
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq).trim();
            String value = pair.substring(eq + 1).trim();
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("-?\\d{1,9}")) {
                intent.putExtra(key, Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
    }

    private static Activity show(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        System.out.println("[start] showing " + cls.getName());
        settle();
        return followStartedActivities(controller.get());
    }

    /** An activity that finished right away after starting another hands the screen to that one. */
    private static Activity followStartedActivities(Activity activity) throws Exception {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return activity;
        }
        System.out.println("[start] " + activity.getClass().getSimpleName() + " started " + next.getComponent().getClassName());
        if (!activity.isFinishing()) {
            return activity;
        }
        return show(next);
    }

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Creates every service the app has asked to start, as the system would; a running one gets the new start. */
    private static void runStartedServices(Application app) throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(cls, intent).create();
                services.put(name, service);
                System.out.println("[start] created service " + name);
            }
            service.withIntent(intent).startCommand(0, services.size());
        }
    }

    /** Lets real background threads post their results to the main thread (bounded). */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void write(Activity activity) throws IOException {
        File dir = new File("target");
        dir.mkdirs();
        View root = activity.getWindow().getDecorView();
        screenshot(root, new File(dir, "start.png"));
        try (PrintWriter out = new PrintWriter(new File(dir, "start-views.txt"), "UTF-8")) {
            out.println(activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
            dump(root, "", out);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View dialogRoot = dialog.getWindow().getDecorView();
                screenshot(dialogRoot, new File(dir, "start-dialog.png"));
                out.println("dialog:");
                dump(dialogRoot, "", out);
            }
        }
        System.out.println("[start] wrote target/start.png and target/start-views.txt");
    }

    private static void screenshot(View root, File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void dump(View view, String indent, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        line.append(" [").append(view.getLeft()).append(',').append(view.getTop()).append(' ')
                .append(view.getWidth()).append('x').append(view.getHeight()).append(']');
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
