package com.landeria.onepassword;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landeria.onepassword.mgr.DataFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way Android would, under Robolectric (its host here): the Application from the manifest,
 * then the launcher activity, following the screens it starts. Prints what the screen shows and saves a
 * screenshot (target/start-screen.png). The README's start command runs it with JUnit's runner; its name keeps
 * it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Starts the launcher and runs the app as Android would, until it settles: delayed messages and
     * background tasks run, activities the front one starts come up, and a finishing activity hands its
     * result back to the one that started it for a result. Settled means 20 rounds (10 s of the app's
     * clock) with no background task running and no activity coming or going; a slow machine only makes
     * it take longer (at most a minute). Returns the activity in front.
     */
    public static Activity start() throws InterruptedException {
        com.landeria.onepassword.b5.AccountServerHost.install();
        // shared storage is mounted, as on a device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        Deque<Integer> requestCodes = new ArrayDeque<>();
        stack.push(Robolectric.buildActivity(activityClass(launch), launch).setup());
        requestCodes.push(-1);
        long end = System.currentTimeMillis() + 60000;
        for (int quiet = 0; quiet < 20 && !stack.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Activity top = stack.peek().get();
            ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
            if (next != null) {
                stack.push(Robolectric.buildActivity(activityClass(next.intent), next.intent).setup());
                requestCodes.push(next.requestCode);
                quiet = 0;
            } else if (top.isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                int requestCode = requestCodes.pop();
                done.pause().stop().destroy();
                if (!stack.isEmpty() && requestCode >= 0) {
                    ShadowActivity finished = shadowOf(done.get());
                    shadowOf(stack.peek().get()).receiveResult(done.getIntent(), finished.getResultCode(),
                            finished.getResultIntent());
                }
                // one that finished while it handled the result is not resumed, as on Android
                if (!stack.isEmpty() && !stack.peek().get().isFinishing()) {
                    stack.peek().resume();
                }
                quiet = 0;
            } else if (!DataFixture.backgroundIdle()) {
                quiet = 0;
            } else {
                quiet++;
            }
        }
        return stack.isEmpty() ? null : stack.peek().get();
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    @Test
    public void run() throws Exception {
        com.landeria.onepassword.wifi.DesktopHost.installIfRunning(RuntimeEnvironment.getApplication());
        com.landeria.onepassword.sync.DropboxHost.install(RuntimeEnvironment.getApplication());
        Activity activity = start();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
