/*
 * Runnable that carries one of two jobs, picked by which constructor built it. The AudioRecord
 * constructor sets kind 0, and run hands index, activity, recorder and buffer to
 * MainActivityVoiceKt.recordAudio. The File constructor sets kind 1, and run hands context, file,
 * string and index to UiThumbBgKt.buildThumb. The shared fields host, payload and extra change
 * meaning with kind.
 */
package io.github.dalvatro.nyral;

import android.content.Context;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;

// 后台任务：kind 0 = 录音数据处理，kind 1 = 缩略图生成
public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Context host;
    public final int index;
    public final Object payload;
    public final Object extra;

    /**
     * Kind 1 stores the File in payload and the String in extra, which is the order the default
     * branch casts them back.
     */
    public BackgroundTask(Context context, File file, String str, int i) {
        this.kind = 1;
        this.host = context;
        this.payload = file;
        this.extra = str;
        this.index = i;
    }

    /**
     * Kind 0 stores the MainActivity as host so run can cast it back. The recorder goes into
     * payload and the output buffer into extra.
     */
    public BackgroundTask(int i, MainActivity mainActivity, AudioRecord audioRecord, ByteArrayOutputStream byteArrayOutputStream) {
        this.kind = 0;
        this.index = i;
        this.host = mainActivity;
        this.payload = audioRecord;
        this.extra = byteArrayOutputStream;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.host;
                AudioRecord audioRecord = (AudioRecord) this.payload;
                ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) this.extra;
                MainActivityVoiceKt.recordAudio(this.index, mainActivity, audioRecord, byteArrayOutputStream);
                return;
            // Every kind other than 0 is treated as the thumbnail job. Only the two constructors
            // set kind, so it is always 1 here.
            default:
                File file = (File) this.payload;
                String str = (String) this.extra;
                int index = this.index;
                UiThumbBgKt.buildThumb(this.host, file, str, index);
                return;
        }
    }
}
