/*
 * Decides which files a directory listing keeps. Kind 0 delegates to ArtifactStore.isMetaFile and
 * any other kind to ObsEvent.isQueueFile, returning that predicate's answer unchanged.
 */
package io.github.dalvatro.nyral;

import java.io.File;
import java.io.FileFilter;

/** File filter dispatching to one of two file predicates. */
public final class DispatchFileFilter implements FileFilter {
    public final int kind;

    public DispatchFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean accept(File f) {
        switch (kind) {
            case 0:
                return ArtifactStore.isMetaFile(f);
            default:
                return ObsEvent.isQueueFile(f);
        }
    }
}
