/*
 * Runs the wrapper app's login and loading flow as one state machine. Events enter through
 * handleEvent and are posted via mainLooper. _handleEvent then picks the next AppState from the
 * event and, for some events, from the current state. changeState stores that state, shows its
 * screen and starts its work, such as reading saved credentials, querying the SSO server, checking
 * a password or auth key, or arming a timer. Those HTTP callbacks and timers report their outcome
 * back as new events through handleEvent, and the credential fields carry data between steps,
 * persisted through userInfo as the flow moves on.
 */
package com.pelritro.wrapper

import android.os.Build
import android.provider.Settings
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * Kotlin null under another name; it is used below both in assignments and in null comparisons.
 */
val nil = null

/**
 * A singleton, so its state and credentials are shared by every caller, and the init block runs on
 * first access.
 */
object appStateMachine {


    /**
     * Current step of the flow; only changeState writes it, and a change to the same state is
     * ignored.
     */
    var state: AppState = AppState.start

    // The SSO lookup server; a setting, so that a run can point it at another host.
    var ssoURL = "https://sso.example/"

    /**
     * contactSSO fills serverURL, userName and depName from the lookup reply, and clearUserInfo
     * sets these fields to nil.
     */
    var userEmail: String? = null
    var serverURL: String? = null
    var depName: String? = null
    var userName: String? = null
    var password: String? = null

    /**
     * Device id sent with each DT server call; entering validatePassword sets it from ANDROID_ID
     * or a random UUID.
     */
    var devId: String? = null
    /**
     * Key returned by a successful password check; a null or empty value makes readUserCredentials
     * fall back to the server URL or email.
     */
    var authKey: String? = null
    /**
     * Page URL from the server's validation reply, or built from serverURL, devId and authKey when
     * the password reply has only two entries.
     */
    var selfLoadingURL: String? = null
    /**
     * Set when a call to serverURL starts; monitorServerUp then probes serverURL instead of
     * ssoURL.
     */
    var serverBeingTriedisDT = false
    /**
     * Read when a request fails, to raise nwDown instead of serverDown, and on entering start to
     * pick the first event.
     */
    var nwReachable = false
    var sCriticalError: String? = null
    /**
     * Each callback name a page registered through watchForegroundStatus, kept in order,
     * duplicates included.
     */
    val foregroundStatusCallbacks = ArrayList<String>()

    init {
        log("Registering watchForeground")
        // Routes page JSON commands named watchForegroundStatus to
        // recordBrowserCallbackForForegroundStatus.
        webViewClient.webViewJSONCmdHandlers["watchForegroundStatus"] = this::recordBrowserCallbackForForegroundStatus
    }

    /**
     * Keeps the callback name and answers it once right away with the foreground status as the
     * string true or false. The answer is evaluated only when the current screen is ScreenHome.
     */
    private fun recordBrowserCallbackForForegroundStatus(msg:Map<String,Any?>) {
        val callback = msg["callback"] as String
        foregroundStatusCallbacks.add(callback)
        val status = if( WrapperActivity.isForeground() ) "true" else "false"
        (WrapperActivity.screen as? ScreenHome)?.webView?.also {
            eval(it,"window.$callback('$status');")
        }
    }

    /**
     * Posts instead of running directly, so an event raised inside changeState or a network or
     * timer callback is queued behind the current work rather than run inside it.
     */
    fun handleEvent(event: AppEvents) {
        mainLooper.post {
            _handleEvent(event)
        }
    }

    /**
     * Maps each event to the next state; some events also pass a ScreenMessage to the current
     * screen after the change. Example: nwDown during validatePassword goes to askPassword, then
     * the screen gets nwDown.
     */
    internal fun _handleEvent(event: AppEvents) {
        when (event) {
            // Backs out of each step that needs the network; from start it checks whether saved
            // credentials allow offline work.
            AppEvents.nwDown -> {
                // Network is down
                when (state) {
                    AppState.start -> changeState(AppState.checkWorkOffline)
                    AppState.contactSSO -> changeState(AppState.askEmail)
                    AppState.validatePassword -> changeState(AppState.askPassword)
                    AppState.validateAuthKey -> changeState(AppState.start)
                    AppState.homeLoading -> changeState(AppState.start)
                    AppState.homeDisconnected -> changeState(AppState.workOffline)
                    else -> {}
                }
                WrapperActivity.screen?.handleMessage(ScreenMessage.nwDown)
            }
            // Restarts the flow at canStart when it was waiting or offline, and returns a
            // disconnected page to home; in other states only the screen is told.
            AppEvents.nwUp -> {
                // Network is up
                if(state==AppState.start || state==AppState.checkWorkOffline || state==AppState.workOffline )
                    changeState(AppState.canStart)
                else if( state==AppState.homeDisconnected )
                    changeState(AppState.home)
                WrapperActivity.screen?.handleMessage(ScreenMessage.nwUp)
            }
            // During checkWorkOffline a saved key only unlocks offline work; elsewhere it is sent
            // to the server for checking.
            AppEvents.userAuthKeyAvailable -> {
                if( state == AppState.checkWorkOffline ){
                    changeState(AppState.workOffline)
                } else {
                    changeState(AppState.validateAuthKey)
                    WrapperActivity.screen?.handleMessage(ScreenMessage.contactingDTServer)
                }
            }
            AppEvents.serverURLAvailable -> {
                changeState(AppState.askPassword)
            }
            AppEvents.serverURLSubmitted -> {
                changeState(AppState.askPassword)
            }
            AppEvents.userEmailAvailable -> {
                WrapperActivity.shared?.showScreenAskEmail()
            }
            AppEvents.emailSubmitted -> {
                WrapperActivity.shared?.showScreenAskEmail()
                changeState(AppState.contactSSO)
                WrapperActivity.screen?.handleMessage(ScreenMessage.contactSSO)
            }
            AppEvents.noUserInfoAvailable -> {
                changeState(AppState.askEmail)
            }
            AppEvents.gotServerURLFromSSO -> {
                changeState(AppState.askPassword)
            }
            AppEvents.lookupFailed -> {
                changeState(AppState.askEmail)
                WrapperActivity.screen?.handleMessage(ScreenMessage.unrecognizedEmail)
            }
            AppEvents.userSubmittedPassword -> {
                changeState(AppState.validatePassword)
                WrapperActivity.screen?.handleMessage(ScreenMessage.contactingDTServer)
            }
            // Saves the device id and key only after the server accepts them, so a rejected
            // attempt stores neither.
            AppEvents.passwordOKByServer -> {
                userInfo.saveDevId(devId?:"")
                userInfo.saveAuthKey(authKey?:"")
                changeState(AppState.homeLoading)
            }
            AppEvents.wrongPasswordFromServer -> {
                changeState(AppState.askPassword)
                WrapperActivity.screen?.handleMessage(ScreenMessage.wrongPassword)
            }
            AppEvents.authKeyValidatedByServer -> {
                changeState(AppState.homeLoading)
            }
            // A rejected device id drops all credentials and restarts at the email step, while a
            // rejected key keeps server URL and user name so only the password is asked again.
            AppEvents.devIdNotValidatedBySever -> {
                clearUserInfo()
                changeState(AppState.askEmail)
            }
            AppEvents.authKeyNotValidatedByServer -> {
                authKey = null
                userInfo.saveAuthKey("")
                changeState(AppState.askPassword)
            }
            AppEvents.webpageLoaded -> {
                changeState(AppState.home)
            }
            AppEvents.logout -> {
                clearUserInfo()
                changeState(AppState.start)
            }
            AppEvents.criticalError -> {
                changeState(AppState.criticalError)
            }
            // Steps back much like nwDown, but home keeps its page as homeDisconnected; each
            // serverDown also starts a new monitorServerUp probe.
            AppEvents.serverDown -> {
                when(state) {
                    AppState.contactSSO -> changeState(AppState.askEmail)
                    AppState.validatePassword -> changeState(AppState.askPassword)
                    AppState.validateAuthKey -> changeState(AppState.workOffline)
                    AppState.home -> changeState(AppState.homeDisconnected)
                    else -> {}
                }
                WrapperActivity.screen?.handleMessage(ScreenMessage.serverDown)
                monitorServerUp()
            }
            AppEvents.reload -> {
                changeState(AppState.canStart)
            }
            AppEvents.homeLoadingTimeout -> {
                changeState(AppState.homeLoadingError)
            }
            AppEvents.disconnectTimeout -> {
                // Checked again because nwUp may already have returned the page to home before
                // this queued event runs.
                if( state==AppState.homeDisconnected )
                    changeState(AppState.workOffline)
            }
            else -> {}
        }
    }

    /**
     * After 5 seconds, requests scc on the server last tried. Any reply, whatever its status,
     * raises nwUp, and a failed request schedules another probe 5 seconds later, so probing
     * repeats until a reply arrives.
     */
    internal fun monitorServerUp() {
        val timer = Timer("MonitorServer", false)
        val sec5InMilliSeconds = 5000L
        timer.schedule(object : TimerTask() {
            override fun run() {
                val url = if (serverBeingTriedisDT)
                    ensureSlash(serverURL!!) + "scc"
                else
                    "${ssoURL}scc"
                httpHelper.fetchURLSimple(url,
                    { status, resp ->
                        handleEvent(AppEvents.nwUp)
                    },
                    {
                        monitorServerUp()
                    })
                // Ends this Timer's thread after its single run; a retry creates a new Timer.
                timer.cancel()
            }
        }, sec5InMilliSeconds)
    }

    /**
     * Sets state first, so events raised below see the new state, then starts that state's work
     * and shows its screen. Re-entering the current state does nothing, so its timers and requests
     * are not started twice.
     */
    private fun changeState(newState: AppState) {

        if (state == newState) return
        state = newState

        // Kept so the home WebView can be destroyed once a transition leaves the home screen.
        val oldScreen = WrapperActivity.screen

        when (newState) {
            // start shows no screen; a network event immediately moves it to canStart or
            // checkWorkOffline.
            AppState.start -> {
                val e = if (nwReachable) AppEvents.nwUp else AppEvents.nwDown
                handleEvent(e)
            }
            AppState.canStart -> {
                WrapperActivity.shared?.showScreenLoading()
                readUserCredentials()
            }
            AppState.askEmail -> {
                WrapperActivity.shared?.showScreenAskEmail()
            }
            AppState.contactSSO -> {
                // Saves the email before the lookup, so after a restart readUserCredentials can
                // raise userEmailAvailable even if the lookup failed.
                userInfo.saveUserEmail(userEmail ?: "")
                contactSSO()
                WrapperActivity.shared?.showScreenAskEmail()
            }
            AppState.askPassword -> {
                userInfo.saveServerURL(serverURL ?: "")
                userInfo.saveUserName(userName ?: "")
                WrapperActivity.shared?.showScreenUserPwd()
            }
            AppState.validatePassword -> {
                // Marks serverURL as the target for monitorServerUp, and takes a device id first
                // because validatePassword reads devId with !!.
                serverBeingTriedisDT = true
                devId = getNewDevId()
                validatePassword()
                WrapperActivity.shared?.showScreenUserPwd()
            }
            AppState.validateAuthKey -> {
                WrapperActivity.shared?.showScreenLoading()
                serverBeingTriedisDT = true
                validateExistingAuthKey()
            }
            AppState.homeLoading -> {
                // Arms the 20 second check; once webpageLoaded moves to home, the check does
                // nothing.
                monitorHomeLoadingSuccessful()
                WrapperActivity.shared?.showScreenHome()
            }
            AppState.home -> {
                WorkingHoursLocationScheduler.start()
                ServerActions.sendOfflineAction()
                WrapperActivity.shared?.showScreenHome()
            }
            AppState.homeLoadingError -> {
                WrapperActivity.shared?.showScreenHomeLoadingError()
            }
            AppState.criticalError -> {
                clearUserInfo()
                WrapperActivity.shared?.showScreenCriticalError()
            }
            AppState.checkWorkOffline -> {
                readUserCredentials()
                WrapperActivity.shared?.showScreenLoading()
            }
            AppState.workOffline -> {
                WorkingHoursLocationScheduler.start()
                WrapperActivity.shared?.showScreenWorkOffline()
            }
            AppState.homeDisconnected -> {
                scheduleHomeDisconnectedTimer()
                WrapperActivity.shared?.showScreenHome()
            }

            else -> { }
        }

        // Destroys the WebView only when the home screen is replaced, so moves among homeLoading,
        // home and homeDisconnected keep the page.
        if( oldScreen is ScreenHome && WrapperActivity.screen !is ScreenHome) {
            log("DESTROYING OLD WEBVIEW")
            oldScreen.webView.destroy()
        }
    }

    /**
     * Gives a disconnected page 10 seconds. If nwUp has not returned it to home by then,
     * disconnectTimeout moves it to workOffline.
     */
    private fun scheduleHomeDisconnectedTimer() {
        val timer = Timer()
        val sec10InMilliSeconds = 10 * 1000L
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (state == AppState.homeDisconnected) {
                    handleEvent(AppEvents.disconnectTimeout)
                }
                cancel()
            }
        }, sec10InMilliSeconds)

    }

    /**
     * Raises homeLoadingTimeout 20 seconds after loading began unless the state has moved on.
     */
    private fun monitorHomeLoadingSuccessful() {
        val timer = Timer("MonitorHomeLoadingSuccessful", false)
        val sec20InMilliSeconds = 20 * 1000L
        timer.schedule(object : TimerTask() {
            override fun run() {
                if (state == AppState.homeLoading) {
                    handleEvent(AppEvents.homeLoadingTimeout)
                }
                cancel()
            }
        }, sec20InMilliSeconds)
    }

    /**
     * Expects a JSON array whose first entry is an error code: 0 means valid, with the page URL
     * second; 10 means the device id is unknown; any other code rejects the key. Example: a reply
     * of [10] leads to devIdNotValidatedBySever, which clears credentials and asks for the email.
     * A non-2xx status counts as serverDown.
     */
    private fun validateExistingAuthKey() {
        val url = ensureSlash(serverURL!!) + "da/validateAuthKey?devId=${devId!!}&authKey=${authKey!!}"
        httpHelper.fetchURLSimple(url,
            { status, resp ->
                if (status / 100 != 2) {
                    handleEvent(AppEvents.serverDown)
                } else {
                    val ar = jsonHelper.parseArray(resp)
                    val errorCode = int_(ar[0]!!)
                    when (errorCode) {
                        0 -> {
                            selfLoadingURL = ar[1] as String
                            handleEvent(AppEvents.authKeyValidatedByServer)
                        }
                        10 -> handleEvent(AppEvents.devIdNotValidatedBySever)
                        else -> handleEvent(AppEvents.authKeyNotValidatedByServer)
                    }
                }
            },
            {
                val e = if (nwReachable) AppEvents.serverDown else AppEvents.nwDown
                handleEvent(e)
            })

    }

    /**
     * Sends the user name, password, device id, bluetooth name, model and OS level to
     * authUserEmbedMode. Example: on SDK level 33, os is Android-33, and a missing bluetooth name
     * is sent as UNKNOWN.
     */
    private fun validatePassword( )  {
        val deviceName = Build.MODEL
        val os = "Android-" + Build.VERSION.SDK_INT
        var bluetoothDeviceName = Settings.Secure.getString(WrapperActivity.shared?.getContentResolver(),
            "bluetooth_name")
        if(bluetoothDeviceName==nil) bluetoothDeviceName = "UNKNOWN"
        val uenc = URLEncoder.encode(userName!!, "utf-8")
        val penc = URLEncoder.encode(password, "utf-8")
        val dname = URLEncoder.encode(bluetoothDeviceName, "utf-8")
        val mname = URLEncoder.encode(deviceName, "utf-8")
        val url = ensureSlash(serverURL!!) + "da/authUserEmbedMode?uname=${uenc}&pwd=${penc}&devId=${devId!!}&name=${dname}&model=${mname}&os=${os}"

        // The full URL carries the password, so only the endpoint is printed
        System.err.println("HITTING ${ensureSlash(serverURL!!)}da/authUserEmbedMode")
        httpHelper.fetchURLSimple(url,
            { status, resp ->
                System.err.println("RESPONSE status $status")
                if (status / 100 != 2) {
                    handleEvent(AppEvents.serverDown)
                }
                else {
                    val ar = jsonHelper.parseArray(resp)
                    log("MADE ARRAY $ar")
                    // A null first entry is replaced with the string -1 before conversion.
                    val errorCode = int_(ar[0] ?: "-1")
                    log("code is $errorCode")
                    if (errorCode == 0) {
                        authKey = ar[1] as String
                        log("authKey received")
                        // A third entry supplies the page URL; otherwise it is built from
                        // serverURL with devId as d and authKey as a, ending in #.
                        selfLoadingURL = if( ar.size>2 ) ar[2]  as String
                            else "${ensureSlash(serverURL!!)}dt/osmobembed?d=${devId!!}&a=${authKey!!}#"

                        log("selfLoadingURL set")
                        handleEvent(AppEvents.passwordOKByServer)
                    }
                    else
                        handleEvent(AppEvents.wrongPasswordFromServer)
                }
            },
            {
                val e = if (nwReachable) AppEvents.serverDown else AppEvents.nwDown
                handleEvent(e)
            })
    }

    /**
     * Uses the platform ANDROID_ID, falling back to a random UUID when it is null; each password
     * attempt takes the id again.
     */
    private fun getNewDevId(): String {
        val string = Settings.Secure.getString(WrapperActivity.shared?.getContentResolver(), Settings.Secure.ANDROID_ID)
        return string ?: UUID.randomUUID().toString()
    }

    /**
     * Loads saved values into this object, then raises one event by priority: a key with a device
     * id, then a server URL, then an email, else noUserInfoAvailable. A key without a device id
     * clears saved info. Example: a saved serverURL with an empty authKey gives
     * serverURLAvailable, which leads to askPassword.
     */
    fun readUserCredentials() {
        userInfo.readUserInfo(this)
        if (authKey != null && authKey != "") {
            if (devId != null && devId != "")
                handleEvent(AppEvents.userAuthKeyAvailable)
            else {
                userInfo.clearUserInfo()
                handleEvent(AppEvents.noUserInfoAvailable)
            }
        } else if (serverURL != null && serverURL != "") {
            handleEvent(AppEvents.serverURLAvailable)
        } else if (userEmail != null && userEmail != "") {
            handleEvent(AppEvents.userEmailAvailable)
        } else {
            handleEvent(AppEvents.noUserInfoAvailable)
        }
    }

    /**
     * Clears both the fields in this object and the saved copy in userInfo.
     */
    fun clearUserInfo() {
        userName = nil
        userEmail = nil
        serverURL = nil
        depName = nil
        devId = nil
        authKey = nil
        serverBeingTriedisDT = false
        userInfo.clearUserInfo()
    }

    /**
     * Asks the SSO server which server handles this email and product; an empty array means the
     * email is unknown. Only the first entry's server, uname and depName are used, each null if
     * absent or not a string. gotServerURLFromSSO then leads to askPassword, which saves them.
     */
    fun contactSSO() {
        val url = "${ssoURL}da/querydds?email=${URLEncoder.encode(userEmail!!, "utf-8")}&product=${myApp!!.prodName}"
        httpHelper.fetchURLSimple(url,
            { status, resp ->
                if (status / 100 != 2) {
                    handleEvent(AppEvents.serverDown)
                } else {
                    val ar = jsonHelper.parseArray(resp)
                    if (ar.size == 0)
                        handleEvent(AppEvents.lookupFailed)
                    else {
                        val m = ar[0] as Map<String, *>

                        serverURL = m["server"] as? String
                        userName = m["uname"] as? String
                        depName = m["depName"] as? String

                        handleEvent(AppEvents.gotServerURLFromSSO)
                    }
                }
            },
            {
                val e = if (nwReachable) AppEvents.serverDown else AppEvents.nwDown
                handleEvent(e)
            })

    }

}
