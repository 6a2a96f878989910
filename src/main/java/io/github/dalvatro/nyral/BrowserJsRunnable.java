/*
 * Wraps a bridge and a script string so that one of four script operations on BrowserPageJsBridge
 * can be posted as a Runnable. caseIndex picks run, load, inject or post, and the script is passed
 * through unchanged.
 */
package io.github.dalvatro.nyral;

public final class BrowserJsRunnable implements Runnable {

    public final int caseIndex;
    public final BrowserPageJsBridge bridge;
    public final String script;

    public BrowserJsRunnable(BrowserPageJsBridge bridge, String script, int caseIndex) {
        this.caseIndex = caseIndex;
        this.bridge = bridge;
        this.script = script;
    }

    @Override
    public final void run() {
        // Index 3 and every unlisted value choose postScriptOnUi.
        switch (caseIndex) {
            case 0:
                BrowserPageJsBridge.runScriptOnUi(bridge, script);
                break;
            case 1:
                BrowserPageJsBridge.loadScriptOnUi(bridge, script);
                break;
            case 2:
                BrowserPageJsBridge.injectScriptOnUi(bridge, script);
                break;
            default:
                BrowserPageJsBridge.postScriptOnUi(bridge, script);
                break;
        }
    }
}
