/*
 * Receives a broadcast and only writes an info log entry under the TaskService tag, changing no
 * state.
 */
package io.github.dalvatro.nyral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class TaskDismissReceiver extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
      Log.i("TaskService", "Live Updates 通知被用户划走, 清理胶囊态");
   }
}
