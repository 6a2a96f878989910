/*
 * Drives the voice features through the running app: the automatic read-aloud toggle in the title
 * bar and the replay speaker under a reply, the voice card in Settings, an HTTP speech engine
 * chosen on the appearance screen, and hold-to-speak recording on the speak bar. Speech, playback
 * and recording go through Robolectric shadows, except the HTTP engine, which talks to a local
 * SpeechStub. VoiceSpeaker is a process-wide singleton, so every test releases it afterwards, and
 * freshProcess also clears its stored context to mimic a restart.
 */
package io.github.dalvatro.nyral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends MediaHarness {
    /**
     * Only the HTTP voice test creates this, so it stays null elsewhere and the teardown checks
     * for that.
     */
    private stubs.SpeechStub speech;

    @After
    public void closeSpeech() {
        if (speech != null) speech.close();
        // Releasing the singleton speaker keeps one test's engine and playing state out of the
        // next test.
        VoiceSpeaker.INSTANCE.release();
    }

    /** The app process starts again: the speaker keeps nothing from before. */
    private static void freshProcess() throws Exception {
        VoiceSpeaker.INSTANCE.release();
        // The static appCtx is cleared by reflection, so the set call takes null as its receiver;
        // without this the speaker would keep the previous activity's context.
        Field ctx = VoiceSpeaker.class.getDeclaredField("appCtx");
        ctx.setAccessible(true);
        ctx.set(null, null);
    }

    private static int voiceListeners() throws Exception {
        // Counts the static listener set in VoiceState, letting a test see whether rebinding views
        // leaves extra observers registered.
        Field f = VoiceState.class.getDeclaredField("listeners");
        f.setAccessible(true);
        return ((Set<?>) f.get(null)).size();
    }

    private View replayIcon() {
        View[] found = new View[1];
        // Every matching view overwrites found[0], so with several replies the last one in
        // traversal order wins.
        walk(a.getChatRec(), v -> {
            if (a.getString(R.string.cd_replay).equals(v.getContentDescription())) found[0] = v;
        });
        assertNotNull(found[0]);
        return found[0];
    }

    private static void walk(View v, java.util.function.Consumer<View> f) {
        // Pre-order, depth-first visit of the view and all of its descendants.
        f.accept(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), f);
    }

    /** The system engine comes up for the newest TextToSpeech the app made. */
    private ShadowTextToSpeech engineReady() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull("the app made a TextToSpeech", tts);
        // The shadow engine never reports readiness by itself; the test delivers SUCCESS to the
        // app's init listener so any speech queued while waiting can start.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts);
    }

    private void openFromDrawer(int label) {
        MainUiDrawerKt.openDrawer(a);
        idle(500);
        tap(a.getWindow().getDecorView(), a.getString(label));
    }

    @Test
    public void autoReadAloudSpeaksTheReplySentenceBySentenceStopsAndReplaysAfterRestart() throws Exception {
        // Starting without a stored context shows that the speaker can come up from the activity
        // alone.
        freshProcess();
        startWith();
        // Makes the shadow engine report Simplified Chinese as available, so the app does not
        // treat the language as missing.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        TextView title = a.getMainTitleText$app_release();
        ViewGroup bar = (ViewGroup) title.getParent();
        // The view right after the title in the top bar is the read-aloud toggle, and the toast
        // confirms the new state.
        bar.getChildAt(bar.indexOfChild(title) + 1).performClick();
        assertEquals(a.getString(R.string.voice_auto_on), ShadowToast.getTextOfLatestToast());

        send("第一句讲清情况。第二句补上细节。第三句给出结论。第四句说明下一步的安排。");
        await(null);
        // The engine is readied only after the turn ends, so the reply has to wait in a queue
        // until init and then be spoken.
        ShadowTextToSpeech tts = engineReady();
        List<String> spoken = tts.getSpokenTextList();
        // More than one spoken item shows the reply was split into pieces instead of being sent as
        // a single utterance.
        assertTrue(spoken.toString(), spoken.size() > 1);
        assertTrue(spoken.toString(), String.join("", spoken).contains("第三句给出结论"));
        // turning read-aloud off in the title bar stops the speech
        bar.getChildAt(bar.indexOfChild(title) + 1).performClick();
        assertEquals(a.getString(R.string.voice_auto_off), ShadowToast.getTextOfLatestToast());
        assertTrue(tts.isStopped());
        assertFalse(VoiceState.INSTANCE.getPlaying());
        // the speaker under the reply that has just finished reads it again; a second tap stops it
        int said = tts.getSpokenTextList().size();
        View speaker = replayIcon();
        speaker.performClick();
        // the engine starts the first pieces (it finishes at once here, so run only those tasks)
        for (int i = 0; i < 50 && !VoiceState.INSTANCE.getPlaying(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(String.join("", tts.getSpokenTextList().subList(said, tts.getSpokenTextList().size())).contains("第一句讲清情况"));
        assertTrue(VoiceState.INSTANCE.getPlaying());
        speaker.performClick();
        assertTrue(tts.isStopped());
        assertFalse(VoiceState.INSTANCE.getPlaying());

        // A second restart makes replay-after-restart depend on the stored reply rather than on
        // anything the speaker kept in memory.
        freshProcess();
        start();
        // rebinding the chat list leaves no replay icon listening to the playing state
        int listening = voiceListeners();
        for (int i = 0; i < 3; i++) {
            a.getChatRec().getAdapter().notifyDataSetChanged();
            idle(100);
        }
        // Three full rebinds must leave the listener count where it started; a leak would add
        // observers on each bind.
        assertEquals(listening, voiceListeners());
        replayIcon().performClick();
        // After the release a new TextToSpeech is made, so the new instance has to be readied
        // again.
        tts = engineReady();
        assertTrue(tts.getSpokenTextList().toString(), String.join("", tts.getSpokenTextList()).contains("第一句讲清情况"));
    }

    @Test
    public void settingsVoiceCardSetsSwitchSpeedAndLength() throws Exception {
        startWith();
        openFromDrawer(R.string.settings_title);
        // The drawer tap only records an intent, so the Settings screen is built from that intent
        // here.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        View root = settings.getWindow().getDecorView();
        // The card title depends on the current switch state, so the test reads it first and works
        // whichever way it starts.
        boolean was = VoiceConfig.INSTANCE.enabled(settings);
        View card = find(root, settings.getString(was ? R.string.settings_voice_on : R.string.settings_voice_off) + " · ");
        SwitchView[] sw = new SwitchView[1];
        // Climbs one parent at a time from the title until the subtree holds a SwitchView, then
        // takes the first one found in pre-order.
        while (sw[0] == null) {
            card = (View) card.getParent();
            walk(card, v -> {
                if (v instanceof SwitchView && sw[0] == null) sw[0] = (SwitchView) v;
            });
        }
        sw[0].performClick();
        assertEquals(!was, VoiceConfig.INSTANCE.enabled(settings));
        tap(root, "1.2x");
        assertEquals(1.2f, VoiceConfig.INSTANCE.rate(settings), 0.001f);
        tap(root, "0.8x");
        assertEquals(0.8f, VoiceConfig.INSTANCE.rate(settings), 0.001f);
        tap(root, settings.getString(R.string.settings_voice_limit_short));
        // The short choice stores 60, and the full choice below stores 0.
        assertEquals(60, VoiceConfig.INSTANCE.readLimit(settings));
        tap(root, settings.getString(R.string.settings_voice_limit_full));
        assertEquals(0, VoiceConfig.INSTANCE.readLimit(settings));
    }

    @Test
    public void httpVoiceReadsTheReplyAndAFailingOneEndsQuietly() throws Exception {
        speech = new stubs.SpeechStub(0, "sk-speech");
        startWith();
        // Points a provider named deepseek at the stub's base URL, so the HTTP engine's requests
        // reach the stub.
        ApiConfig.INSTANCE.saveProvider(new ApiConfig.Provider("deepseek", "DeepSeek", "openai", "", speech.baseUrl(),
                List.of("deepseek-chat"), Map.of(), Set.of(), true, "bearer", ""));
        VoiceConfig.INSTANCE.setDeepseekKey(a, "sk-speech");
        // Every clip the shadow player opens reports a 300 ms duration and no preparation delay,
        // so playback starts and ends promptly.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        openFromDrawer(R.string.appr_01);
        Activity appearance = Robolectric.buildActivity(AppearanceActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        tap(appearance.getWindow().getDecorView(), appearance.getString(R.string.appr_voice_title));
        // Choosing the female voice in the dialog is what sets the engine to deepseek, as the next
        // assertion checks.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), appearance.getString(R.string.appr_voice_female));
        assertEquals("deepseek", VoiceConfig.INSTANCE.ttsEngine(a));
        VoiceConfig.INSTANCE.setEnabled(a, true);

        boolean[] spoke = new boolean[1];
        VoiceState.INSTANCE.observe(on -> {
            // Because the values are ORed together, one true value stays set even after playback
            // has stopped.
            spoke[0] |= on;
            return kotlin.Unit.INSTANCE;
        });
        send("请念这一句。");
        await(null);
        long until = System.currentTimeMillis() + 15_000;
        // Waits up to 15 s for the state to have been on and then off again, meaning a clip played
        // to its end.
        while (System.currentTimeMillis() < until && !(spoke[0] && !VoiceState.INSTANCE.getPlaying())) {
            idle(50);
            Thread.sleep(20);
        }
        assertTrue(speech.inputs.toString(), String.join("", speech.inputs).contains("请念这一句"));
        assertTrue("played, then done", spoke[0] && !VoiceState.INSTANCE.getPlaying());

        // With a key the stub does not accept, the turn should produce no audio, and the stub's
        // input count must stay at asked.
        VoiceConfig.INSTANCE.setDeepseekKey(a, "sk-wrong");
        int asked = speech.inputs.size();
        spoke[0] = false;
        send("再念一句。");
        await(null);
        // Without a playback event to wait for, the test lets a fixed 3 s pass before checking
        // that nothing played.
        until = System.currentTimeMillis() + 3_000;
        while (System.currentTimeMillis() < until) {
            idle(50);
            Thread.sleep(20);
        }
        assertFalse("nothing plays", spoke[0] || VoiceState.INSTANCE.getPlaying());
        assertEquals(asked, speech.inputs.size());
    }

    @Test
    public void holdToSpeakSendsTheRecordingAndSlidingUpCancels() throws Exception {
        startWith("audio");
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int off, int size, boolean blocking) {
                try {
                    // The sleep paces reads at 32000 bytes per second, which is 16000 samples of 2
                    // bytes; a 3200-byte read takes 100 ms.
                    Thread.sleep(size * 1000L / 32000);
                } catch (InterruptedException e) {
                    return 0;
                }
                // Fills the buffer with a 300 Hz sine of amplitude 5000 as little-endian 16-bit
                // samples, where i / 2 is the sample index.
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = (short) (5000 * Math.sin(2 * Math.PI * 300 * (i / 2) / 16000.0));
                    data[off + i] = (byte) s;
                    data[off + i + 1] = (byte) (s >> 8);
                }
                return size;
            }
        });
        a.getMicBtn$app_release().performClick();
        TextView bar = a.getSpeakBar$app_release();
        assertEquals(View.VISIBLE, bar.getVisibility());

        touch(bar, MotionEvent.ACTION_DOWN, 900);
        Thread.sleep(1200);
        // Moving 80 dp above the press point puts the bar into its cancel state, and releasing
        // there sends nothing.
        touch(bar, MotionEvent.ACTION_MOVE, 900 - a.dp$app_release(80));
        assertEquals(a.getString(R.string.voice_cancel_hint), bar.getText().toString());
        touch(bar, MotionEvent.ACTION_UP, 900 - a.dp$app_release(80));
        Thread.sleep(300);
        idle(300);
        assertTrue(a.getMessages$app_release().isEmpty());

        touch(bar, MotionEvent.ACTION_DOWN, 900);
        Thread.sleep(1200);
        // Releasing where the press began sends the recording as an audio attachment that reaches
        // the model as input_audio.
        touch(bar, MotionEvent.ACTION_UP, 900);
        await(null);
        assertTrue(a.getMessages$app_release().get(0).getContent().startsWith("[音频](att://"));
        assertTrue(lastUserText().contains("<input_audio>"));
    }

    private void touch(View v, int action, float y) throws InterruptedException {
        // Down time, event time and meta state are 0, and x is fixed at 100; only the y value
        // matters to the bar.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, y, 0));
        idle(50);
        // Idling on both sides of the sleep lets the main looper and the recording thread each act
        // on the event.
        Thread.sleep(50);
        idle(50);
    }
}
