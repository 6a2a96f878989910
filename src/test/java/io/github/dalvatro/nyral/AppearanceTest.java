/*
 * Exercises the appearance settings screen that a tap on the main title opens: custom titles, the
 * action-track switch, theme choice, chat background, and the user and AI profiles edited from
 * avatar taps. Each test starts the main activity through the harness, drives the opened screen by
 * its visible texts, and then checks the effect back on MainActivity, on the theme singletons, on
 * the saved avatar file or on the last request the stub recorded. The two chat tests set up the
 * stub before startDone, so that send followed by await(null) can finish a real turn.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import java.io.ByteArrayOutputStream;
import java.io.File;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppearanceTest extends SettingsHarness {

    /**
     * The controller returned here is what the test later uses to read the screen's view tree and
     * to pause and resume it.
     */
    private ActivityController<AppearanceActivity> openAppearance() {
        a.getMainTitleText$app_release().performClick();
        return nextController(a, AppearanceActivity.class);
    }

    @Test
    public void titlesSwitchesAndThemeTakeEffect() {
        startDone();
        ActivityController<AppearanceActivity> ac = openAppearance();
        View r = root(ac.get());
        // The first title field caps its length: this string has 22 characters and only 20 are
        // kept.
        input(r, 0).setText("一二三四五六七八九十一二三四五六七八九十超出");
        assertEquals(20, input(r, 0).getText().length());
        input(r, 0).setText("我的助手");
        input(r, 1).setText("抽屉标题");
        input(r, 2).setText("抽屉备注");
        tap(r, "保存标题");
        assertEquals("标题已保存", toast());
        tap(r, "操作追踪");
        assertTrue(ModeConfig.INSTANCE.actionTrack());
        // The new title is checked only after a pause and resume of the main activity, the point
        // where it is expected to show the saved titles.
        mc.pause().resume();
        assertEquals("我的助手", a.getMainTitleText$app_release().getText().toString());
        MainUiDrawerKt.openDrawer(a);
        // The drawer gets 600 ms of looper time so that its panel holds its texts before they are
        // collected.
        idle(600);
        String drawer = text(a.getDrawerPanel());
        assertTrue(drawer, drawer.contains("抽屉标题") && drawer.contains("抽屉备注"));

        tap(r, "主题");
        // The option is tapped inside the latest dialog, not in the settings screen, because the
        // theme list opens as a dialog.
        tap(dialog(), "纯白");
        assertEquals("已切换到「纯白」主题", toast());
        AppTheme white = ThemeManager.INSTANCE.current(a);
        assertEquals(a.getString(R.string.theme_white), a.getString(white.getNameRes()));
        assertEquals(white.getBg(), Ui.INSTANCE.getBG());
        // Ui is forced back to DiscordTheme and the main activity is started again; the white
        // background coming back shows that the choice outlives a fresh start instead of living
        // only in Ui.
        Ui.INSTANCE.applyTheme(DiscordTheme.INSTANCE);
        startDone();
        assertEquals(white.getBg(), Ui.INSTANCE.getBG());
    }

    @Test
    public void backgroundProfileAndPersonaReachTheChat() throws Exception {
        stub = Start.useStub();
        startDone();
        ActivityController<AppearanceActivity> ac = openAppearance();
        // Chat mode is switched on before the background entry is tapped.
        tap(root(ac.get()), "聊天模式");
        tap(root(ac.get()), "聊天背景");
        ChatBackgroundActivity bg = next(ac.get(), ChatBackgroundActivity.class);
        tap(root(bg), "预设2");
        assertEquals("已应用预设背景", toast());
        ac.pause().resume();
        // After a resume, the background row of the appearance screen reads "预设" under its title.
        assertTrue(text(root(ac.get())).contains("聊天背景\n预设"));

        mc.pause().resume();
        send("先说一句");
        // This first turn puts AI and user rows, each with an avatar, into the chat list so that
        // they can be tapped.
        await(null);
        a.getChatRec().findViewWithTag(AVATAR_TAGS[1]).performClick();
        UserProfileActivity user = next(a, UserProfileActivity.class);
        user.nameEdit.setText("小明");
        tap(root(user), "保存");
        assertEquals("资料已保存", toast());
        a.getChatRec().findViewWithTag(AVATAR_TAGS[0]).performClick();
        PersonalityActivity ai = next(a, PersonalityActivity.class);
        ai.personaEdit.setText("你是一只爱说喵的猫。");
        tap(root(ai), "保存");
        assertEquals("人设已保存", toast());

        send("再说一句");
        await(null);
        // The newest entry in stub.requests is the request for the turn just sent, and its first
        // message is the system prompt, which must carry both the persona and the user's name.
        JSONObject last = stub.requests.get(stub.requests.size() - 1);
        String system = last.getJSONArray("messages").getJSONObject(0).getString("content");
        assertTrue(system, system.contains("你是一只爱说喵的猫。") && system.contains("小明"));
    }

    /**
     * Index 0 is the AI avatar tag and index 1 the user's. The tests tap the user avatar with [1]
     * and the AI avatar with [0].
     */
    private static final String[] AVATAR_TAGS = {ChatFormatKt.AVATAR_AI_TAG, ChatFormatKt.AVATAR_USER_TAG};

    @Test
    public void avatarIsCroppedFromThePickedImageAndACancelledPickDoesNothing() throws Exception {
        stub = Start.useStub();
        // Chat mode is set directly on the config here, not through the appearance screen.
        ModeConfig.INSTANCE.setChatMode(true);
        startDone();
        send("换个头像");
        await(null);
        a.getChatRec().findViewWithTag(AVATAR_TAGS[1]).performClick();
        UserProfileActivity user = next(a, UserProfileActivity.class);
        tap(root(user), "更换我的头像");
        Intent pick = shadowOf(user).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The started-activity list is cleared before the cancelled result arrives, so any start
        // seen afterwards could only come from that result, and null proves that no crop screen
        // opened.
        shadowOf(user).clearNextStartedActivities();
        shadowOf(user).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull("a cancelled pick opens no crop", shadowOf(user).getNextStartedActivity());

        Bitmap src = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.rgb(30, 120, 200));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri image = Uri.parse("content://media/picked/1");
        // A solid 300x200 PNG is registered under a content URI, so the resolver serves these
        // bytes when the app reads the picked image.
        shadowOf(user.getApplicationContext().getContentResolver()).registerInputStreamSupplier(image, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        tap(root(user), "更换我的头像");
        pick = shadowOf(user).getNextStartedActivityForResult().intent;
        shadowOf(user).clearNextStartedActivities();
        shadowOf(user).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
        AvatarCropActivity crop = next(user, AvatarCropActivity.class);
        View cr = root(crop);
        waitFor("image decoded", () -> {
            // Drawing the crop view into a bitmap of at least 1x1 gives it a pass before any
            // layout, since a bitmap cannot be created with a zero size. The block then taps 完成
            // and repeats until the update toast shows.
            cr.draw(new Canvas(Bitmap.createBitmap(Math.max(1, cr.getWidth()), Math.max(1, cr.getHeight()), Bitmap.Config.ARGB_8888)));
            tap(cr, "完成");
            return toast().equals("头像已更新");
        });
        File saved = AvatarConfig.INSTANCE.userAvatarFile();
        byte[] b = java.nio.file.Files.readAllBytes(saved.toPath());
        Bitmap out = BitmapFactory.decodeByteArray(b, 0, b.length);
        // The saved avatar is 512 pixels wide while the source was 300x200, so the crop output is
        // scaled and not a copy of the picked image.
        assertEquals(512, out.getWidth());
        assertTrue(crop.isFinishing());
    }
}
