/*
 * Sends every click from one View.OnClickListener class to one of many handlers, picked by the
 * integer kind. The owner and value objects stored at construction are cast to the types that
 * handler expects and passed with the clicked view. All three fields are final, so one router
 * always calls the same handler with the same arguments.
 */
package io.github.dalvatro.nyral;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import kotlin.jvm.functions.Function0;

public final class ClickRouter implements View.OnClickListener {
   /**
    * Picks the handler in onClick. Each of 0 to 18 has its own case, and every other value falls
    * to the update handler.
    */
   public final int kind;
   /**
    * Handler argument whose type depends on kind. For kinds 3, 5 and 15 it holds the activity
    * while owner holds the PermSpec or EditText, the reverse of most cases.
    */
   public final Object value;
   public final Object owner;

   /**
    * Shortcut for kind 1. It stores the TextView as value and the BrowserPage as owner, which
    * matches the casts in case 1.
    */
   public ClickRouter(TextView value, BrowserPage owner) {
      this.kind = 1;
      this.value = value;
      this.owner = owner;
   }

   /**
    * Takes kind last and owner before value. Nothing checks that the objects fit the casts for
    * that kind, so a mismatch only shows up as a ClassCastException when the view is clicked.
    */
   public ClickRouter(Object owner, Object value, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.value = value;
   }

   @Override
   public final void onClick(View view) {
      // Each case casts owner and value, forwards them with the clicked view and returns, so
      // exactly one handler runs per click.
      switch (this.kind) {
         case 0:
            BrowserPageEnginesKt.openEngineEditor((BrowserPage)this.owner, (String)this.value, view);
            return;
         case 1:
            BrowserPageEnginesKt.onHomeGoClick((TextView)this.value, (BrowserPage)this.owner, view);
            return;
         case 2:
            FileListCardsKt.onFileCardClick((FileListActivity)this.owner, (File)this.value, view);
            return;
         case 3:
            GuidePermsKt.onPermRowClicked((PermSpec)this.owner, (GuideActivity)this.value, view);
            return;
         case 4:
            KbMorePopupKt.dismissAndInvoke((KnowledgeBaseActivity)this.owner, (Function0)this.value, view);
            return;
         case 5:
            KnowledgeBaseActivity.onClearSearchClick((EditText)this.owner, (KnowledgeBaseActivity)this.value, view);
            return;
         case 6:
            LogActivity.b((LogActivity)this.owner, (Dialog)this.value, view);
            return;
         case 7:
            MainActivityRichBubbleKt.showProgressHistoryDialog((MainActivity)this.owner, (List)this.value);
            return;
         case 8:
            MainActivitySecurityRowsKt.retryErrorCard((MainActivity)this.owner, (ChatRow.Error)this.value, view);
            return;
         case 9:
            MainActivitySessionKt.openSession((MainActivity)this.owner, ((MemoryDb.SessionInfo)this.value).getId(), null);
            return;
         case 10:
            McpConfigActivity.onPresetClick((McpConfigActivity)this.owner, (McpConfigStore.McpPreset)this.value, view);
            return;
         case 11:
            MemoryMultiKt.dismissMenuAndInvoke((MemoryListActivity)this.owner, (Function0)this.value, view);
            return;
         case 12:
            ((MemorySummaryActivity)this.owner).copyToClipboard((String)this.value, view);
            return;
         case 13:
            ModelConfigActivity.onProviderClick((ModelConfigActivity)this.owner, (ApiConfig.Provider)this.value, view);
            return;
         case 14:
            ModelEditSaveKt.dismissSaveMenuAndInvoke((ModelEditActivity)this.owner, (Function0)this.value, view);
            return;
         case 15:
            PermissionsActivity.a((PermSpec)this.owner, (PermissionsActivity)this.value, view);
            return;
         case 16:
            SecurityUi.dismissAndInvoke((Dialog)this.owner, (Function0)this.value, view);
            return;
         case 17:
            TimerTaskActivity.onTaskCardClick((TimerTaskActivity)this.owner, (TimerTaskDb.Task)this.value, view);
            return;
         case 18:
            TimerTaskDetailActivity.onAllowCardClick((TimerTaskDetailActivity)this.owner, (TimerTaskDb.Task)this.value, view);
            return;
         // Reached for kind 19 and for any value the cases do not list, including negative ones.
         default:
            UpdateViewsKt.onReleaseClick((UpdateActivity)this.owner, (UpdateChecker.Release)this.value, view);
      }
   }
}
