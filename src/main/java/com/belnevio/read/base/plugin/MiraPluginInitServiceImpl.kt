/*
 * Sets up the plugin framework for the current process and sends plugin events to per-plugin
 * initialization. initialize runs doInit once per instance: it gates plugin downloads, starts
 * PluginSdk, schedules the download core (initMorpheus) either through LaunchScheduler or after
 * the first screen is shown, and preloads installed plugins. In mini-app and mini-game processes
 * it also loads appbrand synchronously. initMira builds the SDK config, registers two listeners
 * and may swap the application's class loader by reflection. When a plugin loads,
 * miraEventListener picks an init task by package name, while miraPluginEventListener turns
 * numeric status codes into lifecycle reports; volatile flags publish the init state to other
 * threads.
 */
package com.belnevio.read.base.plugin

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import autodownload.AutoDownloadManager
import autodownload.DownloadTask

import classloader.PatchedClassLoader

import com.aweme.im.saas.proxy.service.AwemeImProxyService
import com.bytedance.bdp.bdpbase.util.ProcessUtil
import com.bytedance.common.utility.NetworkUtils.CompressType
import com.bytedance.common.utility.concurrent.TTExecutors
import com.bytedance.covode.number.Covode
import com.bytedance.crash.CrashType
import com.bytedance.crash.Npth
import com.bytedance.framwork.core.monitor.MonitorUtils
import com.bytedance.mira.hook.delegate.MiraClassLoader
import com.bytedance.mira.hook.delegate.MiraInstrumentation
import com.bytedance.mira.log.MiraLogger
import com.bytedance.mira.plugin.Plugin
import com.bytedance.mira.pm.b
import com.bytedance.security.android.aopcheck.PolarisFileWrapper
import com.belnevio.base.ssconfig.template.MiraClassOpt
import com.belnevio.read.app.App
import com.belnevio.read.app.MainApplication
import com.belnevio.read.base.Args
import com.belnevio.read.base.mute.MuteInitServiceApi
import com.belnevio.read.base.ssconfig.SsConfigMgr
import com.belnevio.read.base.ssconfig.local.QualityOptExperiment
import com.belnevio.read.base.ssconfig.model.AwemeImFix
import com.belnevio.read.base.ssconfig.settings.template.LowDeviceLaunchOptV605
import com.belnevio.read.base.ssconfig.template.FastDex2Oat
import com.belnevio.read.base.ssconfig.template.PluginCostOpt
import com.belnevio.read.base.util.ListUtils
import com.belnevio.read.base.util.LogWrapper
import com.belnevio.read.base.util.ProcessNameUtils
import com.belnevio.read.base.util.ThreadUtils
import com.belnevio.read.component.audio.api.NsAudioModuleApi
import com.belnevio.read.component.audio.data.OfflineTtsEnableConfig
import com.belnevio.read.component.biz.api.NsAdApi
import com.belnevio.read.component.biz.api.NsLiveECApi
import com.belnevio.read.component.shortvideo.api.NsShortVideoApi
import com.belnevio.read.local.CacheWrapper
import com.belnevio.read.local.KvCacheMgr
import com.belnevio.read.plugin.common.PluginDownloadGate
import com.belnevio.read.plugin.common.PluginEventMonitor
import com.belnevio.read.plugin.common.PluginServiceManager
import com.belnevio.read.plugin.common.PluginUsageStatistic
import com.belnevio.read.plugin.common.PluginUtils
import com.belnevio.read.plugin.common.aop.PluginEventAop
import com.belnevio.read.plugin.common.api.offlinetts.OnResInitCallback
import com.belnevio.read.plugin.common.callback.PluginInitCallback
import com.belnevio.read.plugin.common.lifecycle.IPluginLifeCycle
import com.belnevio.read.plugin.common.lifecycle.PluginLifeCycleManager
import com.belnevio.read.plugin.common.monitor.LiveProfiler
import com.belnevio.read.report.ReportManager
import com.belnevio.read.util.AbiUtil
import com.belnevio.read.util.AppStartTracker
import com.belnevio.read.util.DebugManager
import com.belnevio.read.video.VideoEngineConfig
import com.google.gson.Gson
import com.ss.android.common.applog.AppLog
import com.ss.android.common.applog.TeaAgent
import com.ss.android.common.util.NetworkUtils
import com.ss.android.common.util.ToolUtils
import com.ss.android.ugc.bytex.taskmonitor.proxy.PThreadPoolExecutorDelegate
import com.ss.ttvideoengine.TTVideoEngine

import dalvik.system.BaseDexClassLoader

import downloadcore.DownloadStateDispatcher
import downloadcore.PluginDownloadCore
import downloadimpl.DefaultDownloadService
import downloadlistener.DownloadListenerRegistry
import downloadmonitor.MonitorConfig

import hostplugin.CreateServiceInterceptor
import hostplugin.LaunchActivityInterceptor
import hostplugin.MessageInterceptor
import hostplugin.PluginDownloadMonitor
import hostplugin.TransactionMessageInterceptor

import instrumentation.InstrumentationHook

import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.Arrays
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import launchevent.LaunchEventBus

import launchopt.LaunchScheduler

import lynxplugin.LynxInitExecutor
import lynxplugin.LynxPluginMonitor

import org.json.JSONObject

import pluginenv.InstallPolicy
import pluginenv.PluginDirs

import pluginevent.PluginEventDispatcher
import pluginevent.PluginEventListener

import pluginpreload.PluginPreloader

import pluginsdk.PluginComponentManager
import pluginsdk.PluginSdk
import pluginsdk.PluginSdkConfig
import pluginsdk.PluginSdkListener

import reflection.ReflectUtils

import soload.SoLoadFixConfig

/**
 * Each instance keeps its own init flags and message interceptors, so the once-only guards in
 * doInit and the lazy interceptors hold per instance, not per process.
 */
class MiraPluginInitServiceImpl : PluginInitServiceApi {

    companion object {

        private const val TAG = "MiraPluginInitServiceImpl"
        /**
         * Used only by the log line in tryPreloadInstalledPluginsSync, so synchronous preload logs
         * can be filtered apart from the rest under TAG.
         */
        private const val PLUGIN_LAUNCH_TAG = "Plugin-Launch"

        /**
         * initMira 首次调用时的时间戳，未调用时为 -1
         **/
        @Volatile
        var sMiraInitTs: Long = -1L

        init {
            Covode.recordClassIndex(584708)
        }

        /**
         * Returns null without any network call when the server device id is empty. Any Throwable,
         * from URL parsing or from the POST itself, is logged and also yields null, so callers
         * cannot tell "no device id" from "request failed". When it does post, the body is
         * GZIP-compressed and the URL gains a host_abi parameter: a URL whose query is a=1 is sent
         * with the query a=1&host_abi=<host ABI>.
         */
        @JvmStatic
        fun executePluginRequest(
            maxLength: Int, url: String?, data: ByteArray?, mimeType: String?
        ): String? {
            var response: String? = null
            try {
                if (!TextUtils.isEmpty(TeaAgent.getServerDeviceId())) {
                    val builder = Uri.parse(url).buildUpon()
                    val hostAbi = AbiUtil.getHostAbi()
                    // The ABI bit width is only logged; only the ABI string goes into the request.
                    val hostAbiBit = AbiUtil.getHostAbiBit()
                    builder.appendQueryParameter("host_abi", hostAbi)
                    LogWrapper.info(TAG, "hostAbi : $hostAbi hostAbi Bit : $hostAbiBit")
                    response = NetworkUtils.executePost(
                        maxLength, builder.toString(), data, CompressType.GZIP, mimeType
                    )
                }
            } catch (e: Throwable) {
                LogWrapper.info(TAG, "executePluginRequest error:$e")
            }
            // Logged on every path, so a null here covers both the skipped case and the failed
            // case.
            LogWrapper.info(TAG, "executePluginRequest:$response")
            return response
        }
    }

    /**
     * Becomes true only when initMira has replaced LoadedApk.mClassLoader with PatchedClassLoader.
     * It stays false in every process other than the main one. It is read through
     * isNewMiraClassLoaderEnable and also decides whether ActivityNotFoundHandler is installed.
     */
    @Volatile
    var sNewMiraClassLoaderEnable = false

    /**
     * The file name and the key are the same string. The flag defaults to false when it has never
     * been written.
     */
    private val LAST_TIME_CRASH_ID = "last_time_crash"
    private val LAST_TIME_CRASH_KEY = "last_time_crash"
    /**
     * Matched against Message.what in handleActivityThreadMessage. A third code, 114, is matched
     * there as a literal.
     */
    private val LAUNCH_ACTIVITY = 100
    private val HANDLE_ACTIVITY = 159

    /**
     * Set on the first doInit call, so any later initialize call still runs the download-gate
     * setup and the subscription but skips everything in doInit.
     */
    @Volatile
    private var inited = false

    /**
     * Both interceptors are created lazily on the first matching message and reused for every
     * later one.
     */
    private var sLaunchActivityMessageInterceptor: MessageInterceptor? = null
    private var sServiceCreateMessageInterceptor: MessageInterceptor? = null

    /**
     * Set only at the very end of initMira, after SDK init, listener registration and class-loader
     * patching. If any earlier step throws, it stays false.
     */
    @Volatile
    var sMiraHasInit = false

    override fun isMiraHasInit(): Boolean {
        return sMiraHasInit
    }

    override fun isNewMiraClassLoaderEnable(): Boolean {
        return sNewMiraClassLoaderEnable
    }

    /**
     * Registered with PluginEventDispatcher in initMira. Every event reaches
     * onPluginLifeCycleCallback first. Only the awemeim package (load success) and the lynx
     * package get the extra handling below.
     */
    private val miraPluginEventListener = object : PluginEventListener {
        override fun onPluginEvent(
            status: Int,
            packageName: String?,
            versionCode: Int,
            cost: Long,
            e: Throwable?,
            timestamp: Long
        ) {
            LogWrapper.info(
                TAG, "pluginEvent, packageName: $packageName, status:$status"
            )
            // Forwarded for every package before the filters below, so lifecycle statistics cover
            // all plugins, not only lynx.
            onPluginLifeCycleCallback(status, packageName, versionCode, cost, e)
            // 31000 is the load-success status, as both the lynx mapping below and
            // onPluginLifeCycleCallback treat it.
            if (status == 31000 && TextUtils.equals(
                    packageName, "com.belnevio.read.plugin.awemeim"
                )
            ) {
                AwemeImProxyService.onPluginLoaded()
            }

            // Everything after this is monitoring for the lynx package only; other packages stop
            // here.
            if (!TextUtils.equals(packageName, "com.belnevio.read.plugin.lynx")) {
                return
            }
            when (status) {
                //Lynx开始安装
                20000 -> {
                    LynxPluginMonitor.instance.onInstallStart()
                }
                //Lynx安装成功
                21000 -> {
                    LynxPluginMonitor.instance.onInstallSuccess()
                }
                //Lynx安装失败
                22999, 22000, 22001, 22002, 22003, 22004, 22005, 22006, 22007 -> {
                    LynxPluginMonitor.instance.onInstallFail(status)
                }
                //Lynx开始加载
                30000 -> {
                    LynxPluginMonitor.instance.onLoadStart()
                }
                //Lynx加载成功
                31000 -> {
                    LynxPluginMonitor.instance.onLoadSuccess()
                }
                // Lynx加载失败
                32999, 32000, 32001 -> {
                    LynxPluginMonitor.instance.onLoadFail(status)
                }
                else -> {

                }
            }
        }
    }

    /**
     * Registered through PluginSdk.registerListener in initMira. It receives load and install
     * results for every plugin the SDK manages.
     */
    private val miraEventListener = object : PluginSdkListener {
        // Each known package first marks init start with its current version, then hands off to
        // its init path. Most paths run on TTExecutors, lynx runs on its own executor, and awemeim
        // may run inline depending on config. An unknown package skips init but is still counted
        // by the launch event report and the usage statistics below.
        override fun onPluginLoaded(packageName: String) {
            val trace =
                LaunchScheduler.trace("onPluginLoaded_" + PluginEventAop.getSimpleClassName(packageName))
            LogWrapper.info(
                TAG,
                "onPluginLoaded: $packageName, version:${
                    PluginServiceManager.ins().getPluginVersion(packageName)
                }"
            )
            // Read once here for onInitStart. getInitCallback reads the version again on its own,
            // so both normally see the same value.
            val version: Int = PluginUtils.getPluginVersionCodeSafely(packageName)
            if (TextUtils.equals(packageName, "com.belnevio.read.plugin.player")) {
                PluginLifeCycleManager.onInitStart(packageName, version)
                callPlayerInit(getInitCallback(packageName))
            } else if (TextUtils.equals(packageName, "com.belnevio.read.plugin.lynx")) {
                PluginLifeCycleManager.onInitStart(packageName, version)
                // Lynx does not go through getInitCallback; LynxInitTask gets the package and
                // version directly and runs on LynxInitExecutor.
                LynxInitExecutor.execute(LynxInitTask(packageName, version))
            } else if (TextUtils.equals(packageName, "com.belnevio.read.plugin.clientai")) {
                PluginLifeCycleManager.onInitStart(packageName, version)
                clientAIInitOnLoaded(getInitCallback(packageName))
            } else if (TextUtils.equals(packageName, "com.belnevio.read.plugin.live")) {
                PluginLifeCycleManager.onInitStart(packageName, version)
                liveInitOnLoaded(getInitCallback(packageName))
            } else if (TextUtils.equals(packageName, "com.belnevio.read.plugin.offlinetts")) {
                PluginLifeCycleManager.onInitStart(packageName, version)
                offlineTtsInitOnLoaded(getInitCallback(packageName))
            } else if (TextUtils.equals(packageName, "com.belnevio.read.plugin.im")) {
                PluginLifeCycleManager.onInitStart(packageName, version)
                imInitOnLoaded(getInitCallback(packageName))
            } else if (TextUtils.equals(packageName, "com.belnevio.read.plugin.awemevideo")) {
                PluginLifeCycleManager.onInitStart(packageName, version)
                awemeVideoInitOnLoaded(getInitCallback(packageName))
            } else if (TextUtils.equals(packageName, "com.belnevio.read.plugin.awemeim")) {
                PluginLifeCycleManager.onInitStart(packageName, version)
                awemeIMInitOnLoaded(getInitCallback(packageName))
            } else if (TextUtils.equals(packageName, "com.belnevio.read.plugin.audioeffect")) {
                PluginLifeCycleManager.onInitStart(packageName, version)
                // The audio effect task is built without a PluginInitCallback, unlike the other
                // branches.
                tryInvokeOnSubThread(true, AudioEffectInitTask())
            } else if (TextUtils.equals(packageName, "com.belnevio.read.plugin.cert")) {
                PluginLifeCycleManager.onInitStart(packageName, version)
                certInitOnLoaded(getInitCallback(packageName))
            } else if (TextUtils.equals(packageName, "com.belnevio.read.plugin.ecomsearch")) {
                PluginLifeCycleManager.onInitStart(packageName, version)
                ecomSearchOnLoaded(getInitCallback(packageName))
            }

            // Runs for every loaded package, whether or not one of the branches above matched.
            PluginEventMonitor.reportPluginLaunchEvent(packageName)

            if (ToolUtils.isMainProcess(App.context())) {
                PluginUsageStatistic.onPluginLoaded(packageName)
            }
            // The trace spans only the dispatch and the reporting. Init work posted to other
            // threads finishes outside it.
            trace.end()
        }

        // A failed install (result false) does nothing here beyond the log. On success the plugin
        // is loaded right away, except for the live package when the live module asks for a
        // delayed load. Traced: live with a needed delay gives false || false, so it is skipped;
        // live without a delay, or any other package, gives true, so it is loaded.
        override fun onPluginInstallResult(packageName: String, result: Boolean) {
            val trace = LaunchScheduler.trace(
                "onPluginInstallResult_" + PluginEventAop.getSimpleClassName(packageName)
            )
            LogWrapper.info(
                TAG, "onPluginInstallResult, packageName:$packageName, result:$result"
            )
            if (result) {
                if (!TextUtils.equals(packageName, "com.belnevio.read.plugin.live")
                    || !NsLiveECApi.IMPL.needsDelayLivePluginLoad()
                ) {
                    PluginPreloader.loadPlugin(packageName, false)
                }

                // Install events are recorded only in the main process, while the load above
                // happens in every process.
                if (ToolUtils.isMainProcess(App.context())) {
                    PluginEventMonitor.recordPluginInstallEvent(packageName)
                }
            }
            trace.end()
        }
    }

    /**
     * Reads the crash flag written by saveLastTimeCrashTag. It is false when nothing was ever
     * stored.
     */
    private fun getLastTimeCrashTag(): Boolean {
        val options = CacheWrapper.getSharedPreferences(App.context(), LAST_TIME_CRASH_ID)
        return options.getBoolean(LAST_TIME_CRASH_KEY, false)
    }

    /**
     * apply() writes asynchronously, so a read made right after this call in another process may
     * still see the old value.
     */
    fun saveLastTimeCrashTag(crashed: Boolean) {
        val options = CacheWrapper.getSharedPreferences(App.context(), LAST_TIME_CRASH_ID)
        options.edit().putBoolean(LAST_TIME_CRASH_KEY, crashed).apply()
    }

    /**
     * The process name is compared ignoring case, against the push process that initMira also
     * lists as a process pattern.
     */
    private fun isPushProcess(): Boolean {
        return "com.phoenix.read:push".equals(
            ToolUtils.getCurProcessName(App.context()), true
        )
    }

    /**
     * Registered for CrashType.LAUNCH only. The callback is given this instance.
     */
    private fun registerLaunchCrashCallback() {
        Npth.registerCrashCallback(LaunchCrashCallback(this), CrashType.LAUNCH)
    }

    /**
     * Synchronized on this instance, so concurrent appbrand inits run one after another. The
     * second argument passed to init is null.
     */
    @Synchronized
    private fun appBrandInitOnLoaded(){
        PluginServiceManager.ins().getAppBrandPlugin().init(App.context(), null)
    }

    /**
     * For each package in a fixed set that b.h resolves and whose j() is false, looks up two
     * private Plugin methods by reflection. If k() is true, InstallPolicy allows installation for
     * the host context, and the c_2 check on plugin.a returns false, it queues an InstallTask on a
     * single-thread pool. Installs therefore run one at a time, in set order.
     */
    private fun installInnerPlugin() {
        // 单线程串行安装，空闲 10s 后回收线程
        val installs = PThreadPoolExecutorDelegate(
            1, 1, 10L, TimeUnit.SECONDS,
            LinkedBlockingQueue<Runnable>(), InstallThreadFactory()
        )
        // Keep-alive applies only to non-core threads by default; without this call the single
        // core thread would never be released.
        installs.allowCoreThreadTimeOut(true)

        // mutableSetOf keeps insertion order, so vmsdk is queued before luckydog, and adding the
        // same name twice has no effect.
        val pluginPkgSet = mutableSetOf<String>()
        pluginPkgSet.add("com.belnevio.read.plugin.vmsdk")
        pluginPkgSet.add("com.belnevio.read.plugin.luckydog")

        pluginPkgSet.forEach {
            LogWrapper.info(
                TAG, "开始尝试安装插件: ${it}"
            )
            // return@forEach only skips this package; the loop continues with the next one.
            val plugin: Plugin = b.h(it) ?: return@forEach
            if (!plugin.j()) {
                try {
                    // The lookups are repeated for each package. A missing method throws into the
                    // catch below and skips only this package.
                    val fCheckPluginCompleted =
                        Plugin::class.java.getDeclaredMethod("m", String::class.java)
                    val fInstall: Method = Plugin::class.java.getDeclaredMethod(
                        "i", File::class.java, PackageInfo::class.java, Boolean::class.javaPrimitiveType
                    )
                    fCheckPluginCompleted.isAccessible = true
                    fInstall.isAccessible = true
                    if (plugin.k()) {
                        if (InstallPolicy.isAllowed(PluginSdk.hostContext)) {
                            if (!com.bytedance.mira.core.c_2.c().d(plugin.a)) {
                                installs.execute(
                                    InstallTask (
                                        fCheckPluginCompleted, plugin,
                                        fInstall, it
                                    )
                                )
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Errors are logged and the loop moves on to the next package. Nothing is
                    // retried.
                    LogWrapper.error(TAG, e.localizedMessage, e)
                }
            } else {
                LogWrapper.info(
                    TAG, "${it}已安装"
                )
            }
        }
    }

    /**
     * Kotlin matches needs the whole name to match. For example, a name ending ":minigame12" or
     * ":minigame200" returns true here, while isMiniGameProcess returns false for both, because it
     * accepts only suffixes 0 to 4.
     */
    override fun isAnyMiniGameProcess(): Boolean {
        val processName = ToolUtils.getCurProcessName(App.context())
        return !TextUtils.isEmpty(processName) && processName.matches("[\\w|.]*:minigame\\d+".toRegex())
    }

    /**
     * Acts only in mini-app or mini-game processes, and blocks the caller while appbrand loads.
     * The outcomes are: a mini-game process that fails to load is torn down; a mini-game process
     * that succeeds also loads live and starts the app link monitor; a mini-app process only logs,
     * whatever the result.
     */
    private fun tryPreloadInstalledPluginsSync() {
        val isMiniGameProcess = isMiniGameProcess()
        if (isMiniAppProcess() || isMiniGameProcess) {
            val startInjectTimestamp = SystemClock.elapsedRealtime()
            // 同步loadAppBrand插件
            val appBrandPackage = "com.belnevio.read.plugin.appbrand"
            LogWrapper.info(
                PLUGIN_LAUNCH_TAG,
                "tryLoadInstalledPluginSync packageName:$appBrandPackage, isPluginInstalled:${
                    PluginServiceManager.ins().isPluginInstalled(appBrandPackage)
                }, isPluginLoaded:${
                    PluginServiceManager.ins().isPluginLoaded(appBrandPackage)
                }"
            )
            // Short-circuits: if the package is not installed the result is false with no load
            // attempt; if it is already loaded, tryLoadSync is not called; otherwise the result is
            // whatever tryLoadSync returns.
            val isLoadSuccess = !TextUtils.isEmpty(appBrandPackage) && PluginServiceManager.ins()
                .isPluginInstalled(appBrandPackage) && (
                        PluginServiceManager.ins().isPluginLoaded(appBrandPackage)
                                || PluginServiceManager.ins().tryLoadSync(
                            appBrandPackage, IPluginLifeCycle.LoadSource.PRELOAD
                        )
                        )
            // Init runs only after a successful load, so appBrandInitOnLoaded never sees an
            // unloaded plugin from this path.
            if (isLoadSuccess) {
                appBrandInitOnLoaded()
            }
            LogWrapper.info(
                TAG,
                "sync load and inject appbrand plugin, cost:${SystemClock.elapsedRealtime() - startInjectTimestamp}, loadResult:${isLoadSuccess}"
            )
            // A mini-game process cannot work without appbrand, so on a failed load it is removed
            // instead of left half-initialized. A mini-app process has no such fallback here.
            if (isMiniGameProcess && !isLoadSuccess) {
                removeMiniGameActivityStackAndKillProcess()
            } else {
                if (isMiniGameProcess) {
                    loadLive()
                    NsAdApi.IMPL.initAppLinkMonitor(App.context())
                }
            }
        }
    }

    /**
     * Starts an asynchronous load only when b.a reports true for the live package and the live
     * module does not ask for a delay. In every other case it does nothing.
     */
    override fun loadLive() {
        if (b.a("com.belnevio.read.plugin.live")) {
            if (!NsLiveECApi.IMPL.needsDelayLivePluginLoad()) {
                PluginServiceManager.ins().tryLoadAsync("com.belnevio.read.plugin.live")
            }
        }
    }

    /**
     * The activity stack is cleared before the process is killed. If either step throws, the error
     * is logged and the process may keep running.
     */
    private fun removeMiniGameActivityStackAndKillProcess() {
        LogWrapper.error(
            TAG, "failed to load appbrand plugin, remove minigame activity stack and kill process"
        )
        try {
            val processName = ProcessUtil.getCurProcessName(App.context())
            ProcessUtil.killCurrentProcessActivityStack(App.context(), processName)
            ProcessUtil.killCurrentProcess(App.context())
        } catch (e: Throwable) {
            LogWrapper.error(TAG, "failed to remove minigame activity stack or kill process", e)
        }
    }

    /**
     * Accepts only the exact suffixes minigame0 to minigame4. A name ending ":minigame5" is false
     * here, although the SDK process pattern in initMira and isAnyMiniGameProcess both match it.
     */
    override fun isMiniGameProcess(): Boolean {
        val processName = ToolUtils.getCurProcessName(App.context())
        return !TextUtils.isEmpty(processName) && (processName.endsWith(":minigame0") || processName.endsWith(
            ":minigame1"
        ) || processName.endsWith(":minigame2") || processName.endsWith(":minigame3") || processName.endsWith(
            ":minigame4"
        ))
    }

    /**
     * Accepts only suffixes minigame200 to minigame203. These names also satisfy
     * isAnyMiniGameProcess but not isMiniGameProcess.
     */
    override fun isMiniGameUCAppProcess(): Boolean {
        val processName = ToolUtils.getCurProcessName(App.context())
        return !TextUtils.isEmpty(processName) && (processName.endsWith(":minigame200") || processName.endsWith(
            ":minigame201"
        ) || processName.endsWith(":minigame202") || processName.endsWith(":minigame203"))
    }

    /**
     * Accepts miniapp0 to miniapp4 and miniappX. The SDK pattern in initMira accepts any digits,
     * so ":miniapp7" is covered by the SDK but returns false here.
     */
    override fun isMiniAppProcess(): Boolean {
        val processName = ToolUtils.getCurProcessName(App.context())
        return !TextUtils.isEmpty(processName) && (processName.endsWith(":miniapp0") || processName.endsWith(
            ":miniapp1"
        ) || processName.endsWith(":miniapp2") || processName.endsWith(":miniapp3") || processName.endsWith(
            ":miniapp4"
        ) || processName.endsWith(":miniappX"))
    }

    /**
     * initMira uses the negation for enableClassLoaderHook. The main process therefore uses the
     * reflective mClassLoader patch, and every other process uses the SDK's own hook.
     */
    private fun enableClassLoaderOpt(application: Application): Boolean {
        return ToolUtils.isMainProcess(application)
    }

    /**
     * Each of these three options needs both the main process and its own flag in the remote
     * MiraClassOpt config.
     */
    private fun enableOptMakeApplication(application: Application): Boolean {
        return ToolUtils.isMainProcess(application) && MiraClassOpt.get().makeAppOpt
    }

    private fun isEnableOptCreateContextImpl(application: Application): Boolean {
        return ToolUtils.isMainProcess(application) && MiraClassOpt.get().createContextImplOpt
    }

    private fun isEnableOptCreateLoadedApk(application: Application): Boolean {
        return ToolUtils.isMainProcess(application) && MiraClassOpt.get().createLoadApkOpt
    }

    /**
     * The lock covers only handing the task to the executor, not running it, so two calls may
     * still run AwemeVideoInitTask at the same time.
     */
    @Synchronized
    fun awemeVideoInitOnLoaded(callback: PluginInitCallback) {
        tryInvokeOnSubThread(true, AwemeVideoInitTask(callback))
    }

    /**
     * The lambda registers the player's native library directory and then runs the player init,
     * both on an executor thread.
     */
    fun callPlayerInit(callback: PluginInitCallback) {
        tryInvokeOnSubThread(true, Runnable { runCallPlayerInitLambda(callback) })
    }

    fun certInitOnLoaded(callback: PluginInitCallback) {
        tryInvokeOnSubThread(true, CertInitTask(callback))
    }

    fun ecomSearchOnLoaded(callback: PluginInitCallback) {
        tryInvokeOnSubThread(true, EcomSearchInitTask(callback))
    }

    @Synchronized
    fun imInitOnLoaded(callback: PluginInitCallback) {
        tryInvokeOnSubThread(true, ImInitTask(callback))
    }

    /**
     * Picks the versioned native library directory when the value from plugin.c is positive, and
     * the plain directory otherwise. For example, a value of 0 gives getNativeLibDir(plugin.a).
     */
    private fun runCallPlayerInitLambda(callback: PluginInitCallback) {
        val plugin = b.h("com.belnevio.read.plugin.player")
        val versionCode = plugin.c
        loadPluginSoInHost(
            if (versionCode > 0) PluginDirs.getVersionedNativeLibDir(plugin.a, versionCode)
            else PluginDirs.getNativeLibDir(plugin.a)
        )
        // The directory is added to the host loader's native search path first (this has an effect
        // only on API 21 and 22), so it is in place before the player init runs.
        playerInitOnLoaded(callback)
    }

    /**
     * Acts only when the enableBmf setting is on; otherwise the method does nothing.
     */
    private fun playerInitOnLoaded(callback: PluginInitCallback) {
        if (VideoEngineConfig.settings.enableBmf) {
            VideoEngineConfig.logger.i("TTVideoEngine, 全局打开bmf")
            TTVideoEngine.setIntValue(719, 1)
        }
    }

    /**
     * Only a failure to post the task reaches callback.fail here. What happens inside
     * OfflineTtsInitTask once it runs is handled by the task.
     */
    @Synchronized
    fun offlineTtsInitOnLoaded(callback: PluginInitCallback) {
        try {
            ThreadUtils.postInBackground(OfflineTtsInitTask(this, callback))
        } catch (e: Throwable) {
            LogWrapper.e("offlineTts init crash")
            callback.fail(e)
        }
    }

    /**
     * The cost is reported in whatever unit the caller measured it, under the key "cost".
     */
    fun reportLivePluginPostCost(cost: Long) {
        val args = Args()
        args.put("cost", cost)
        ReportManager.onReport("live_plugin_post_cost", args)
    }

    @Synchronized
    fun awemeIMInitOnLoaded(callback: PluginInitCallback) {
        // Config decides the thread. When initInMainThread is true, onSubThread is false, so
        // AwemeIMInitTask runs inline on the thread that delivered onPluginLoaded.
        val abValue: AwemeImFix = SsConfigMgr.getABValue("aweme_im_fix", AwemeImFix.defaultConfig)
        tryInvokeOnSubThread(!abValue.initInMainThread, AwemeIMInitTask(callback))
    }

    /**
     * When posting fails, the failure goes out as a clientai_monitor event with status false and
     * the exception message. Unlike the other init paths, the callback is not told. Errors while
     * building or sending the event are swallowed.
     */
    @Synchronized
    fun clientAIInitOnLoaded(callback: PluginInitCallback) {
        try {
            ThreadUtils.postInBackground(ClientAIInitTask(callback))
        } catch (e: Exception) {
            LogWrapper.e("ClientAI init crash")
            val message = e.message
            try {
                val event = JSONObject()
                event.put("code_initialize_status", false)
                event.put("msg_initialize_status", message)
                MonitorUtils.monitorEvent("clientai_monitor", event, null, null)
            } catch (ignored: Throwable) {
            }
        }
    }

    /**
     * The stage is marked and the start time taken before posting, so LiveInitTask can measure the
     * delay between load and init. The post delay comes from DebugManager, in seconds times 1000:
     * a value of 3 waits 3000 ms, and 0 posts right away. If posting fails, the init result is
     * reported as false and the callback fails.
     */
    @Synchronized
    fun liveInitOnLoaded(callback: PluginInitCallback) {
        LiveProfiler.markStage("LiveLoadEnd")
        val startTime = SystemClock.elapsedRealtime()
        try {
            ThreadUtils.postInBackground(
                LiveInitTask(this, startTime, callback),
                DebugManager.inst().delayLiveInitTime() * 1000L
            )
        } catch (e: Exception) {
            LogWrapper.error(TAG, "live plugin init crash: " + e.message)
            NsLiveECApi.IMPL.getMonitor().reportInitResult(false)
            callback.fail(e)
        }
    }

    override fun initMira(application: Application) {
        // -1 means "never called", so only the first initMira call sets the timestamp and later
        // calls leave it alone.
        if (sMiraInitTs < 0L) {
            sMiraInitTs = SystemClock.elapsedRealtime()
        }
        // This true call and the false call at the end bracket the SDK setup for the lifecycle
        // manager.
        PluginLifeCycleManager.onMiraSdkInit(true)
        // Passed to the builder empty, so no plugins are declared as host plugins.
        val inHostPlugins = HashSet<String>()

        val builder = PluginSdkConfig.Builder()
        // The SDK manages these processes: the push process, miniapp followed by digits or X, and
        // minigame followed by digits.
        builder.addProcessPattern("com.phoenix.read:push")
        builder.addProcessPattern("[\\w|.]*:miniapp(\\d+|X)")
        builder.addProcessPattern("[\\w|.]*:minigame\\d+")
        builder.debug = false
        // Resolution order: a cached localConfig; otherwise the default on API 26 and above; below
        // that, JSON parsed from shared preferences and cached into localConfig, with the default
        // cached when parsing yields null. Any Throwable along the way falls back to the default,
        // without caching it.
        val fast: FastDex2Oat? =
            FastDex2Oat.localConfig ?: try {
                if (Build.VERSION.SDK_INT >= 26) {
                    FastDex2Oat.defaultConfig
                } else {
                    val sharedPreferences = App.context()
                      .getSharedPreferences("fast_dex_2_oat_v547", Context.MODE_PRIVATE)
                    val result = sharedPreferences.getString("fast_dex_2_oat_v547", "")
                    FastDex2Oat.localConfig = Gson().fromJson(result, FastDex2Oat::class.java) ?: FastDex2Oat.defaultConfig
                    FastDex2Oat.localConfig
                }
            } catch (th: Throwable) {
                FastDex2Oat.defaultConfig
            }
        builder.enableFastDex2Oat = fast!!.enable
        // Inverted, so the SDK's class-loader hook is off exactly where the reflective patch
        // further down is tried.
        builder.enableClassLoaderHook = !enableClassLoaderOpt(application)
        builder.optMakeApplication = enableOptMakeApplication(application)
        builder.optCreateContextImpl = isEnableOptCreateContextImpl(application)
        builder.optCreateLoadedApk = isEnableOptCreateLoadedApk(application)

        builder.hostPlugins = inHostPlugins
        // True only when the experiment flag is on, the device runs API 34 or higher, and the
        // manufacturer equals one of the two names, ignoring case. For example, API 33 gives false
        // whatever the manufacturer.
        val enableOppo14AlogProxy =
            if (QualityOptExperiment.getConfig().alogProxyEnableOppo14) {
                // Android 14 的 OPPO / OnePlus 机型
                if (Build.VERSION.SDK_INT >= 34) {
                    val manufacturer = Build.MANUFACTURER
                    "OPPO".equals(manufacturer, true) || "OnePlus".equals(manufacturer, true)
                } else {
                    false
                }
            } else {
                false
            }

        builder.alogProxyEnable = enableOppo14AlogProxy
        builder.classDefOpt = NsLiveECApi.IMPL.getSettings().enableClassDefOpt()
        builder.optBaseContext = QualityOptExperiment.getConfig().enableOptBaseContext
        // The SDK is initialized with the finished config before the instrumentation, the
        // listeners and the class-loader patch are attached.
        PluginSdk.init(application, builder.build())

        InstrumentationHook.getInstance().setInstrumentation(MiraInstrumentation())

        PluginSdk.registerListener(miraEventListener)
        PluginEventDispatcher.getInstance().addListener(miraPluginEventListener)
        // Runs only in the main process. It reads mPackageInfo from the application's base
        // context, then that object's mClassLoader, wraps the loader in PatchedClassLoader and
        // writes it back. If the base context, the package info or the loader is missing, it logs
        // and yields false. Any Throwable also yields false.
        if (enableClassLoaderOpt(application)) {
            // 替换 LoadedApk 的 mClassLoader
            val patched: Boolean = try {
                val baseContext: Context? = application.baseContext
                if (baseContext == null) {
                    MiraLogger.b("mira/init", "RePluginClassLoader mBase is null", null)
                    false
                } else {
                    val packageInfo = ReflectUtils.readField(baseContext, "mPackageInfo")
                    if (packageInfo == null) {
                        MiraLogger.b("mira/init", "RePluginClassLoader cl=" + baseContext.javaClass, null)
                        false
                    } else {
                        MiraLogger.a(
                            "mira/init",
                            "RePluginClassLoader patch: mBase cl=" + baseContext.javaClass + "; mPackageInfo cl=" + packageInfo.javaClass
                        )
                        val loader = ReflectUtils.readField(packageInfo, "mClassLoader") as ClassLoader?
                        if (loader != null) {
                            val patchedLoader = PatchedClassLoader(loader)
                            ReflectUtils.writeField(packageInfo, "mClassLoader", patchedLoader)
                            // Only the current thread's context loader is changed; threads already
                            // running keep theirs.
                            Thread.currentThread().contextClassLoader = patchedLoader
                            PatchedClassLoader.instance = patchedLoader
                            MiraLogger.a("mira/init", "RePluginClassLoader patch: patch mClassLoader ok")
                            true
                        } else {
                            MiraLogger.b(
                                "mira/init",
                                "RePluginClassLoader cl=" + baseContext.javaClass + "; mpi cl=" + packageInfo.javaClass,
                                null
                            )
                            false
                        }
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
                false
            }
            // On false the SDK's MiraClassLoader hook is installed instead. Either way, in the
            // main process exactly one of the two loaders is tried as the primary one.
            sNewMiraClassLoaderEnable = patched
            if (!sNewMiraClassLoaderEnable) {
                LogWrapper.info(
                    "ClassLoaderHook",
                    "NewMiraClassLoader installHook fail, MiraClassLoader installHook " + if (MiraClassLoader.installHook() != null) "success" else "fail"
                )
            }
        }
        // The handler is installed only when the patch succeeded and the protectActivityNotFound
        // experiment flag is on.
        if (sNewMiraClassLoaderEnable && QualityOptExperiment.getConfig().protectActivityNotFound) {
            PluginComponentManager.getInstance().activityNotFoundHandler = ActivityNotFoundHandler(this, application)
        }
        sMiraHasInit = true
        PluginLifeCycleManager.onMiraSdkInit(false)
        LogWrapper.info(
            TAG, "initMira, process name:${ProcessNameUtils.getProcessName(application)}"
        )
    }

    /**
     * The outer check skips everything once the core is set up. Inside the lock the core fields
     * are assigned at most once. The monitor, the mute-rule fetch and the listener registration
     * below run for every call that passed the outer check.
     */
    override fun initMorpheus(application: Application) {
        if (PluginDownloadCore.initialized) {
            return
        }
        // Created before the lock, so it is built even when another thread finishes setup first
        // and this instance goes unused.
        val morpheusCallback = MorpheusCallback(application)
        synchronized(PluginDownloadCore::class.java) {
            if (!PluginDownloadCore.initialized) {
                PluginDownloadCore.adapter = morpheusCallback
                PluginDownloadCore.application = application

                PluginDownloadCore.service = DefaultDownloadService()

                PluginDownloadCore.initialized = true
            }
        }
        MonitorConfig.getInstance()
        MonitorConfig.monitor = PluginDownloadMonitor()
        if (ToolUtils.isMainProcess(application.applicationContext)) {
            // Fetched only in the main process, and only when an implementation exists, because of
            // the safe call.
            MuteInitServiceApi.IMPL?.fetchMuteRule()
        }
        if (ToolUtils.isMainProcess(application.applicationContext)) {
            DownloadStateDispatcher.getInstance().listeners.add(MorpheusStateListener())

            // Exactly one of the two download listeners is registered, chosen by the experiment
            // flag. MorpheusGatedDownloadListener also receives this instance.
            if (QualityOptExperiment.getConfig().downloadOptEnable) {
                DownloadListenerRegistry.getInstance().listeners.add(MorpheusGatedDownloadListener(this))
            } else {
                DownloadListenerRegistry.getInstance().listeners.add(MorpheusDirectDownloadListener())
            }
        }
    }

    /**
     * Main process only. The report is posted 30000 ms later, so it stays out of the startup path.
     */
    private fun reportCoverage() {
        if (!ToolUtils.isMainProcess(App.context())) {
            return
        }
        ThreadUtils.postInBackground(CoverageReportTask(), 30000L)
    }

    /**
     * Runs on the caller's thread and calls loadPlugin with true for each installed package. If
     * listing fails, the error is logged and the null list means nothing is preloaded; an empty
     * list has the same result.
     */
    private fun tryPreloadInstalledPluginsAsync(application: Application) {
        var installedPackageNames: List<String>? = null
        try {
            installedPackageNames = b.g().t()
        } catch (e: Exception) {
            MiraLogger.b("mira/ppm", "PluginPackageManager getInstalledPackageNames failed.", e)
        }
        if (!ListUtils.isEmpty(installedPackageNames)) {
            installedPackageNames?.forEach {
                PluginPreloader.loadPlugin(it, true)
            }
        }

    }

    /**
     * A null message is ignored, and so are codes other than the three below. For a matching code,
     * the interceptor turns the message into an analysis message or null, and only a non-null
     * result is passed on. Exceptions are printed and swallowed, so the caller's message handling
     * goes on regardless.
     */
    fun handleActivityThreadMessage(msg: Message?) {
        if (msg == null) {
            return
        }
        when (msg.what) {
            LAUNCH_ACTIVITY -> {
                // 获取拦截器
                if (sLaunchActivityMessageInterceptor == null) {
                    sLaunchActivityMessageInterceptor = LaunchActivityInterceptor()
                }
                val interceptor = sLaunchActivityMessageInterceptor!!
                try {
                    val analysisMsg = interceptor.intercept(msg)
                    if (analysisMsg != null) {
                        MessageInterceptor.handleInterceptedMessage(analysisMsg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            HANDLE_ACTIVITY -> {
                // 获取拦截器
                if (sLaunchActivityMessageInterceptor == null) {
                    sLaunchActivityMessageInterceptor = TransactionMessageInterceptor()
                }
                val interceptor = sLaunchActivityMessageInterceptor!!
                try {
                    val analysisMsg = interceptor.intercept(msg)
                    if (analysisMsg != null) {
                        MessageInterceptor.handleInterceptedMessage(analysisMsg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // Service-creation messages use their own interceptor field, separate from the
            // activity one.
            114 -> {
                if (sServiceCreateMessageInterceptor == null) {
                    sServiceCreateMessageInterceptor = CreateServiceInterceptor()
                }
                val serviceCreateMessageInterceptor = sServiceCreateMessageInterceptor!!
                try {
                    val serviceMsg = serviceCreateMessageInterceptor.intercept(msg)
                    if (serviceMsg != null) {
                        MessageInterceptor.handleInterceptedMessage(serviceMsg)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }


    /**
     * Sets up the download core before starting auto-download, because loadRemotePlugin relies on
     * it.
     */
    private fun runDelayInitMorpheusLambda(application: Application) {
        LogWrapper.info(TAG, "runAfterFirstShow initMorpheus")
        initMorpheus(application)
        loadRemotePlugin()
    }

    /**
     * Needs both the main process and a non-empty server device id. If either is missing nothing
     * starts, and nothing here retries later.
     */
    fun loadRemotePlugin() {
        if (ToolUtils.isMainProcess(App.context()) && !TextUtils.isEmpty(AppLog.getServerDeviceId())) {
            // 强制只在主进程执行自动下载任务
            LogWrapper.info(TAG, "trigger autoDownload only in main process")
            AutoDownloadManager.getInstance().start()
        }
    }

    /**
     * Deferred until LaunchScheduler reports the first screen shown.
     */
    private fun delayInitMorpheus(application: Application) {
        LaunchScheduler.runAfterFirstShow { runDelayInitMorpheusLambda(application) }
    }

    /**
     * Marks the start of plugin environment setup. It then sets up the download gate, runs the
     * one-time doInit, and in the main process subscribes AppStartTracker to attribution events.
     */
    override fun initialize(application: Application) {
        PluginLifeCycleManager.onPluginEnvInit(true)
        initializePluginDownloadGate(application)
        doInit(application)
        if (ToolUtils.isMainProcess(application)) {
            LaunchEventBus.getInstance().attributionEvents()
                .subscribe(ProcessSubscriber(AppStartTracker()))
        }
    }

    /**
     * Main process only. The config comes from the local cache when one is present, otherwise from
     * the AB value. The gate is enabled only when both the plugin-level switch and the top-level
     * downloadOptEnable are on: with the switch on but downloadOptEnable off, the gate stays
     * disabled, although its delays and lists are still passed in.
     */
    private fun initializePluginDownloadGate(application: Application) {
        if (!ToolUtils.isMainProcess(application)) {
            return
        }
        val pluginCostOpt: PluginCostOpt = PluginCostOpt.localConfig.value
            ?: SsConfigMgr.getABValue("plugin_cost_opt_v737", PluginCostOpt.defaultConfig, true, true)
        val topLevelDownloadOptEnable =
            QualityOptExperiment.getConfig().downloadOptEnable
        PluginDownloadGate.initialize(
            pluginCostOpt.enablePluginDownloadGate && topLevelDownloadOptEnable,
            pluginCostOpt.firstContentDelayMs,
            pluginCostOpt.noFirstContentFallbackDelayMs,
            pluginCostOpt.blacklistBlockDurationMs,
            pluginCostOpt.maxConcurrentDownloads,
            pluginCostOpt.pluginDownloadGateSlotTimeoutMs,
            pluginCostOpt.pluginDownloadGateWhitelist,
            pluginCostOpt.pluginDownloadGateBlacklist
        )
    }

    /**
     * Order: coverage report, then reading the crash flag, then the service manager init, then the
     * crash callback, then SDK start and download-core scheduling, then async and finally sync
     * preload. The crash flag must be read before PluginServiceManager.init, because that call
     * receives it.
     */
    private fun doInit(application: Application) {
        if (inited) {
            return
        }
        inited = true
        LogWrapper.info(
            TAG,
            "init morpheus and preload installed plugins processName=${ToolUtils.getCurProcessName(application)}"
        )
        reportCoverage()
        var isLastTimeCrash = false
        // The flag is read and cleared only in the main process, so other processes always pass
        // false. A crash flag therefore affects exactly one following launch.
        if (ToolUtils.isMainProcess(App.context()) && getLastTimeCrashTag()) {
            saveLastTimeCrashTag(false)
            isLastTimeCrash = true
        }
        PluginServiceManager.ins().init(isLastTimeCrash)
        LogWrapper.info(TAG, "isLastTimeCrash:${isLastTimeCrash}")

        // Registered only after the previous launch's flag has been read and cleared.
        registerLaunchCrashCallback()

        // Both branches start the SDK. On low-end devices, setting up the download core waits for
        // the first screen; otherwise it goes to LaunchScheduler.schedule.
        if (LowDeviceLaunchOptV605.isEnabled()) {
            PluginSdk.start()
            delayInitMorpheus(application)
        } else {
            PluginSdk.start()
            LaunchScheduler.schedule(1) { runDoInitLambda(application) }
        }


        // Either hands preloading to the launch scheduler or runs the preload loop right here on
        // the calling thread.
        if (QualityOptExperiment.getConfig().pluginDelayEnable) {
            LaunchScheduler.submit(PluginPreloader.PreloadTask(application), "PluginLaunchInApp")
        } else {
            tryPreloadInstalledPluginsAsync(application)
        }

        // Always runs last, after the SDK has started, and may block the caller in mini-app and
        // mini-game processes.
        tryPreloadInstalledPluginsSync()
    }

    /**
     * Setup waits for the first screen only when the video landing option and the boolean resource
     * are both true. For example, landing true with the resource false sets up right away and, in
     * the main process, subscribes ColdStartSubscriber.
     */
    private fun runDoInitLambda(application: Application) {
        val enableVideoLandingOpt = NsShortVideoApi.IMPL.enableVideoLandingOpt()
        val enableLynxPluginResourceUpdate =
            App.context().resources.getBoolean(2131230735)
        LogWrapper.info(
            TAG, "AfterColdStartAttributionFinish, enableVideoLandingOpt = $enableVideoLandingOpt",
        )
        if (enableVideoLandingOpt && enableLynxPluginResourceUpdate) {
            delayInitMorpheus(application)
        } else {
            initMorpheus(application)
            if (ToolUtils.isMainProcess(application)) {
                LaunchEventBus.getInstance().attributionEvents().subscribe(ColdStartSubscriber(this))
            }
        }
    }

    /**
     * Builds a new callback on each call, with the version read at that moment.
     */
    override fun getInitCallback(pluginName: String): PluginInitCallback {
        val version: Int = PluginUtils.getPluginVersionCodeSafely(pluginName)
        return PluginInitCallbackImpl(pluginName, version)
    }

    /**
     * Acts only on API 21 and 22 when the fix config is on. It appends soDir to
     * nativeLibraryDirectories of the loader that loaded MainApplication. For example, [/a, /b]
     * with soDir /c becomes [/a, /b, /c], while soDir /a leaves the list unchanged. Reflection
     * errors are logged and ignored.
     */
    private fun loadPluginSoInHost(soDir: String) {
        val sdkInt = Build.VERSION.SDK_INT
        if (sdkInt == 21 || sdkInt == 22) {
            if (!SoLoadFixConfig.get().enableSoLoadFix) {
                return
            }
            try {
                val pathListField: Field = BaseDexClassLoader::class.java.getDeclaredField("pathList")
                pathListField.isAccessible = true
                val pathList = pathListField.get(MainApplication::class.java.classLoader)
                val nativeDirsField: Field = pathList!!.javaClass.getDeclaredField("nativeLibraryDirectories")
                nativeDirsField.isAccessible = true
                @Suppress("UNCHECKED_CAST")
                val files = nativeDirsField.get(pathList) as Array<File>
                val list = ArrayList<File>(Arrays.asList(*files))
                LogWrapper.info(TAG, "before nativeLibraryDirectories " + list.toString())
                for (file in list) {
                    // Exact string match on absolute paths, so repeated calls with the same
                    // directory add it only once.
                    if (file.absolutePath == soDir) {
                        return
                    }
                }
                list.add(PolarisFileWrapper(soDir))
                LogWrapper.info(TAG, "after nativeLibraryDirectories " + list.toString())
                // A new array replaces the field instead of changing the old array in place.
                nativeDirsField.set(pathList, list.toTypedArray())
            } catch (e: Throwable) {
                LogWrapper.e(TAG, Log.getStackTraceString(e))
            }
        }
    }

    /**
     * Codes from 20000 to 29999 are install events and codes from 30000 up are load events. 20000
     * and 30000 mark a start, 21000 and 31000 a success (reported with -1), and any other code in
     * a range is a failure carrying that code. For example, 22003 gives a failed install with code
     * 22003, and 15000 is ignored.
     */
    fun onPluginLifeCycleCallback(
        status: Int, packageName: String?, versionCode: Int, cost: Long, e: Throwable?
    ) {
        if (status >= 20000 && status < 30000) {
            when (status) {
                20000 -> {
                    PluginLifeCycleManager.onInstallStart(packageName, versionCode)
                }
                21000 -> {
                    PluginLifeCycleManager.onInstallEnd(
                        packageName, versionCode, cost, true, -1
                    )
                }
                else -> PluginLifeCycleManager.onInstallEnd(
                    packageName, versionCode, cost, false, status
                )
            }
        } else if (status >= 30000) {
            when (status) {
                30000 -> {
                    PluginLifeCycleManager.onLoadStart(packageName, versionCode)
                }
                31000 -> {
                    PluginLifeCycleManager.onLoadEnd(packageName, versionCode, cost, true, -1)
                }
                else -> PluginLifeCycleManager.onLoadEnd(
                    packageName, versionCode, cost, false, status
                )
            }
        }
    }


    /**
     * Same as the three-argument form with no extra speaker.
     */
    fun initOfflineTtsAfterOnLoaded(
        onResInitCallback: OnResInitCallback, initCallback: PluginInitCallback
    ) {
        initOfflineTtsAfterOnLoaded(onResInitCallback, initCallback, null)
    }

    /**
     * The error flag is consumed: it is read, reset to false, and its old value is passed to init,
     * so it affects only one init. The auto-download speakers are the configured set, plus a fixed
     * default, plus the optional speaker, with duplicates dropped by the HashSet. pluginExist is
     * false when no enable config is available.
     */
    override fun initOfflineTtsAfterOnLoaded(
        onResInitCallback: OnResInitCallback, initCallback: PluginInitCallback, speaker: String?
    ) {
        val options: SharedPreferences = KvCacheMgr.getPublic(App.context(), "tts_res_error")
        val isErrorResult = options.getBoolean("is_error", false)
        if (isErrorResult) {
            options.edit().putBoolean("is_error", false).apply()
        }
        val audioApi = NsAudioModuleApi.IMPL
        val enableConfig: OfflineTtsEnableConfig? = audioApi.obtainAudioConfigApi().getOfflineTtsEnableConfig()
        val pluginExist: Boolean = enableConfig?.isEnable() ?: false
        val autoDownloadSet: MutableSet<String> =
            HashSet(audioApi.audioTtsApi().getAutoDownloadSpeakers())
        autoDownloadSet.add("BV002_streaming")
        if (!TextUtils.isEmpty(speaker)) {
            autoDownloadSet.add(speaker!!)
        }
        PluginServiceManager.ins().getOfflineTtsPlugin().init(
            pluginExist, autoDownloadSet, isErrorResult, TtsInitCallback(
                autoDownloadSet, onResInitCallback
            ), initCallback
        )
    }

    /**
     * True sends the runnable to the normal TTExecutors pool; false runs it inline, before this
     * method returns.
     */
    fun tryInvokeOnSubThread(onSubThread: Boolean, runnable: Runnable) {
        if (onSubThread) {
            TTExecutors.getNormalExecutor().execute(runnable)
        } else {
            runnable.run()
        }
    }

    /**
     * The runnable is wrapped in GateRequest and passed to the gate together with the package
     * name, the version and the timeout reason; GateCallback receives both the request and the
     * wrapper.
     */
    fun runWithPluginDownloadGate(
        request: DownloadTask, downloadTimeoutReason: Int, runnable: Runnable
    ) {
        val gateRequest = GateRequest(request, runnable)
        PluginDownloadGate.requestConfiguredDownload(
            request.packageName, request.version, GateCallback(request, downloadTimeoutReason, gateRequest)
        )
    }

}
