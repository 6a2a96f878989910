/*
 * Defers a step for one captured object. caseIndex 0 runs ChatAdapter.runPending, 1 runs
 * runDeferred and 2 runs runAfterLayout, while any other value calls
 * MainActivityVoiceKt.runOnVoiceReady, the only branch outside ChatAdapter.
 */
package io.github.dalvatro.nyral;

public final class ChatAdapterTask implements Runnable {

    public final int caseIndex;
    public final kotlin.jvm.functions.Function0 bubble;

    public ChatAdapterTask(kotlin.jvm.functions.Function0 bubble, int caseIndex) {
        this.caseIndex = caseIndex;
        this.bubble = bubble;
    }

    @Override
    public final void run() {
        final int cs = caseIndex;
        final kotlin.jvm.functions.Function0 b = bubble;
        switch (cs) {
            case 0:
                ChatAdapter.runPending(b);
                break;
            case 1:
                ChatAdapter.runDeferred(b);
                break;
            case 2:
                ChatAdapter.runAfterLayout(b);
                break;
            default:
                MainActivityVoiceKt.runOnVoiceReady(b);
                break;
        }
    }
}
