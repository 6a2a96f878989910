/*
 * The start command (see README): opens MainActivity under Robolectric as the launcher would, lets
 * the main looper run, prints the visible texts of the screen and writes a PNG of it. main() hands
 * this class to JUnitCore because only Robolectric's runner builds the Android sandbox.
 * System properties: nyral.png (output picture, default target/start.png), nyral.say (a message
 * typed into the input bar and sent), nyral.wait (seconds to let a reply stream, default 8).
 */
package io.github.dalvatro.nyral;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Starts the chat stand-in and makes a provider pointing at it the current one. */
    static stubs.ChatCompletionsStub useStub() throws Exception {
        FakeKeyStore.install();
        stubs.ChatCompletionsStub stub = new stubs.ChatCompletionsStub(0);
        ApiConfig.INSTANCE.saveProvider(new ApiConfig.Provider("stub", "Stub", "openai", "sk-test", stub.baseUrl(),
                java.util.List.of("stub-model"), java.util.Map.of(), java.util.Set.of(), false, "bearer", ""));
        ApiConfig.INSTANCE.setCurrent("stub");
        ApiConfig.INSTANCE.setSelectedModel("stub", "stub-model");
        return stub;
    }

    @Test
    public void open() throws Exception {
        if (Boolean.getBoolean("nyral.stub")) {
            useStub();
            WebNetKt.setWebAllowLoopback(true);
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("io.github.dalvatro.nyral", MainActivity.class.getName());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity a = c.get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String say = System.getProperty("nyral.say");
        if (say != null) {
            a.getInput().setText(say);
            a.getSendBtn$app_release().performClick();
            long until = System.currentTimeMillis() + 1000L * Integer.getInteger("nyral.wait", 8);
            while (System.currentTimeMillis() < until) {
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
        }
        View root = a.getWindow().getDecorView();
        printTexts(root);
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        String png = System.getProperty("nyral.png", "target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png);
    }

    static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) System.out.println("| " + t.toString().trim().replace("\n", "\n| "));
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
