/*
 * Drives the app from its launcher activity to whichever activity ends on top. build turns each
 * started intent into a set-up activity. start keeps idling the main looper until two seconds pass
 * with no new activity and no running AsyncTask. printTexts then walks the final window's views.
 */
package de.selnetor.gps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host here, Robolectric, as a fresh install. It starts the
 * manifest's launcher entry, runs the main looper while the app's tasks answer, builds each
 * activity that the app starts, then prints the texts on screen and writes a screenshot to
 * target/start-screen.png. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Resolves the intent's component class by name and runs setup, so the activity gets created,
     * started and resumed with that intent and its extras.
     */
    private static Activity build(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity top = build(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // The shared AsyncTask pool; its active count covers tasks still in doInBackground, so a
        // pending server post holds off the end.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long quietSince = System.currentTimeMillis();
        // Every new activity or running task resets quietSince: a task ending at 1.2 s with
        // nothing after it ends the loop at about 3.2 s.
        while (System.currentTimeMillis() - quietSince < 2000) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only starts made by the current top are seen; once the next activity is built it
            // becomes top, so a chain of starts is followed step by step.
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                top = build(next);
            }
            if (next != null || tasks.getActiveCount() > 0) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
        View screen = top.getWindow().getDecorView();
        System.out.println("Screen " + top.getClass().getSimpleName() + ":");
        printTexts(screen);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // FileOutputStream throws if the target directory is not there.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static void printTexts(View view) {
        // INVISIBLE and GONE views are skipped with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty EditText prints its hint in brackets, so a blank field still shows what it
            // asks for.
            boolean hint = text instanceof EditText && text.getText().length() == 0;
            System.out.println("  " + (hint ? "[" + text.getHint() + "]" : text.getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
