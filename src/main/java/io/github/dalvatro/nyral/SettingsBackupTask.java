/*
 * Defers one of two backup-related steps for the settings screen, using a captured text. caseIndex
 * 0 shows the text through showToast, and any other index passes it to runConfirmRestore.
 */
package io.github.dalvatro.nyral;

public final class SettingsBackupTask implements Runnable {

    public final int caseIndex;
    public final SettingsActivity activity;
    /**
     * What this holds depends on the branch: the toast message in case 0, the argument to
     * runConfirmRestore otherwise.
     */
    public final String text;

    public SettingsBackupTask(SettingsActivity activity, String text, int caseIndex) {
        this.caseIndex = caseIndex;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (caseIndex) {
            case 0: {
                final SettingsActivity a = activity;
                final String txt = text;
                SettingsBackupKt.showToast(a, txt);
                return;
            }
            default: {
                final SettingsActivity a = activity;
                final String t = text;
                SettingsBackupKt.runConfirmRestore(a, t);
                return;
            }
        }
    }
}
