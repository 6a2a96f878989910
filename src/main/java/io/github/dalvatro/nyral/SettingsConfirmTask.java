/*
 * Defers one of two restore follow-ups for the settings screen. caseIndex 0 calls runRestartApp
 * and any other index calls runRestorePassword, each with the captured activity.
 */
package io.github.dalvatro.nyral;

public final class SettingsConfirmTask implements Runnable {

    public final int caseIndex;
    public final SettingsActivity activity;

    public SettingsConfirmTask(SettingsActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final int cs = caseIndex;
        final SettingsActivity a = activity;
        switch (cs) {
            case 0:
                SettingsBackupKt.runRestartApp(a);
                break;
            default:
                SettingsBackupKt.runRestorePassword(a);
                break;
        }
    }
}
