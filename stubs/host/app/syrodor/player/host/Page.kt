package app.syrodor.player.host

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebView
import app.syrodor.player.MainActivity
import com.getcapacitor.Bridge
import com.getcapacitor.MessageHandler
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Stand-in for the web page (stubs/): the JavaScript side that calls the MusicCore plugin. It builds
 * MainActivity under Robolectric with the device parts Robolectric lacks (a WebView package and a
 * service-worker controller), posts each call through the bridge's MessageHandler as the page's
 * JavaScript does, and reads what Capacitor sends back to the page: answers and listener events.
 */
class Page {
    val activity: MainActivity
    val bridge: Bridge
    private val handler: MessageHandler
    private var nextId = 0
    private val answers = HashMap<String, JSONObject>()
    private val listeners = HashMap<String, String>()
    /** Every event received, in order, as (name, data). */
    val events = ArrayList<Pair<String, JSONObject>>()
    var onEvent: (String, JSONObject) -> Unit = { _, _ -> }
    /** The device's MediaStore over a folder, and the user's answer to its confirmations. */
    val media = MediaStoreProvider.install()
    val confirm = MediaConfirm()

    init {
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "130.0.0"
        })
        RecordingWebView.sink = ::received
        ExternalStorageDocuments.register()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = activity.bridge
        handler = Bridge::class.java.getDeclaredField("msgHandler")
            .apply { isAccessible = true }.get(bridge) as MessageHandler
    }

    private fun received(script: String) {
        if (!script.startsWith(PREFIX)) return
        val msg = JSONObject(script.substring(PREFIX.length, script.length - 1))
        val id = msg.getString("callbackId")
        val event = listeners[id]
        if (event == null) { answers[id] = msg; return }
        val data = msg.optJSONObject("data") ?: JSONObject()
        events.add(event to data)
        onEvent(event, data)
    }

    /** Lets [ms] of time pass on the main looper and on the worker threads. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do { step() } while (System.currentTimeMillis() < end)
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        SystemPickers.answer(activity)
        confirm.answer(activity)
        Thread.sleep(10)
    }

    /** Starts listening to [event], as the page's addListener does. */
    fun listen(event: String) {
        listeners[post("addListener", JSONObject().put("eventName", event))] = event
    }

    /** Posts a call and waits for its answer: {success, data} or {success: false, error}. */
    fun call(method: String, options: JSONObject = JSONObject(), timeoutMs: Long = 60_000): JSONObject {
        val id = post(method, options)
        val end = System.currentTimeMillis() + timeoutMs
        while (id !in answers) {
            check(System.currentTimeMillis() < end) { "no answer to $method" }
            step()
        }
        return answers.remove(id)!!
    }

    /** The answer's data; fails with the error's message and code when the call was rejected. */
    fun ok(method: String, options: JSONObject = JSONObject()): JSONObject {
        val r = call(method, options)
        check(r.getBoolean("success")) { "$method: ${r.optJSONObject("error")}" }
        return r.optJSONObject("data") ?: JSONObject()
    }

    private fun post(method: String, options: JSONObject): String {
        val id = (++nextId).toString()
        handler.postMessage(JSONObject().put("callbackId", id).put("pluginId", "MusicCore")
            .put("methodName", method).put("options", options).toString())
        return id
    }

    companion object {
        private const val PREFIX = "window.Capacitor.fromNative("
    }
}

/** Keeps every script the bridge runs in the WebView, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        sink(script)
    }

    companion object {
        var sink: (String) -> Unit = {}
    }
}

/** The device's service-worker controller, which Robolectric does not have: it does nothing. */
@Implements(ServiceWorkerController::class)
class NoServiceWorkers {
    companion object {
        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = object : ServiceWorkerController() {
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException()
            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }
    }
}
