/*
 * Serves three buttons of the security center's radio group with one listener. Each click passes
 * the policy, the group, the activity and the clicked view to a static handler on
 * SecurityCenterActivity: caseIndex 0 calls the option handler, 1 the apply handler, and any other
 * value the cancel handler.
 */
package io.github.dalvatro.nyral;

import android.view.View;
import android.widget.RadioGroup;

public final class SecurityCenterClickListener implements View.OnClickListener {

    public final int caseIndex;
    public final kotlin.jvm.internal.Ref.ObjectRef policy;
    public final RadioGroup group;
    public final SecurityCenterActivity activity;

    public SecurityCenterClickListener(kotlin.jvm.internal.Ref.ObjectRef policy, RadioGroup group, SecurityCenterActivity activity, int caseIndex) {
        this.caseIndex = caseIndex;
        this.policy = policy;
        this.group = group;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Because default catches every unlisted index, an index such as 5 behaves as cancel
        // rather than being rejected.
        switch (caseIndex) {
            case 0: {
                final RadioGroup g = group;
                final SecurityCenterActivity a = activity;
                SecurityCenterActivity.onGroupOptionClick(policy, g, a, v);
                return;
            }
            case 1: {
                final RadioGroup g = group;
                final SecurityCenterActivity a = activity;
                SecurityCenterActivity.onGroupApplyClick(policy, g, a, v);
                return;
            }
            default: {
                final RadioGroup g = group;
                final SecurityCenterActivity a = activity;
                SecurityCenterActivity.onGroupCancelClick(policy, g, a, v);
                return;
            }
        }
    }
}
