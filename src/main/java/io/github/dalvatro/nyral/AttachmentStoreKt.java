/*
 * Replaces an attachment and its metadata file together. It writes both to temp files in the
 * target's directory, moves any existing files aside as backups, then renames the temps into
 * place. On any failure it removes the new data file if it was already placed, renames the backups
 * back and deletes the temps before rethrowing. The steps run in this order: data temp, meta temp,
 * data backup, meta backup, data commit, meta commit.
 */
package io.github.dalvatro.nyral;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class AttachmentStoreKt {
    /**
     * writeTo receives the open stream for the data temp file; the stream is closed afterwards
     * here, so writeTo must not keep it.
     */
    public static final void writeAttachmentAtomically(File target, File metaTarget, String metaText, Function1 writeTo) throws IOException {
        Intrinsics.checkNotNullParameter(target, "target");
        Intrinsics.checkNotNullParameter(metaTarget, "metaTarget");
        Intrinsics.checkNotNullParameter(metaText, "metaText");
        Intrinsics.checkNotNullParameter(writeTo, "writeTo");
        File parent = target.getParentFile();
        if (parent == null) {
            throw new IOException("附件缺少父目录");
        }
        // Checking isDirectory again after mkdirs fails accepts a directory that was created by
        // someone else in the meantime.
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("无法创建附件目录: " + parent.getPath());
        }
        // The temp file sits in the same directory as the target, so renameTo never crosses
        // filesystems.
        File tmp = File.createTempFile(".attachment_", ".tmp", parent);
        File tmpMeta = null;
        File oldTarget = null;
        File oldMeta = null;
        boolean committed = false;
        try {
            Intrinsics.checkNotNull(tmp);
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                writeTo.invoke(out);
            } catch (Throwable e) {
                CloseableKt.closeFinally(out, e);
                throw e;
            }
            out.close();
            tmpMeta = File.createTempFile(".attachment_meta_", ".tmp", parent);
            Intrinsics.checkNotNull(tmpMeta);
            FileOutputStream metaOut = new FileOutputStream(tmpMeta);
            try {
                byte[] bytes = metaText.getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                metaOut.write(bytes);
            } catch (Throwable e) {
                CloseableKt.closeFinally(metaOut, e);
                throw e;
            }
            metaOut.close();
            // Existing files are renamed to uniquely named backups instead of being deleted, so
            // the old pair can be restored if a later step fails.
            if (target.exists()) {
                File backup = new File(parent, ".attachment_" + UUID.randomUUID() + ".bak");
                if (!target.renameTo(backup)) {
                    throw new IOException("无法备份附件: " + target.getName());
                }
                oldTarget = backup;
            }
            if (metaTarget.exists()) {
                File backupMeta = new File(parent, ".attachment_meta_" + UUID.randomUUID() + ".bak");
                if (!metaTarget.renameTo(backupMeta)) {
                    throw new IOException("无法备份附件 meta: " + metaTarget.getName());
                }
                oldMeta = backupMeta;
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("无法提交附件: " + target.getName());
            }
            // Set right after the data rename, so a failed meta rename also takes the new data
            // file out before the backup is restored.
            committed = true;
            if (!tmpMeta.renameTo(metaTarget)) {
                throw new IOException("无法提交附件 meta: " + metaTarget.getName());
            }
            tmp.delete();
            tmpMeta.delete();
            // Backups are deleted only after both renames succeed.
            if (oldTarget != null) {
                oldTarget.delete();
            }
            if (oldMeta != null) {
                oldMeta.delete();
            }
        } catch (Throwable th) {
            // Roll back: drop the committed file, restore backups, remove temp files.
            if (committed) {
                target.delete();
            }
            if (oldTarget != null) {
                // The return values of these restore renames are not checked; the original
                // exception is rethrown whatever they return.
                oldTarget.renameTo(target);
            }
            if (oldMeta != null) {
                oldMeta.renameTo(metaTarget);
            }
            tmp.delete();
            if (tmpMeta != null) {
                tmpMeta.delete();
            }
            throw th;
        }
    }
}
