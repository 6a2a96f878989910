@file:JvmName("MainActivitySetupInitKt")
/*
 * Extension steps that set up MainActivity. initConfigs initialises the config singletons and
 * opens the database. finishCreate later reads that database through db and summary, so
 * initConfigs must run first. initThemeAndWindow applies the current theme and styles the system
 * bars. finishCreate posts the intro messages, reopens the newest session and starts background
 * work.
 */
package io.github.dalvatro.nyral

import android.graphics.Color
import android.util.Log
import android.view.View
import android.view.WindowManager

internal fun MainActivity.finishCreate() {
    TypewriterCenter.initFromSystem(this)
    if (SlowBall.isEnabled(this)) SlowBall.show(this)

    if (summary != null) appendSys(getString(R.string.ma_sys_loaded_summary))
    appendWelcomeIntro()

    val sess = db.listSessions(1, ModeConfig.modeValue())
    // Reopens the newest session for the current mode only when it already holds messages; an
    // empty latest session is not opened.
    if (sess.isNotEmpty() && db.loadSessionMessages(sess[0].id).isNotEmpty()) openSession(sess[0].id)

    DebugServer.init(this)
    DebugService.start(this)
    
    Thread(MainActivityRunnable(this, 16)).start()
}

internal fun MainActivity.initConfigs() {
    ApiConfig.init(this)
    MemoryApiConfig.init(this)
    TitleConfig.init(this)
    UploadConfig.init(this)
    PersonaConfig.init(this)
    ModeConfig.init(this)
    AvatarConfig.init(this)
    lastAvatarStamp = AvatarConfig.avatarStamp().also {
        Log.d("AVFIX", "init lastAvatarStamp=$it")
    }
    LogStore.init(this)
    MemoryKeeper.init(this)
    
    db = MemoryDb(this)
    summary = loadSummary(db)
    lastModeValue = ModeConfig.modeValue()
    
    // The lambda reads currentSessionTitle each time it is called, so the provider sees the title
    // current at that moment.
    MemoryTools.setSessionTitleProvider { currentSessionTitle }
}

internal fun MainActivity.initThemeAndWindow() {
    val theme = ThemeManager.INSTANCE.current(this)
    Ui.applyTheme(theme)
    applyBubbleTheme(theme)

    BUBBLE_USER = theme.bubbleUser
    BUBBLE_USER_TEXT = theme.bubbleUserText
    
    MainActivity.setInstance(this)
    
    ExoGate.INSTANCE.initByDevice(this)
    ExoGate.INSTANCE.sOnGateReleased = { chatRec?.post(MainActivityRunnable(this, 7)) }

    SecurityUi.register(this)
    SecurityUi.setOnQueueChanged { queue ->
        chatRec?.post(ActivityRunnable(this@initThemeAndWindow, queue, 1))
    }
    
    UpdateChecker.checkIfDue(this)

    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    
    window.statusBarColor = Ui.SURFACE
    window.navigationBarColor = Ui.SURFACE
    
    val bg = Ui.SURFACE
    // Plain average of the three channels: white (255,255,255) gives 255 and sets the light-bar
    // flags, while (30,30,30) gives 30 and leaves flags at 0.
    val luminance = (Color.red(bg) + Color.green(bg) + Color.blue(bg)) / 3
    val isLightBg = luminance >= 128
    
    var flags = 0
    if (isLightBg) {
        flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    }
    window.decorView.systemUiVisibility = flags
}
