/*
 * Serves as the single entry point for the SSH tools, forwarding each call to the SshExecKt,
 * SshFilesKt or SshConnKt functions with the same arguments after null checks. It also holds the
 * one host key awaiting confirmation, as a pair of host id and key. That pair is shared by every
 * thread through a volatile field. sshTrustHost reads and clears it, while pendingFingerprint and
 * unknownHostPrompt only read it.
 */
package io.github.dalvatro.nyral;

import android.content.Context;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;

import java.security.Security;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class SshTools {
    public static final SshTools INSTANCE = new SshTools();
    /**
     * Holds at most one pending key: a newer one replaces the older, and null means nothing awaits
     * confirmation.
     */
    private static volatile Pair<String, HostKey> pendingHostKey;

    private SshTools() {
    }

    static {
        // Registers the BouncyCastle provider once per process, skipping it if "BC" is already
        // present; any failure here is swallowed, so the class still loads.
        try {
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when nothing is pending or the pair holds no key. The local copy keeps both
     * checks on the same pair even if another thread swaps the field.
     */
    public final String pendingFingerprint() {
        Pair<String, HostKey> pair = pendingHostKey;
        if (pair == null) {
            return null;
        }
        HostKey second = pair.getSecond();
        if (second != null) {
            return second.getFingerPrint(new JSch());
        }
        return null;
    }

    public final Pair<String, HostKey> getPendingHostKey$app_release() {
        return pendingHostKey;
    }

    public final void setPendingHostKey$app_release(Pair<String, HostKey> pair) {
        pendingHostKey = pair;
    }

    public final String run(Context context, String command) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(command, "command");
        return SshExecKt.sshRun(context, command);
    }

    /**
     * connName and docKw are not null-checked and are passed on as given, null included.
     */
    public final String runQuery(Context context, String command, String connName, int port, String docKw) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(command, "command");
        return SshExecKt.sshRunQuery(context, command, connName, port, docKw);
    }

    public final String upload(Context context, String arg) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(arg, "arg");
        return SshFilesKt.sshUpload(context, arg);
    }

    public final String download(Context context, String arg) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(arg, "arg");
        return SshFilesKt.sshDownload(context, arg);
    }

    public final String ls(Context context, String arg) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(arg, "arg");
        return SshFilesKt.sshLs(context, arg);
    }

    public final String addConfig(Context context, String arg) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(arg, "arg");
        return SshConnKt.sshAddConfig(context, arg);
    }

    public final String trustHost(Context context, String nameOrHost) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(nameOrHost, "nameOrHost");
        return SshConnKt.sshTrustHost(context, nameOrHost);
    }
}
