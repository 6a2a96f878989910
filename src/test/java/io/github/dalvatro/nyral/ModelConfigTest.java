/*
 * Robolectric tests of the model provider screens, reached from Settings through the "模型配置" row. A
 * ChatCompletionsStub acts as the provider endpoint. addNew opens a blank ModelEditActivity from
 * the list, and save taps 保存 and then one item of the popup menu it opens. The tests check
 * fetching models from the stub, saving a provider as current and using it on the next turn, the
 * input checks and failure toasts, model list edits, and that preset providers are locked.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ModelConfigTest extends SettingsHarness {
    /**
     * Kept as a controller rather than an activity so a test can pause and resume the list.
     */
    private ActivityController<ModelConfigActivity> list;

    @Before
    public void open() throws Exception {
        // Installed before any screen opens, ahead of the key being typed and saved.
        FakeKeyStore.install();
        stub = new stubs.ChatCompletionsStub(0);
        SettingsActivity s = openSettings();
        tap(root(s), "模型配置");
        list = nextController(s, ModelConfigActivity.class);
    }

    private ModelEditActivity addNew() {
        tap(root(list.get()), "＋ 添加");
        return next(list.get(), ModelEditActivity.class);
    }

    private void save(ModelEditActivity e, String item) {
        tap(root(e), "保存");
        // 保存 opens a popup menu, and the item decides how the provider is saved.
        tap(e.getSaveMenu$app_release().getContentView(), item);
    }

    @Test
    public void customProviderWithFetchedModelServesTheNextTurn() throws Exception {
        ModelEditActivity e = addNew();
        e.getNameInput$app_release().setText("我的服务");
        e.getBaseInput$app_release().setText(stub.baseUrl());
        e.getKeyInput$app_release().setText("sk-mine");
        tap(root(e), "获取列表");
        // Fetching runs off the main thread, so this polls until the picker dialog lists the
        // stub's model.
        waitFor("model list", () -> dialogText().contains("stub-chat"));
        tap(dialog(), "stub-chat");
        tap(dialog(), "确定");
        assertEquals("已添加 1 个模型", toast());
        tap(root(e), "图片");
        tap(root(e), "保存");
        int[] at = new int[2];
        e.getConfirmBtn$app_release().getLocationOnScreen(at);
        // The ACTION_OUTSIDE event lands at the confirm button's location, as a real touch on 保存
        // would reach the open popup first. The next tap on 保存 must then close the menu rather
        // than reopen it.
        MotionEvent outside = MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, at[0] + 1, at[1] + 1, 0);
        e.getSaveMenu$app_release().getContentView().getRootView().dispatchTouchEvent(outside);
        tap(root(e), "保存");
        assertNull("a second tap on 保存 closes the menu", e.getSaveMenu$app_release());
        save(e, "保存并设为当前");
        assertEquals("已保存并设为当前服务商", toast());
        assertTrue(e.isFinishing());
        String id = ApiConfig.INSTANCE.providerId();
        assertEquals("我的服务", ApiConfig.INSTANCE.providerById(id).getLabel());
        assertTrue(ApiConfig.INSTANCE.modelCapabilities(id, "stub-chat").contains("image"));

        send("用新的服务商");
        await(null);
        // The turn after saving must go to the new provider with model stub-chat, checked on the
        // last recorded request.
        assertEquals("stub-chat", stub.requests.get(stub.requests.size() - 1).getString("model"));
    }

    @Test
    public void invalidInputFailedFetchModelEditsAndPresetLocks() throws Exception {
        ModelEditActivity e = addNew();
        // An empty form is refused with a toast before anything else is checked.
        save(e, "仅添加");
        assertEquals("请填写地址和密钥", toast());
        // Port 1 on localhost, so the fetch fails and its error toast is awaited.
        e.getBaseInput$app_release().setText("http://127.0.0.1:1/v1");
        e.getKeyInput$app_release().setText("sk-x");
        save(e, "仅添加");
        assertEquals("请填写模型名", toast());
        tap(root(e), "获取列表");
        waitFor("fetch failure", () -> toast().startsWith("获取模型列表失败："));

        e.getModelInput$app_release().setText("m-1");
        // Adding the same model twice gives the duplicate toast instead of a second entry.
        tap(root(e), "+");
        tap(root(e), "+");
        assertEquals("模型已在列表中", toast());
        e.getModelInput$app_release().setText("m-2");
        tap(root(e), "+");
        View row = (View) find(root(e), "m-1").getParent().getParent();
        ViewGroup g = (ViewGroup) row;
        // The last child of the m-1 row removes it. The input is cleared, so the saved list is
        // just ["m-2"].
        g.getChildAt(g.getChildCount() - 1).performClick();
        e.getModelInput$app_release().setText("");
        save(e, "仅添加");
        String id = ApiConfig.INSTANCE.providers().stream().filter(p -> p.getId().startsWith("custom_")).findFirst().get().getId();
        assertEquals(java.util.List.of("m-2"), ApiConfig.INSTANCE.providerById(id).getModels());
        // "仅添加" stores the provider, whose id starts with custom_, without making it current.
        assertFalse(id.equals(ApiConfig.INSTANCE.providerId()));

        // Pause and resume bring the list back to the foreground before a preset row is opened.
        list.pause().resume();
        tap(root(list.get()), "DeepSeek");
        ModelEditActivity preset = next(list.get(), ModelEditActivity.class);
        assertFalse(preset.getNameInput$app_release().isEnabled());
        assertTrue(text(root(preset)).contains("预置服务商的名称不可修改"));
        assertTrue(text(root(preset)).contains("预置服务商的模型能力由应用决定，不可修改"));
    }
}
