/*
 * The first-run guide: a four-step onboarding screen built in code. A progress tab of four bars
 * sits on top, the current step's content scrolls in the middle and its buttons sit in a fixed
 * bottom bar. GuideStepsKt.showStep swaps the step; the step builders (GuideStep0..3) keep their
 * state in the fields below. Step 0 welcomes and asks for the agreements, step 1 picks a preset
 * provider, step 2 takes its API key and model, step 3 lists the permissions. finishGuide marks the
 * guide as done and hands over to the chat screen.
 */
package io.github.dalvatro.nyral

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** 首次启动引导页。 */
class GuideActivity : Activity() {

    companion object {
        /** app_prefs 中记录引导已完成的键。 */
        internal const val KEY_GUIDE_DONE = "guide_done"

        /**
         * Pads the guide's root clear of the status bar and the navigation bar (installed on
         * Android 15+, where windows are drawn edge to edge); the insets still reach the children.
         */
        @JvmStatic
        fun applyGuideInsets(v: View, insets: WindowInsets): WindowInsets {
            v.setPadding(0, insets.getInsets(WindowInsets.Type.statusBars()).top,
                0, insets.getInsets(WindowInsets.Type.navigationBars()).bottom)
            return insets
        }
    }

    // ---- shared by all steps ----
    internal var step = 0
    internal var rootContent: LinearLayout? = null
    internal var bottomBar: LinearLayout? = null
    internal val tabBars: MutableList<View> = ArrayList()

    // ---- step 0: agreed, privacy read, disclaimer read ----
    internal val agreeFlags = BooleanArray(3)

    // ---- step 1: preset provider cards (parallel lists, same indexes) ----
    internal val providerList: MutableList<ApiConfig.Provider> = ArrayList()
    internal val providerCardViews: MutableList<View> = ArrayList()
    internal val providerTitleViews: MutableList<TextView> = ArrayList()
    internal val providerSubViews: MutableList<TextView> = ArrayList()
    internal var selectedProvider: ApiConfig.Provider? = null

    // ---- step 2: key, connection test, model ----
    internal var keyInput: EditText? = null
    internal var keyStatus: TextView? = null
    internal var modelText: TextView? = null
    internal var modeBox: LinearLayout? = null
    /** The key whose connection test last passed; null when none has. */
    internal var checkedKey: String? = null
    internal var testing = false
    internal var saving = false
    /** Models the provider listed in the last passing test, for the provider they came from. */
    internal val fetchedModels: MutableList<String> = ArrayList()
    internal var fetchedFor: String? = null
    internal var selectedModel: String? = null

    // ---- step 3: permissions ----
    /** 1 root granted, -1 root refused, 0 not known. */
    internal var rootGranted = 0
    internal var deviceRooted = false
    internal val collapsedGroups: MutableSet<Int> = HashSet()
    internal var listBox: LinearLayout? = null
    internal var permSummary: TextView? = null
    internal var permProgressBar: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiConfig.init(this)
        ModeConfig.init(this)
        Ui.applyTheme(ThemeManager.INSTANCE.current(this))
        Ui.statusBar(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Ui.BG)
            if (Build.VERSION.SDK_INT >= 35) setOnApplyWindowInsetsListener(WindowInsetsListener(1))
        }
        root.addView(GuideStepsKt.buildTabBar(this).apply {
            setPadding(0, dp(16), 0, dp(8))
        }, LinearLayout.LayoutParams(-1, -2))

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(16))
        }
        root.addView(ScrollView(this).apply {
            isFillViewport = true
            setBackgroundColor(Color.TRANSPARENT)
            addView(content)
        }, LinearLayout.LayoutParams(-1, 0, 1f))

        val bottom = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(16))
        }
        root.addView(bottom, LinearLayout.LayoutParams(-1, -2))

        rootContent = content
        bottomBar = bottom
        setContentView(root)

        savedInstanceState?.getString("provider")?.let { id -> selectedProvider = ApiConfig.providerById(id) }
        savedInstanceState?.getBooleanArray("agree")?.copyInto(agreeFlags)
        GuideStepsKt.showStep(this, savedInstanceState?.getInt("step", 0) ?: 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("step", step)
        outState.putBooleanArray("agree", agreeFlags)
        selectedProvider?.let { outState.putString("provider", it.id) }
    }

    /** Coming back from a system settings page: the permission list shows the new state. */
    override fun onResume() {
        super.onResume()
        if (step == 3) GuidePermsKt.refreshPerms(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermCatalog.REQ_RUNTIME && step == 3) GuidePermsKt.refreshPerms(this)
    }

    /** Records that the guide is done and opens the chat screen unless it is already open. */
    internal fun finishGuide() {
        getSharedPreferences("app_prefs", MODE_PRIVATE).edit().putBoolean(KEY_GUIDE_DONE, true).apply()
        if (MainActivity.instance == null) startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
