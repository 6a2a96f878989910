/*
 * The chat screen, the app's launcher. It holds the views and state that the MainActivity*
 * extension files build and share; onCreate runs their setup steps in the order their own
 * dependencies need (configs, theme, Markwon, root layout, chat list, body and input, browser
 * controllers, gestures, panels, insets, then finishCreate), and the lifecycle callbacks hand
 * results and state changes back to them.
 */
package io.github.dalvatro.nyral

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.Choreographer
import android.view.GestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.FileProvider
import io.noties.markwon.Markwon
import java.io.File
import java.lang.ref.WeakReference

/**
 * Holds the views, controllers and flags that the MainActivity* extension functions share. Most
 * views are lateinit and exist only after their setup step in onCreate has run, so code that can
 * run earlier goes through the *IsInit and *OrNull helpers below.
 */
class MainActivity : Activity() {

    companion object {
        /**
         * Held weakly so a destroyed activity can still be garbage collected. instance returns
         * null once the referent is collected, or after onDestroy clears it.
         */
        private var instanceRef: WeakReference<MainActivity>? = null

        val instance: MainActivity? get() = instanceRef?.get()

        /**
         * Replaces any activity registered before. onDestroy clears the reference only while it
         * still points at that same activity, so a newer registration outlives an older instance's
         * destruction.
         */
        fun setInstance(a: MainActivity) { instanceRef = WeakReference(a) }

        /** Deletes a MediaStore row (a cancelled camera shot) off the UI thread. */
        @JvmStatic fun deleteContentUri(a: MainActivity, uri: Uri) {
            // Runs on a new thread for each call and reports nothing back. A failed delete is
            // swallowed.
            Thread { try { a.contentResolver.delete(uri, null, null) } catch (_: Exception) {} }.start()
        }

        /**
         * Re-applies a padding request that applyBottomOcclusion parked because shrinking was not
         * allowed then. A value of -1 means nothing is waiting. If shrinking is still not allowed,
         * the call just parks the same value again.
         */
        @JvmStatic fun flushBottomPadding(a: MainActivity) {
            if (a.pendingBottomPad >= 0) a.applyBottomOcclusion(a.pendingBottomPad)
        }

        @JvmStatic fun startPermissionGuide(a: MainActivity) = MainActivityPermissionGuideKt.runFirstRunPermissionGuide(a)
    }

    // ---- views built by the setup steps ----
    internal lateinit var root: FrameLayout
    internal lateinit var bgLayer: FrameLayout
    internal lateinit var main: LinearLayout
    lateinit var titleBar: LinearLayout
    lateinit var titleBarBg: GradientDrawable
    internal lateinit var mainTitleText: TextView
    internal lateinit var statusWrap: LinearLayout
    internal lateinit var statusDot: View
    internal lateinit var statusModel: TextView
    internal lateinit var statusCtx: TextView
    internal var browserActionText: TextView? = null
    internal var statusStripReady = false
    lateinit var statusSpacer: View
    lateinit var statusWrapBg: GradientDrawable
    internal lateinit var chatAdapter: ChatAdapter
    lateinit var chatRec: NyralRecyclerView
    internal val chatRows = ArrayList<ChatRow>()
    internal lateinit var bodyWrap: LinearLayout
    internal lateinit var chatArea: FrameLayout
    lateinit var overlayHost: FrameLayout
    internal var jumpFab: TextView? = null
    internal lateinit var dockContent: LinearLayout
    internal lateinit var attachPreviewWrap: HorizontalScrollView
    internal lateinit var attachPreviewRow: LinearLayout
    lateinit var inputBar: LinearLayout
    lateinit var inputBarBg: GradientDrawable
    lateinit var inputRowBar: LinearLayout
    lateinit var input: EditText
    internal lateinit var modelBtn: Button
    internal lateinit var speakBar: TextView
    internal lateinit var micBtn: Button
    internal lateinit var attachBtn2: ImageView
    lateinit var attachWrap: FrameLayout
    internal lateinit var attachBtn: ImageView
    internal lateinit var sendBtn: ImageView
    internal lateinit var stopBtn: ImageView
    internal lateinit var memDot: View
    var memDotReady = false
    lateinit var attachRow: LinearLayout
    lateinit var attachRowBg: GradientDrawable
    var attachCameraEntry: View? = null
    var attachAlbumEntry: View? = null
    lateinit var drawerMask: View
    lateinit var drawerPanel: View
    var drawerBody: View? = null
    lateinit var sessionList: LinearLayout
    lateinit var browserBarSeg: LinearLayout
    lateinit var browserBarPanel: TextView
    lateinit var browserBarTakeover: TextView
    var browserCaption: View? = null
    var captionMask: View? = null
    var captionPanel: View? = null
    lateinit var tokenMask: View
    var tokenPanel: LinearLayout? = null
    lateinit var tokenPanelCtx: TextView
    lateinit var tokenPanelSess: TextView
    internal lateinit var searchWrap: View
    internal var gatePopup: PopupWindow? = null
    var gateStatusTv: TextView? = null
    var gateDot: View? = null
    var gateModeListener: ((String) -> Unit)? = null
    internal var securitySheetHost: FrameLayout? = null
    internal var securitySheetReqId: String? = null
    internal var modelPopup: PopupWindow? = null
    internal var modelClosing = false
    internal var statusDropPanel: View? = null
    var statusDropAnchor: View? = null
    var statusDropAnim: ValueAnimator? = null
    var statusDropToken = 0

    // ---- controllers and shared objects ----
    lateinit var browserPage: BrowserPage
    internal lateinit var browserSlide: BrowserSlideController
    internal lateinit var drawerDrag: DrawerDragController
    internal lateinit var swipeDetector: GestureDetector
    lateinit var markwon: Markwon
    /**
     * Published as RenderHost.renderLock in onCreate, so every Markwon render that honours it
     * serialises on this one object.
     */
    val markwonRenderLock = Any()
    /**
     * Both controllers are built on first access rather than with the activity, and receive this
     * activity as their host.
     */
    internal val chatFlow by lazy { ChatFlowController(this) }
    internal val session by lazy { StreamUiBridge(this) }
    internal lateinit var db: MemoryDb
    var summary: String? = null

    // ---- drawer / sink ----
    var drawerP = 0f
    var drawerOpen = false
    var DRAWER_WIDTH = 0
    internal var mainSinkP = 0f
    var hamburgerSinkAnimator: ValueAnimator? = null
    var hamburgerSinkBase = 0f
    var hamburgerExclusionActive = false
    val autoSavedHinted: MutableSet<String> = HashSet()

    // ---- touch / scroll ----
    internal var touchDownX = 0f
    internal var touchDownY = 0f
    internal var touchSlopPx = 0
    internal var scrollUserScrolled = false
    internal var jumpFabAutoHidden = false
    var jumpFabHidePending: Runnable? = null
    internal var chatAlignPending = false

    // ---- IME ----
    internal var imeShown = false
    var inImeAnim = false
    var imeTargetShown = false
    internal var imeFollowBottom = false
    internal var imeHeightField = 0
    internal var imeHeightPending = 0
    internal var bodyWrapFullH = 0
    internal var bodyWrapFullClean = 0
    var padShrinkAllowed = false
    /**
     * Stays at -1 until a shrink is refused. It then holds the refused extra value for
     * flushBottomPadding.
     */
    var pendingBottomPad = -1

    // ---- session ----
    internal val messages = ArrayList<MemoryDb.SessionMsg>()
    internal var currentSessionId: Long? = null
    internal var currentSessionTitle: String? = null
    var currentSaved = false
    var sessionBaseSeq = 0
    /**
     * A value of -1 means no draft index is set.
     */
    var streamDraftIndex = -1
    var lastDraftSyncMs = 0L
    val sessionCollapsedKinds: MutableSet<Int> = HashSet()
    var lastModeValue = 0
    internal var activeAiHolder: AiBubbleHolder? = null
    val pendingAttachments: MutableList<LocalEngine.Attachment> = ArrayList()
    var voiceMode = false
    val recallSourceBySeq: MutableMap<Long, String> = HashMap()
    /**
     * A value of -1L means no recall source is active.
     */
    var activeRecallSrcSeq = -1L
    var activeRecallSource: String? = null
    /**
     * Reading this forces the lazy session bridge to be created if it does not exist yet.
     */
    internal val aiBusy: Boolean get() = session.aiBusy

    // ---- rendering ----
    val aiAvatarPool = ArrayList<View>()
    val aiRichSegPool = ArrayList<View>()
    val aiRichWrapPool = ArrayList<View>()
    var msgBubbleAlpha = 255
    var lastAvatarStamp = 0L
    /**
     * A plain object compared by identity, so it cannot collide with any real tag value.
     */
    internal val POOLED_BUBBLE_TAG = Any()
    /**
     * These forward to the package-level properties of the same names, so every reader sees one
     * shared value. The fully qualified names are required because the members shadow the
     * top-level ones.
     */
    internal val SYS_TEXT: Int get() = Ui.SUB
    internal var BUBBLE_USER_TEXT: Int
        get() = io.github.dalvatro.nyral.BUBBLE_USER_TEXT
        set(v) { io.github.dalvatro.nyral.BUBBLE_USER_TEXT = v }
    var BUBBLE_USER: Int
        get() = io.github.dalvatro.nyral.BUBBLE_USER
        set(v) { io.github.dalvatro.nyral.BUBBLE_USER = v }

    // ---- audio ----
    val audioBubbles: MutableList<WeakReference<TextView>> = ArrayList()
    internal val waveState = WaveState()
    internal var audioPlayer: MediaPlayer? = null
    internal var playingFileName: String? = null

    // ---- camera / permissions ----
    internal var pendingCameraUri: Uri? = null
    internal var pendingCameraFile: File? = null
    internal var firstRunGuideState = 0
    /** The chat screen was left for the settings page of a permission walk step (2-4). */
    internal var guidePageLeft = false
    /**
     * Distinct request codes that onActivityResult and onRequestPermissionsResult switch on. The
     * voice file uses 46 for the microphone request.
     */
    internal val REQ_CAMERA = 41
    internal val REQ_CAMERA_PERM = 42
    internal val REQ_MEDIA = 43
    internal val REQ_FILE = 44
    internal val REQ_GUIDE_PERMS = 45

    // ---- debug UI trace ----
    internal var uiTraceOn = false
    internal var uiTracePosted = false
    internal var uiTraceStartAt = 0L
    internal val uiTraceFrames = ArrayList<String>()
    /**
     * While uiTraceOn is set, each frame appends "elapsedMs rowCount busyFlag" and reposts itself.
     * Example: frameTimeNanos 5_000_000_000 becomes 5000 ms, minus uiTraceStartAt. Once tracing is
     * off, the callback stops reposting and clears uiTracePosted, so a later start can post it
     * again.
     */
    internal val uiTraceTick: Choreographer.FrameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!uiTraceOn) { uiTracePosted = false; return }
            uiTraceFrames.add("${(frameTimeNanos / 1_000_000L) - uiTraceStartAt} ${chatRows.size} ${if (session.aiBusy) 1 else 0}")
            // Drops the oldest line, so the buffer keeps at most the last 600 frames.
            if (uiTraceFrames.size > 600) uiTraceFrames.removeAt(0)
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /**
     * Truncates toward zero. For example, dp(6) at density 2.75 gives 16.5, which becomes 16.
     */
    internal fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** Bubble width cap in px: 82% of the chat width, at most 560dp. */
    internal fun chatMaxW(): Int {
        // Before the list has been laid out (width 0), the screen width stands in for it.
        val w = if (::chatRec.isInitialized && chatRec.width > 0) chatRec.width else resources.displayMetrics.widthPixels
        // Example: a 1080 px list at density 2.625 gives min(885, 1470) = 885. A 2560 px list
        // gives min(2099, 1470) = 1470.
        return minOf((w * 0.82f).toInt(), dp(560))
    }

    internal fun inputBarOrNull(): LinearLayout? = if (::inputBar.isInitialized) inputBar else null
    fun drawerPanelOrNull(): View? = if (::drawerPanel.isInitialized) drawerPanel else null
    fun browserPageOrNull(): BrowserPage? = if (::browserPage.isInitialized) browserPage else null

    /**
     * A lateinit property's isInitialized can only be read from code in the class that declares
     * it. The extension files therefore ask through these helpers.
     */
    fun titleBarIsInit() = ::titleBar.isInitialized
    fun titleBarBgIsInit() = ::titleBarBg.isInitialized
    fun inputBarIsInit() = ::inputBar.isInitialized
    fun inputBarBgIsInit() = ::inputBarBg.isInitialized
    fun inputIsInit() = ::input.isInitialized
    fun attachRowIsInit() = ::attachRow.isInitialized
    fun statusWrapBgIsInit() = ::statusWrapBg.isInitialized
    fun chatAdapterIsInit() = ::chatAdapter.isInitialized
    fun browserPageIsInit() = ::browserPage.isInitialized

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initConfigs()
        initThemeAndWindow()
        // Markwon is built before any setup step that renders text, and is handed to RenderHost
        // together with the shared lock.
        markwon = Markwon.builder(this).usePlugin(MainActivityMarkwonPlugin(this)).build()
        RenderHost.markwon = markwon
        RenderHost.renderLock = markwonRenderLock
        // A tapped attachment link opens the preview holding just that key, starting at index 0.
        MdSpannable.attLinkOpener = { key -> openAttachmentPreview(listOf(key), 0) }
        VoiceSpeaker.attach(this)
        touchSlopPx = ViewConfiguration.get(this).scaledTouchSlop
        // The setup calls must stay in this order, because later steps use views that earlier ones
        // assign.
        MainActivitySetupChatKt.setupRootLayout(this)
        MainActivitySetupChatKt.setupChatList(this)
        setupBodyAndInputArea()
        setupBrowserControllers()
        setupSwipeDetector()
        setupAttachPanelAndSideDrawer()
        setupBrowserBar()
        setupBrowserLayerAndCallbacks()
        setupTokenAndHamburgerPanels()
        setupSearch()
        setupSystemGestures()
        setupKeyboardInsets()
        finishCreate()
        refreshStatusStrip()
        updateInputMode()
        // 首次启动先走引导页（引导完成后记 guide_done，它有自己的权限步骤）；之后的启动才走权限引导。
        if (!getSharedPreferences("app_prefs", MODE_PRIVATE).getBoolean(GuideActivity.KEY_GUIDE_DONE, false)) {
            startActivity(Intent(this, GuideActivity::class.java))
        } else {
            // Posted to the root view, so it runs after onCreate has returned instead of inside
            // it.
            root.post(MainActivityRunnable(this, 10))
        }
        // A retry action can arrive with the launching intent as well as through onNewIntent.
        readRetryAction(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later getIntent calls return this newer intent.
        setIntent(intent)
        readRetryAction(intent)
    }

    /** 前台任务通知的「重试」(TaskService.ACTION_RETRY)：按最后一条用户消息重跑一轮。 */
    private fun readRetryAction(intent: Intent?) {
        // Only an exact action match triggers a retry; a null intent does nothing.
        if (intent?.action == TaskService.ACTION_RETRY) chatFlow.retryLast()
    }

    override fun onResume() {
        super.onResume()
        // Back from the settings page of walk step 2-4: the walk goes on once, and only when that
        // page's grant was given; otherwise it stops until the next launch.
        if (guidePageLeft) {
            guidePageLeft = false
            // The step is read and cleared first, so the walk resumes at most once per return from
            // settings.
            val waiting = firstRunGuideState
            firstRunGuideState = 0
            val granted = when (waiting) {
                2 -> Settings.canDrawOverlays(this)
                3 -> Environment.isExternalStorageManager()
                else -> packageManager.canRequestPackageInstalls()
            }
            if (granted) MainActivityPermissionGuideKt.startNextSpecialPermission(this)
        }
        // These refreshes run on every resume, so title, avatars, background and status pick up
        // any config changed while the screen was away.
        refreshChatAvatars()
        applyChatBackground()
        mainTitleText.text = TitleConfig.mainTitle()
        refreshDrawerTitles()
        val mode = ModeConfig.modeValue()
        // lastModeValue starts at 0, so the first resume with a non-zero mode also rebuilds the
        // input mode.
        if (mode != lastModeValue) { lastModeValue = mode; updateInputMode() }
        refreshStatusStrip()
        refreshVoiceButton()
    }

    override fun onPause() {
        super.onPause()
        // Marks that the screen is being left during a settings step, which the next onResume
        // checks.
        if (firstRunGuideState in 2..4) guidePageLeft = true
        // The streaming draft is flushed before saving, so the save includes the latest partial
        // reply.
        flushStreamingDraft(activeAiHolder)
        maybeSaveCurrent()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // The guide moves to its next step whether or not these permissions were granted.
            REQ_GUIDE_PERMS -> MainActivityPermissionGuideKt.startNextSpecialPermission(this)
            // A grant value of 0 is PackageManager.PERMISSION_GRANTED. Only the first result is
            // checked.
            REQ_CAMERA_PERM -> if (grantResults.isNotEmpty() && grantResults[0] == 0) MainActivityPickersKt.launchCamera(this)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_CAMERA -> {
                val file = pendingCameraFile
                // 媒体库建不了条目时，相机写进了 cacheDir/camera，经自己的 FileProvider 读回
                val uri = pendingCameraUri ?: file?.let { FileProvider.getUriForFile(this, "$packageName.files", it) }
                // Cleared before any check, so a later camera result never sees these values
                // again.
                pendingCameraUri = null
                pendingCameraFile = null
                // On a cancelled, unresolvable or empty shot, the leftover is removed. A
                // MediaStore row (URI but no file) is deleted off-thread, and a cache file is
                // deleted directly, which also covers its FileProvider URI.
                if (resultCode != RESULT_OK || uri == null || MainActivityPickersKt.cameraMediaSize(this, uri) <= 0L) {
                    if (uri != null && file == null) deleteContentUri(this, uri)
                    file?.delete()
                    return
                }
                AttachmentSender.sendUri(this, uri)
            }
            REQ_MEDIA, REQ_FILE -> {
                if (resultCode != RESULT_OK || data == null) return
                // A multi-selection arrives in clipData, and each item is sent in order. A single
                // pick arrives in data.
                val clip = data.clipData
                if (clip != null) {
                    for (i in 0 until clip.itemCount) AttachmentSender.sendUri(this, clip.getItemAt(i).uri)
                } else {
                    data.data?.let { AttachmentSender.sendUri(this, it) }
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back closes the open browser page first, then the drawer, and only then falls through to
        // the default behaviour.
        when {
            browserPageIsInit() && browserPage.open -> browserPage.close()
            drawerOpen -> closeDrawer()
            else -> @Suppress("DEPRECATION") super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Unregistered so that SecurityConfig no longer calls into this destroyed screen.
        gateModeListener?.let { SecurityConfig.removeModeListener(it) }
        gateModeListener = null
        // The identity check keeps a newer instance registered when an older one is destroyed.
        if (instance === this) instanceRef = null
        super.onDestroy()
    }
}
