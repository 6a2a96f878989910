/*
 * Acts as a shared click listener for many unrelated screens, each of which needs only one
 * captured object and the clicked view. The constructor fixes caseIndex and the object, and
 * onClick switches on the index and calls the matching static handler with both. A new handler
 * needs its own case before default, because default is bound to the channel button and would
 * otherwise absorb the new index.
 */
package io.github.dalvatro.nyral;

import android.view.View;

public final class AiBubbleActionClickListener implements View.OnClickListener {

    public final int caseIndex;
    /**
     * The same object is handed to whichever handler is chosen; what it holds depends on the case
     * selected.
     */
    public final kotlin.jvm.functions.Function0 bubble;

    public AiBubbleActionClickListener(kotlin.jvm.functions.Function0 bubble, int caseIndex) {
        this.caseIndex = caseIndex;
        this.bubble = bubble;
    }

    @Override
    public final void onClick(View v) {
        final int cs = caseIndex;
        final kotlin.jvm.functions.Function0 b = bubble;
        // Indices 0 to 23 each select one handler. Index 24 and every value outside that range,
        // negatives included, reach channelBtnClick, so an index past 23 runs the channel button
        // action.
        switch (cs) {
            case 0:
                AiBubbleInlineKt.runOnEdgeClick(b, v);
                break;
            case 1:
                AiBubbleThinkingKt.invokeToggleOnTap(b, v);
                break;
            case 2:
                AiBubbleThinkingKt.invokeToggleOnClick(b, v);
                break;
            case 3:
                AppearanceActivity.actionRowClick(b, v);
                break;
            case 4:
                AppearanceActivity.saveRowClick(b, v);
                break;
            case 5:
                ArtifactViewerActionsKt.runOnClick(b, v);
                break;
            case 6:
                FileListCardsKt.invokeIconActionClick(b, v);
                break;
            case 7:
                FileListCardsKt.invokeTypeTabClick(b, v);
                break;
            case 8:
                GenConfigActivity.onActionClick(b, v);
                break;
            case 9:
                GuideStep0Kt.onLinkClick(b, v);
                break;
            case 10:
                GuideWidgetsKt.onModeCardClick(b, v);
                break;
            case 11:
                KbRenderKt.runRowClick(b, v);
                break;
            case 12:
                LogActivity.onActionClick(b, v);
                break;
            case 13:
                MainActivitySetupPanelsKt.onEntryClick(b, v);
                break;
            case 14:
                MainUiDrawerKt.onDrawerItemClick(b, v);
                break;
            case 15:
                MediaPreviewGalleryKt.onGalleryActionClick(b, v);
                break;
            case 16:
                SettingsBackupKt.runOkClick(b, v);
                break;
            case 17:
                SettingsStatusKt.settingsItemClick(b, v);
                break;
            case 18:
                UiDialogKt.cancelClick(b, v);
                break;
            case 19:
                UiDialogKt.ghostClick(b, v);
                break;
            case 20:
                UiWidgetsKt.primaryBtnClick(b, v);
                break;
            case 21:
                UiWidgetsKt.dangerBtnClick(b, v);
                break;
            case 22:
                UiWidgetsKt.titleBarBackClick(b, v);
                break;
            case 23:
                UiWidgetsKt.lightBtnClick(b, v);
                break;
            default:
                UpdateViewsKt.channelBtnClick(b, v);
                break;
        }
    }
}
