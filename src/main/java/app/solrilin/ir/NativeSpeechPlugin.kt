/*
 * Bridges Android's SpeechRecognizer to the JavaScript side as a Capacitor plugin that offers
 * status, permission, start and stop calls and emits "listening", "result" and "error" events.
 * start checks the permission and the service, then on the main looper marks the session active
 * and creates a recognizer. The shared listener forwards text and, after each result or silence,
 * schedules a new recognizer while active stays true. stop, fail and host destruction all go
 * through shutdown, which clears active and destroys the recognizer, so any restart already queued
 * does nothing.
 */
package app.solrilin.ir

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

/**
 * Native speech-to-text, wrapping Android's SpeechRecognizer directly.
 */
@CapacitorPlugin(
  name = "NativeSpeech",
  permissions = [
    Permission(alias = "microphone", strings = [Manifest.permission.RECORD_AUDIO])
  ]
)
class NativeSpeechPlugin : Plugin() {

  /**
   * start, stop, restarts and destroy all post through this handler, so recognizer creation, its
   * callbacks and the active and silentRestarts fields are handled on the main thread.
   */
  private val main = Handler(Looper.getMainLooper())
  private var recognizer: SpeechRecognizer? = null
  /**
   * Gate for continuous dictation: beginListening and onError return at once when it is false, so
   * delayed restarts posted before stop or fail do nothing.
   */
  private var active = false
  /**
   * Sent as EXTRA_LANGUAGE; each start overwrites it and falls back to "fa-IR" when the call has
   * no lang.
   */
  private var lang = "fa-IR"

  // Silence restarts that a single session survives before actually failing.
  private var silentRestarts = 0

  private val prefs by lazy {
    context.getSharedPreferences("radif_native_speech", Context.MODE_PRIVATE)
  }

  /**
   * Produces one of three strings: granted wins, then the stored asked flag turns any other state
   * into "denied", else "prompt". Example: a fresh install gives "prompt"; after one refused
   * request it gives "denied".
   */
  private fun permissionValue(): String = when {
    getPermissionState("microphone") == PermissionState.GRANTED -> "granted"
    // Once a request has been made, a state that is still not granted is
    // reported as denied.
    prefs.getBoolean(KEY_ASKED, false) -> "denied"
    else -> "prompt"
  }

  private fun statusObject() = JSObject().apply {
    put("available", SpeechRecognizer.isRecognitionAvailable(context))
    put("permission", permissionValue())
  }

  @PluginMethod
  fun getStatus(call: PluginCall) = call.resolve(statusObject())

  @PluginMethod
  fun requestPermission(call: PluginCall) {
    if (getPermissionState("microphone") == PermissionState.GRANTED) {
      call.resolve(statusObject())
      return
    }
    // The flag is written before the system dialog opens, so later status reads give "denied"
    // rather than "prompt" even if the dialog is dismissed.
    prefs.edit().putBoolean(KEY_ASKED, true).apply()
    requestPermissionForAlias("microphone", call, "permissionCallback")
  }

  @PermissionCallback
  fun permissionCallback(call: PluginCall) {
    call.resolve(statusObject())
  }

  @PluginMethod
  fun start(call: PluginCall) {
    if (getPermissionState("microphone") != PermissionState.GRANTED) {
      call.reject("MIC_PERMISSION", "MIC_PERMISSION")
      return
    }
    if (!SpeechRecognizer.isRecognitionAvailable(context)) {
      call.reject("SERVICE_UNAVAILABLE", "SERVICE_UNAVAILABLE")
      return
    }
    lang = call.getString("lang") ?: "fa-IR"
    // The call resolves only after the first recognizer was started on the main thread; a
    // synchronous start failure there arrives as an "error" event while the call still resolves.
    main.post {
      active = true
      silentRestarts = 0
      beginListening()
      call.resolve()
    }
  }

  @PluginMethod
  fun stop(call: PluginCall) {
    main.post {
      shutdown()
      call.resolve()
    }
  }

  /**
   * Each session gets a fresh recognizer: the previous one is torn down first, so recognizer holds
   * at most one instance. Partial results are requested, with a single hypothesis per result.
   */
  private fun beginListening() {
    if (!active) return
    destroyRecognizer()
    val rec = SpeechRecognizer.createSpeechRecognizer(context)
    recognizer = rec
    rec.setRecognitionListener(listener)
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
      putExtra(
        RecognizerIntent.EXTRA_LANGUAGE_MODEL,
        RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
      )
      putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang)
      putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
      putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
      putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
    }
    try {
      rec.startListening(intent)
    } catch (e: Exception) {
      // A start failure ends the whole session through fail, which clears active so no restart
      // follows.
      fail("start_failed")
    }
  }

  private val listener = object : RecognitionListener {
    override fun onReadyForSpeech(params: android.os.Bundle?) {
      notifyListeners("listening", JSObject().put("value", true))
    }

    override fun onBeginningOfSpeech() = Unit
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() = Unit

    // Partial text goes out with isFinal false; empty partials are dropped and leave the silence
    // count alone.
    override fun onPartialResults(partialResults: android.os.Bundle?) {
      val text = firstText(partialResults)
      if (text.isNotEmpty()) {
        notifyListeners(
          "result",
          JSObject().put("text", text).put("isFinal", false)
        )
      }
    }

    // An empty final result neither resets nor raises silentRestarts, but still schedules the next
    // session.
    override fun onResults(results: android.os.Bundle?) {
      val text = firstText(results)
      if (text.isNotEmpty()) {
        silentRestarts = 0
        notifyListeners(
          "result",
          JSObject().put("text", text).put("isFinal", true)
        )
      }
      // Continuous dictation: recognition ends after every utterance, so a new
      // one is started while the user has not stopped.
      main.postDelayed({ beginListening() }, 150)
    }

    override fun onError(error: Int) {
      if (!active) return
      when (error) {
        // Consecutive silent endings are counted; a non-empty final result resets the count. With
        // MAX_SILENT_RESTARTS = 3, the fourth silence in a row fails with "no-speech".
        SpeechRecognizer.ERROR_NO_MATCH,
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> {
          // Silence restarts quietly until MAX_SILENT_RESTARTS is reached.
          silentRestarts++
          if (silentRestarts > MAX_SILENT_RESTARTS) {
            fail("no-speech")
          } else {
            main.postDelayed({ beginListening() }, 150)
          }
        }
        // A busy recognizer is retried after a longer delay and does not count toward the silence
        // limit, so it may repeat any number of times.
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
          main.postDelayed({ beginListening() }, 400)
        }
        SpeechRecognizer.ERROR_NETWORK,
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_SERVER -> fail("network")
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> fail("not-allowed")
        SpeechRecognizer.ERROR_AUDIO -> fail("audio-capture")
        else -> fail("error-$error")
      }
    }

    override fun onEvent(eventType: Int, params: android.os.Bundle?) = Unit
  }

  /**
   * Returns the first hypothesis, trimmed, or an empty string when the bundle, the list or its
   * first entry is missing.
   */
  private fun firstText(bundle: android.os.Bundle?): String {
    val list = bundle
      ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
      .orEmpty()
    return list.firstOrNull()?.trim().orEmpty()
  }

  /**
   * The listener is detached before cancel and destroy so late callbacks from the old instance
   * cannot reach the shared listener; errors during teardown are swallowed, and the field is
   * cleared either way.
   */
  private fun destroyRecognizer() {
    recognizer?.let {
      try {
        it.setRecognitionListener(null)
        it.cancel()
        it.destroy()
      } catch (e: Exception) {
        // Ignored.
      }
    }
    recognizer = null
  }

  /**
   * Shared end path for stop, fail and host destruction; it always emits listening false, even
   * when no session was running.
   */
  private fun shutdown() {
    active = false
    destroyRecognizer()
    notifyListeners("listening", JSObject().put("value", false))
  }

  /**
   * shutdown runs first, so active is already false and listening false has been sent before the
   * "error" event, and no restart can follow.
   */
  private fun fail(code: String) {
    shutdown()
    notifyListeners("error", JSObject().put("code", code))
  }

  override fun handleOnDestroy() {
    main.post { shutdown() }
    super.handleOnDestroy()
  }

  private companion object {
    const val KEY_ASKED = "asked_record_audio"
    const val MAX_SILENT_RESTARTS = 3
  }
}
