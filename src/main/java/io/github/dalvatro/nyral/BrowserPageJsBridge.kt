/*
 * Script traffic between the browser page and its WebView. The static *OnUi functions run on the
 * UI thread and are what BrowserJsRunnable and BrowserJsResultTask post: run evaluates a script,
 * load loads an address, inject keeps a script that runs after every page load, post runs a script
 * once the current load has finished, read evaluates the script held in the reference and stores
 * its value there, capture stores the current address. The page scripts all start with one helper
 * object (window.__nyral) that numbers the interactive elements of the page, so a later click or
 * type can find element i again.
 */
package io.github.dalvatro.nyral

import org.json.JSONObject
import org.json.JSONTokener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

class BrowserPageJsBridge(internal val page: BrowserPage) {

    companion object {
        // 一次扫描最多编号的元素数
        private const val MAX_ELEMENTS = 200

        // 页面内辅助对象: 扫描编号、命中检测、点击、输入、正文、滚动; 已装过则跳过
        private const val HELPERS = """(function(){if(window.__nyral)return;
var SEL='a[href],button,input:not([type=hidden]),textarea,select,summary,[role=button],[role=link],[role=tab],[role=menuitem],[role=checkbox],[role=option],[onclick],[contenteditable=""],[contenteditable=true]';
function vis(e){var r=e.getBoundingClientRect();if(r.width<2||r.height<2)return false;var s=getComputedStyle(e);return s.visibility!='hidden'&&s.display!='none'&&parseFloat(s.opacity||'1')>0.05;}
function txt(e){var t=e.innerText||e.value||e.getAttribute('aria-label')||e.getAttribute('placeholder')||e.getAttribute('title')||e.getAttribute('alt')||'';if(!t&&e.querySelector){var m=e.querySelector('img[alt]');if(m)t=m.alt;}return String(t).replace(/\s+/g,' ').trim().slice(0,80);}
window.__nyral={
el:function(i){return document.querySelector('[data-nyral-idx="'+i+'"]');},
scan:function(max){var old=document.querySelectorAll('[data-nyral-idx]');for(var k=0;k<old.length;k++)old[k].removeAttribute('data-nyral-idx');
var out=[],all=document.querySelectorAll(SEL),vh=window.innerHeight;
for(var j=0;j<all.length&&out.length<max;j++){var e=all[j];if(e.disabled||!vis(e))continue;var r=e.getBoundingClientRect(),i=out.length;e.setAttribute('data-nyral-idx',String(i));
var o={i:i,tag:e.tagName.toLowerCase(),text:txt(e)};if(e.tagName=='INPUT'||e.tagName=='TEXTAREA')o.type=e.type||'text';if(e.href)o.href=String(e.href).slice(0,160);if(r.bottom<0||r.top>vh)o.offscreen=true;out.push(o);}
return out;},
check:function(i){var e=this.el(i);if(!e)return {status:'missing',vx:0,vy:0,detail:''};
var r=e.getBoundingClientRect();if(r.top<0||r.bottom>window.innerHeight||r.left<0||r.right>window.innerWidth){e.scrollIntoView({block:'center',inline:'center'});r=e.getBoundingClientRect();}
var cx=r.left+r.width/2,cy=r.top+r.height/2,d=window.devicePixelRatio||1,h=document.elementFromPoint(cx,cy);
var ok=!!h&&(h===e||e.contains(h)||(h.tagName=='LABEL'&&h.control===e));
return {status:ok?'ok':(h?'covered':'offscreen'),vx:Math.round(cx*d),vy:Math.round(cy*d),detail:ok?txt(e):(h?h.tagName.toLowerCase()+' '+txt(h):''),l:Math.round(r.left*d),t:Math.round(r.top*d),w:Math.round(r.width*d),h:Math.round(r.height*d)};},
click:function(i){var e=this.el(i);if(!e)return 'missing';e.click();return 'ok';},
type:function(i,v){var e=this.el(i);if(!e)return 'missing';
if(e.isContentEditable){e.focus();e.innerText=v;}
else if(e.tagName=='TEXTAREA'||e.tagName=='SELECT'||(e.tagName=='INPUT'&&!/^(file|checkbox|radio|button|submit|reset|image)$/.test(e.type))){e.focus();var p=e.tagName=='TEXTAREA'?HTMLTextAreaElement.prototype:(e.tagName=='SELECT'?HTMLSelectElement.prototype:HTMLInputElement.prototype);var s=Object.getOwnPropertyDescriptor(p,'value');if(s&&s.set)s.set.call(e,v);else e.value=v;}
else return 'not_input';
e.dispatchEvent(new Event('input',{bubbles:true}));e.dispatchEvent(new Event('change',{bubbles:true}));return 'ok';},
text:function(max){var b=String(document.body?document.body.innerText:'');return {title:document.title,url:location.href,text:b.slice(0,max),total:b.length};},
scroll:function(d){window.scrollBy(0,d);var se=document.scrollingElement||document.documentElement;return {y:Math.round(window.scrollY),h:Math.round(se.scrollHeight),vh:window.innerHeight};}
};})();
"""

        internal fun scanScript(): String = HELPERS + "window.__nyral.scan($MAX_ELEMENTS)"
        internal fun checkScript(i: Int): String = HELPERS + "window.__nyral.check($i)"
        internal fun clickScript(i: Int): String = HELPERS + "window.__nyral.click($i)"
        internal fun existsScript(i: Int): String = HELPERS + "!!window.__nyral.el($i)"
        internal fun typeScript(i: Int, v: String): String = HELPERS + "window.__nyral.type($i," + JSONObject.quote(v) + ")"
        internal fun textScript(max: Int): String = HELPERS + "window.__nyral.text($max)"
        internal fun scrollScript(d: Int): String = HELPERS + "window.__nyral.scroll($d)"

        @JvmStatic
        fun runScriptOnUi(bridge: BrowserPageJsBridge, script: String) {
            bridge.page.web?.evaluateJavascript(script, null)
        }

        @JvmStatic
        fun loadScriptOnUi(bridge: BrowserPageJsBridge, script: String) {
            bridge.page.web?.loadUrl(script)
        }

        @JvmStatic
        fun injectScriptOnUi(bridge: BrowserPageJsBridge, script: String) {
            if (script !in bridge.injected) bridge.injected.add(script)
            runScriptOnUi(bridge, script)
        }

        @JvmStatic
        fun postScriptOnUi(bridge: BrowserPageJsBridge, script: String) {
            if (bridge.page.loading) bridge.queued.add(script) else runScriptOnUi(bridge, script)
        }

        /** ref holds the script on the way in and its decoded value on the way out. */
        @JvmStatic
        fun readResultOnUi(bridge: BrowserPageJsBridge, ref: AtomicReference<Any?>, latch: CountDownLatch) {
            val script = ref.get() as? String
            if (script == null) {
                latch.countDown()
                return
            }
            bridge.evaluate(script) { v ->
                ref.set(v)
                latch.countDown()
            }
        }

        @JvmStatic
        fun captureResultOnUi(bridge: BrowserPageJsBridge, ref: AtomicReference<Any?>, latch: CountDownLatch) {
            ref.set(bridge.page.web?.url ?: "")
            latch.countDown()
        }

        /** evaluateJavascript hands back JSON text: a string, an object, an array or null. */
        private fun decode(raw: String?): Any? {
            if (raw == null || raw == "null" || raw == "undefined") return null
            return try { JSONTokener(raw).nextValue() } catch (e: Exception) { raw }
        }
    }

    private val injected = ArrayList<String>()
    private val queued = ArrayList<String>()

    /** Evaluates script on the UI thread; cb gets the decoded value, or null without a WebView. */
    internal fun evaluate(script: String, cb: (Any?) -> Unit) {
        val w = page.web
        if (w == null) {
            cb(null)
            return
        }
        w.evaluateJavascript(script) { raw -> cb(decode(raw)) }
    }

    /** Worker-thread form of evaluate; null on timeout. */
    internal fun evalSync(script: String, ms: Long): Any? {
        val ref = AtomicReference<Any?>(script)
        if (!page.awaitUi(ms) { BrowserJsResultTask(this, ref, it, 0) }) return null
        return ref.get()
    }

    /** Worker-thread read of the current address. */
    internal fun currentUrlSync(ms: Long): String {
        val ref = AtomicReference<Any?>(null)
        page.awaitUi(ms) { BrowserJsResultTask(this, ref, it, 1) }
        return ref.get() as? String ?: ""
    }

    /** From the WebViewClient: runs the injected scripts and the ones that waited for this load. */
    internal fun onPageFinished() {
        for (s in injected) runScriptOnUi(this, s)
        val waiting = ArrayList(queued)
        queued.clear()
        for (s in waiting) runScriptOnUi(this, s)
    }
}
