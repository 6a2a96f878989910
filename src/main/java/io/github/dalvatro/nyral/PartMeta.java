/*
 * Mutable holder for five values: url, total, etag, lastMod and got. Strings start empty rather
 * than null, total starts at -1 and got at 0, and the setters store whatever they receive without
 * checks.
 */
package io.github.dalvatro.nyral;

final class PartMeta {
    private String url;

    private long total;

    private String etag;

    private String lastMod;

    private long got;

    public PartMeta() {
        super();
        this.url = "";
        // Starting at -1 keeps an unset total distinguishable from a real size of zero.
        this.total = -1L;
        this.etag = "";
        this.lastMod = "";
    }

    public final String getEtag() {
        return this.etag;
    }

    public final long getGot() {
        return this.got;
    }

    public final String getLastMod() {
        return this.lastMod;
    }

    public final long getTotal() {
        return this.total;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setEtag(String etag) {
        this.etag = etag;
    }

    public final void setGot(long got) {
        this.got = got;
    }

    public final void setLastMod(String lastMod) {
        this.lastMod = lastMod;
    }

    public final void setTotal(long total) {
        this.total = total;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
