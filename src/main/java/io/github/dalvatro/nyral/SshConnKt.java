/*
 * Builds JSch sessions from stored SSH configs and handles two user actions around them: saving a
 * config from JSON, and trusting a host key that a failed connection left pending. connect wires a
 * PrefsHostKeyRepository into every JSch instance and turns on strict host key checking. A first
 * connection to an unknown host therefore fails, and unknownHostPrompt turns that failure into a
 * message carrying the fingerprint. The pending key is held in SshTools and must be set before
 * sshTrustHost can succeed. sshTrustHost writes it into the "trusted" set of the "ssh_known_hosts"
 * preferences and then clears it, and configs are read and written through SshConfigStore by name.
 */
package io.github.dalvatro.nyral;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class SshConnKt {
    /**
     * Returns a session that is already connected. JSchException propagates on auth, host key or
     * network failure. IllegalStateException is thrown when a proxy is set but no credential
     * exists on either host. Each call uses a fresh JSch, so identities added for one config never
     * carry over to another.
     */
    public static final Session connect(Context context, io.github.dalvatro.nyral.SshConfigStore.SshConfig cfg) throws JSchException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(cfg, "cfg");
        JSch j = new JSch();
        // The repository must be in place before getSession, since the session checks the server
        // key against it during connect.
        j.setHostKeyRepository(new PrefsHostKeyRepository(context));
        CharSequence priv = cfg.getPrivateKey();
        // Key auth is added only for a non-empty key; the passphrase bytes stay null when no
        // passphrase is stored.
        if (priv != null && priv.length() != 0) {
            String tag = "SshTools";
            Log.i(tag, "addIdentity: key len=" + cfg.getPrivateKey().length());
            byte[] bytes = cfg.getPrivateKey().getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            String passphrase = cfg.getPassphrase();
            byte[] bytes2 = passphrase != null ? passphrase.getBytes(Charsets.UTF_8) : null;
            j.addIdentity("cfg_key", bytes, null, bytes2);
        }
        com.jcraft.jsch.Session s = j.getSession(cfg.getUser(), cfg.getHost(), cfg.getPort());
        Intrinsics.checkNotNullExpressionValue(s, "getSession(...)");
        CharSequence charSequence = cfg.getPassword();
        // Only a non-empty password is set on the session; an empty or null one leaves password
        // auth unconfigured.
        if (charSequence != null && charSequence.length() != 0) {
            s.setPassword(cfg.getPassword());
        }
        // With "yes", a host whose key is not in the repository is rejected instead of being
        // added, which is the failure unknownHostPrompt reports.
        s.setConfig("StrictHostKeyChecking", "yes");
        if (cfg.getHasProxy()) {
            // The jump host may reuse the target's credentials, but at least one of them must be set
            CharSequence charSequence2 = cfg.getProxyPrivateKey();
            // The throw happens only when all four fields are null or empty; a proxy key alone, or
            // only a target password, is enough to go on.
            if ((charSequence2 == null || charSequence2.length() == 0)) {
                CharSequence charSequence3 = cfg.getProxyPassword();
                if ((charSequence3 == null || charSequence3.length() == 0)) {
                    CharSequence charSequence4 = cfg.getPrivateKey();
                    if ((charSequence4 == null || charSequence4.length() == 0)) {
                        CharSequence charSequence5 = cfg.getPassword();
                        if ((charSequence5 == null || charSequence5.length() == 0)) {
                            Log.e("SshTools", "proxy credential missing: 跳板机与目标机均未配置凭据");
                            throw new IllegalStateException("SSH 错误: 跳板机与目标机均未配置私钥/密码, 请填写跳板机私钥/密码(或目标机私钥/密码与跳板共用)");
                        }
                    }
                }
            }
            io.github.dalvatro.nyral.JschProxyJump proxy = new io.github.dalvatro.nyral.JschProxyJump(context, cfg);
            s.setProxy(proxy);
        }
        // The session gets a 20 s read timeout, and keepalives go every 30 s, so three unanswered
        // ones end the session after about 90 s of silence.
        s.setTimeout(20000);
        s.setServerAliveInterval(30000);
        s.setServerAliveCountMax(3);
        String tag2 = "SshTools";
        Log.i(tag2, "connecting session...");
        // The handshake has its own 15 s limit, separate from the session timeout above.
        s.connect(15000);
        Log.i(tag2, "session connected");
        return s;
    }

    /**
     * Accepts the known-hosts forms of the config's address; the id is trimmed but otherwise
     * compared exactly, case included. On port 22 the bare host also matches. For host "srv" on
     * port 2222, only "[srv]:2222" or "srv:2222" match, so a bare "srv" is refused.
     */
    private static final boolean hostKeyIdMatches(String id, io.github.dalvatro.nyral.SshConfigStore.SshConfig cfg) {
        List allowed;
        String k;
        if (cfg.getPort() == 22) {
            allowed = CollectionsKt.listOf(cfg.getHost(), "[" + cfg.getHost() + "]:22", cfg.getHost() + ":22");
        } else {
            allowed = CollectionsKt.listOf("[" + cfg.getHost() + "]:" + cfg.getPort(), cfg.getHost() + ":" + cfg.getPort());
        }
        k = StringsKt.trim(id).toString();
        return allowed.contains(k);
    }

    /**
     * Parses a JSON config, saves it under its name and returns a status line; bad JSON and
     * missing fields are reported in the returned text rather than thrown.
     */
    public static final String sshAddConfig(Context context, String arg) {
        JSONObject obj;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(arg, "arg");
        // Surrounding whitespace is trimmed before parsing, and any parse error returns a message
        // quoting the raw argument.
        try {
            obj = new JSONObject(StringsKt.trim(arg).toString());
        } catch (Exception e) {
            return "错误: 参数不是合法 JSON: " + arg;
        }
        String rawName = obj.optString("name", "");
        Intrinsics.checkNotNullExpressionValue(rawName, "optString(...)");
        String name = StringsKt.trim(rawName).toString();
        String rawHost = obj.optString("host", "");
        Intrinsics.checkNotNullExpressionValue(rawHost, "optString(...)");
        String host = StringsKt.trim(rawHost).toString();
        String rawUser = obj.optString("user", "");
        Intrinsics.checkNotNullExpressionValue(rawUser, "optString(...)");
        String user = StringsKt.trim(rawUser).toString();
        // name, host and user are trimmed and required; every other field is optional.
        if (name.length() == 0 || host.length() == 0 || user.length() == 0) {
            return "错误: 必填字段缺失, 需要 name(连接名)/host(主机)/user(用户名), 如 {\"name\":\"vps\",\"host\":\"<VPS_PUBLIC_IP>\",\"port\":22,\"user\":\"root\"}";
        }
        // optInt yields 22 when the key is absent or not numeric, and an out-of-range value such
        // as 0 or 70000 is also replaced by 22 rather than rejected.
        Object portValue = Integer.valueOf(obj.optInt("port", 22));
        if (1 > ((Number) portValue).intValue() || ((Number) portValue).intValue() >= 65536) {
            portValue = null;
        }
        int port = portValue != null ? ((Number) portValue).intValue() : 22;
        // Optional strings are kept untrimmed, and an empty or absent value becomes null so the
        // config treats it as unset.
        String password = obj.optString("password", "");
        if (password.length() == 0) {
            password = null;
        }
        String privateKey = obj.optString("privateKey", "");
        if (privateKey.length() == 0) {
            privateKey = null;
        }
        String passphrase = obj.optString("passphrase", "");
        if (passphrase.length() == 0) {
            passphrase = null;
        }
        String proxyHost = obj.optString("proxyHost", "");
        if (proxyHost.length() == 0) {
            proxyHost = null;
        }
        // The proxy port uses the same fallback to 22 for absent, non-numeric or out-of-range
        // values.
        Object proxyPortValue = Integer.valueOf(obj.optInt("proxyPort", 22));
        if (1 > ((Number) proxyPortValue).intValue() || ((Number) proxyPortValue).intValue() >= 65536) {
            proxyPortValue = null;
        }
        int proxyPort = proxyPortValue != null ? ((Number) proxyPortValue).intValue() : 22;
        String proxyUser = obj.optString("proxyUser", "");
        if (proxyUser.length() == 0) {
            proxyUser = null;
        }
        String proxyPassword = obj.optString("proxyPassword", "");
        if (proxyPassword.length() == 0) {
            proxyPassword = null;
        }
        String proxyPrivateKey = obj.optString("proxyPrivateKey", "");
        if (proxyPrivateKey.length() == 0) {
            proxyPrivateKey = null;
        }
        String proxyPassphrase = obj.optString("proxyPassphrase", "");
        if (proxyPassphrase.length() == 0) {
            proxyPassphrase = null;
        }
        io.github.dalvatro.nyral.SshConfigStore.SshConfig cfg = new io.github.dalvatro.nyral.SshConfigStore.SshConfig(name, host, port, user, password, privateKey, passphrase, proxyHost, proxyPort, proxyUser, proxyPassword, proxyPrivateKey, proxyPassphrase);
        // toMutableList gives a mutable copy, so the removal and append below work on it and
        // nothing changes in storage until save.
        List<SshConfigStore.SshConfig> all = CollectionsKt.toMutableList(io.github.dalvatro.nyral.SshConfigStore.INSTANCE.load(context));
        // existed only picks the status word; the replacement below happens either way.
        boolean existed = false;
        for (SshConfigStore.SshConfig existing : all) {
            if (Intrinsics.areEqual(existing.getName(), name)) {
                existed = true;
                break;
            }
        }
        // A config with the same name is replaced by the new one
        CollectionsKt.removeAll(all, (Function1<SshConfigStore.SshConfig, Boolean>) it -> Intrinsics.areEqual(it.getName(), name));
        // Appending after the removal moves a replaced config to the end of the list.
        all.add(cfg);
        io.github.dalvatro.nyral.SshConfigStore.INSTANCE.save(context, all);
        StringBuilder sb = new StringBuilder();
        sb.append(existed ? "已覆盖" : "已新增");
        sb.append(" SSH 连接 [").append(name).append("]: ");
        sb.append(user).append("@").append(host).append(":").append(port);
        if (cfg.getHasProxy()) {
            sb.append(" (经跳板 ").append(cfg.getProxyHost()).append(":").append(cfg.getProxyPort()).append(")");
        }
        sb.append("。连接名 ").append(name).append(" 可直接用于 ssh_run, 如 {\"command\":\"").append(name).append(":ls /\"}");
        return sb.toString();
    }

    /**
     * Confirms the pending host key for a saved connection and records it as trusted. Despite the
     * parameter name, the argument is compared only with config names, exactly.
     */
    public static final String sshTrustHost(Context context, String nameOrHost) {
        SshConfigStore.SshConfig found;
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(nameOrHost, "nameOrHost");
        Pair pend = io.github.dalvatro.nyral.SshTools.INSTANCE.getPendingHostKey$app_release();
        // Nothing is trusted unless a failed connection has left a key pending.
        if (pend == null) {
            return "当前没有待确认的主机密钥(需先触发一次 SSH 连接产生安全告警)";
        }
        Iterator<SshConfigStore.SshConfig> it = io.github.dalvatro.nyral.SshConfigStore.INSTANCE.load(context).iterator();
        while (true) {
            if (!it.hasNext()) {
                found = null;
                break;
            }
            SshConfigStore.SshConfig element = it.next();
            if (Intrinsics.areEqual(element.getName(), nameOrHost)) {
                found = element;
                break;
            }
        }
        SshConfigStore.SshConfig sshCfg = found;
        if (sshCfg == null) {
            return "未找到连接名 [" + nameOrHost + "]，请确认 SSH 配置中的连接名";
        }
        String pid = (String) pend.getFirst();
        // The pending key must belong to this config's host and port, so a connection name cannot
        // be used to trust a key that came from another server.
        if (!io.github.dalvatro.nyral.SshConnKt.hostKeyIdMatches(pid, sshCfg)) {
            return "连接 [" + nameOrHost + "] 的主机地址(" + sshCfg.getHost() + ":" + sshCfg.getPort() + ") 与待确认主机(" + pid + ") 不一致，已拒绝信任";
        }
        // The stored entry is the pending id and the fingerprint joined by one space, such as
        // "[srv]:2222 " followed by the fingerprint.
        String fingerprint = ((HostKey) pend.getSecond()).getFingerPrint(new JSch());
        SharedPreferences sp = context.getSharedPreferences("ssh_known_hosts", 0);
        String fingerprint2 = "trusted";
        Set s = sp.getStringSet(fingerprint2, SetsKt.emptySet());
        if (s == null) {
            s = SetsKt.emptySet();
        }
        // The set from getStringSet is copied before adding, since Android expects callers not to
        // modify the returned instance; trusting the same key twice adds no duplicate.
        Set s2 = CollectionsKt.toMutableSet(s);
        s2.add(((String) pend.getFirst()) + " " + fingerprint);
        // apply writes asynchronously, and the pending key is cleared right after, so a repeated
        // call reports that nothing is pending.
        context.getSharedPreferences("ssh_known_hosts", 0).edit().putStringSet("trusted", s2).apply();
        io.github.dalvatro.nyral.SshTools.INSTANCE.setPendingHostKey$app_release(null);
        return "已信任主机 " + ((String) pend.getFirst()) + " (指纹 " + fingerprint + "), 请重新执行原 SSH 命令";
    }

    /**
     * Builds the warning for a connection rejected by host key checking; it always yields some
     * fingerprint text.
     */
    public static final String unknownHostPrompt(SshConfigStore.SshConfig cfg, Exception e) {
        String fp;
        Intrinsics.checkNotNullParameter(cfg, "cfg");
        Intrinsics.checkNotNullParameter(e, "e");
        String message = e.getMessage();
        if (message == null) {
            message = "";
        }
        // The fingerprint is first read from the exception text as lowercase hex and colons.
        // Failing that, the pending key's fingerprint is used, and failing both, the literal "未知".
        MatchResult closingParenMatch = new Regex("fingerprint is ([0-9a-f:]+)").find(message, 0);
        if (closingParenMatch != null) {
            fp = closingParenMatch.getGroupValues().get(1);
        } else {
            fp = null;
        }
        if (fp == null) {
            Pair<String, HostKey> pending = io.github.dalvatro.nyral.SshTools.INSTANCE.getPendingHostKey$app_release();
            fp = (pending != null && pending.getSecond() != null) ? pending.getSecond().getFingerPrint(new JSch()) : null;
            if (fp == null) {
                fp = "未知";
            }
        }
        // The message names the connection by its config name, which is the argument sshTrustHost
        // looks up.
        return "SSH 安全告警: 主机 [" + cfg.getHost() + ":" + cfg.getPort() + "] 不在信任列表, 已拒绝连接(防中间人攻击)。主机密钥指纹: " + fp + "\n" + ("若确认是可信主机, 请回复「信任主机 " + cfg.getName() + "」或调用 security_set {\"ssh_trust\":\"") + cfg.getName() + "\"} 完成信任后重试。";
    }
}
