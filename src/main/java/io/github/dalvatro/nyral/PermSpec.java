/*
 * Immutable description of one permission row: icon resource, name, description, a group constant,
 * three callbacks and two flags, all set once by the constructor and exposed through getters.
 * PermSpec never invokes required, granted or request itself; callers decide when to call the two
 * no-argument functions and the one-argument request.
 */
package io.github.dalvatro.nyral;

import android.app.Activity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class PermSpec {
    private final int iconRes;

    private final String name;

    private final String desc;

    /**
     * Meant to hold GROUP_BASE, GROUP_TIMER or GROUP_ADV, though the constructor accepts any int.
     */
    private final int group;

    private final Function0<Boolean> required;

    private final Function0<Boolean> granted;

    private final Function1<Activity, Unit> request;

    private final boolean isRoot;

    private final boolean manual;

    public static final int GROUP_BASE = 0;

    public static final int GROUP_TIMER = 1;

    public static final int GROUP_ADV = 2;

    public static final Companion Companion = new Companion(null);

    public PermSpec(int iconRes, String name, String desc, int group,
                    Function0<Boolean> required, Function0<Boolean> granted, Function1<Activity, Unit> request,
                    boolean isRoot, boolean manual) {
        this.iconRes = iconRes;
        this.name = name;
        this.desc = desc;
        this.group = group;
        this.required = required;
        this.granted = granted;
        this.request = request;
        this.isRoot = isRoot;
        this.manual = manual;
    }

    /**
     * Bit 0x80 of mask forces isRoot to false and bit 0x100 forces manual to false, covering the
     * eighth and ninth parameters; other bits are ignored.
     */
    public PermSpec(int iconRes, String name, String desc, int group,
                    Function0 required, Function0 granted, Function1 request,
                    boolean isRoot, boolean manual, int mask, DefaultConstructorMarker marker) {
        this(iconRes, name, desc, group, required, granted, request,
                (mask & 0x80) != 0 ? false : isRoot, (mask & 0x100) != 0 ? false : manual);
    }

    public final String getDesc() {
        return this.desc;
    }

    public final Function0<Boolean> getGranted() {
        return this.granted;
    }

    public final int getGroup() {
        return this.group;
    }

    public final int getIconRes() {
        return this.iconRes;
    }

    public final boolean getManual() {
        return this.manual;
    }

    public final String getName() {
        return this.name;
    }

    public final Function1<Activity, Unit> getRequest() {
        return this.request;
    }

    public final Function0<Boolean> getRequired() {
        return this.required;
    }

    public final boolean isRoot() {
        return this.isRoot;
    }

    /**
     * Holds no members and exists only as the Companion instance.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
            super();
        }
    }
}
