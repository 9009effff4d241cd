/*
 * Tests the NativeSpeech bridge plugin against Robolectric's shadow SpeechRecognizer: partial and
 * final results, automatic restarts during dictation, the silence limit, error codes, and the
 * microphone permission flow. device() grants RECORD_AUDIO and registers a recognition service so
 * that a recogniser can be found. rec() always points at the newest recogniser the plugin created,
 * and later() steps the main looper so that delayed restarts run. Events reach the page through
 * listeners set with listen() and are read back with events().
 */
package app.solrilin.ir

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

class SpeechTest : AppTest() {
    /**
     * Either part can be left out to reach the missing-permission or no-service paths; calls only
     * ever add, and nothing is revoked.
     */
    private fun device(granted: Boolean = true, recogniser: Boolean = true) {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A resolvable RecognitionService is what turns available true in getStatus.
        if (recogniser) shadowOf(app.packageManager).addResolveInfoForIntent(Intent(RecognitionService.SERVICE_INTERFACE),
            ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.speech"; name = "com.speech.Recogniser" } })
    }

    /**
     * Wraps the texts in a results bundle under RESULTS_RECOGNITION; the plugin is expected to use
     * the first one.
     */
    private fun texts(vararg t: String) = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*t)) }
    /**
     * Shadow of the most recent recogniser; after a restart it points at the new one.
     */
    private fun rec() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    private fun speech(a: MainActivity, method: String, options: JSONObject = JSONObject()) = call(a, "NativeSpeech", method, options)
    private fun later(ms: Long) = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    @Test
    fun sessionSendsPartialAndFinalResultsThenStops() {
        device()
        val a = launch().get()
        val results = listen(a, "NativeSpeech", "result")
        val listening = listen(a, "NativeSpeech", "listening")
        // The lang option is passed on as EXTRA_LANGUAGE.
        assertTrue(speech(a, "start", JSONObject().put("lang", "en-US")).getBoolean("success"))
        assertEquals("en-US", rec().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        rec().triggerOnReadyForSpeech(Bundle())
        // Partial results are trimmed, and a blank partial is not sent.
        rec().triggerOnPartialResults(texts(" سلام "))
        rec().triggerOnPartialResults(texts("  "))
        // Of two final alternatives only the first is sent, marked final.
        rec().triggerOnResults(texts("سلام دنیا", "سلام دنیا!"))
        idleMain()
        assertEquals(listOf("سلام/false", "سلام دنیا/true"), events(results).map { "${it.getString("text")}/${it.getBoolean("isFinal")}" })

        // dictation goes on with a fresh recogniser in the same language
        val first = rec()
        // 150 ms after the final result the old recogniser is destroyed and a new one is
        // listening.
        later(150)
        assertTrue(first.isDestroyed); assertFalse(rec().isDestroyed)
        assertEquals("en-US", rec().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        assertTrue(speech(a, "stop").getBoolean("success"))
        assertTrue(rec().isDestroyed)
        // listening went true when the recogniser was ready and false on stop.
        assertEquals(listOf(true, false), events(listening).map { it.getBoolean("value") })
    }

    @Test
    fun silenceRestartsThreeTimesThenNoSpeech() {
        device()
        val a = launch().get()
        val errors = listen(a, "NativeSpeech", "error")
        speech(a, "start")
        // With no lang option the plugin uses fa-IR.
        assertEquals("fa-IR", rec().lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // a final result resets the count; a busy recogniser is retried without counting
        for (error in listOf(SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH, -1,
                SpeechRecognizer.ERROR_NO_MATCH, SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                SpeechRecognizer.ERROR_NO_MATCH)) {
            if (error == -1) rec().triggerOnResults(texts("یک")) else rec().triggerOnError(error)
            // 400 ms lets each restart happen, and no error reaches the page in the meantime.
            later(400)
            assertEquals(emptyList<JSONObject>(), events(errors))
        }
        val last = rec()
        assertFalse(last.isDestroyed)
        // After the final result reset the count, NO_MATCH, SPEECH_TIMEOUT and NO_MATCH already
        // caused three restarts, so this fourth silence ends the session with no-speech and no new
        // recogniser.
        last.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
        later(1000)
        assertEquals(listOf("no-speech"), events(errors).map { it.getString("code") })
        assertTrue(last.isDestroyed); assertTrue(last === rec())
    }

    @Test
    fun errorsMapToCodesAndEndTheSession() {
        device()
        val a = launch().get()
        val errors = listen(a, "NativeSpeech", "error")
        // Each error ends the session at once and destroys the recogniser; network timeout and
        // server errors both map to network, and codes without a name become error- followed by
        // the number.
        for (error in listOf(SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_SERVER,
                SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, SpeechRecognizer.ERROR_AUDIO, SpeechRecognizer.ERROR_CLIENT)) {
            speech(a, "start")
            rec().triggerOnError(error)
            assertTrue(rec().isDestroyed)
        }
        idleMain()
        assertEquals(listOf("network", "network", "not-allowed", "audio-capture", "error-5"),
            events(errors).map { it.getString("code") })
    }

    @Test
    fun permissionStatusAndRejections() {
        device(granted = false, recogniser = false)
        val a = launch().get()
        fun status() = speech(a, "getStatus").getJSONObject("data").let { "${it.getBoolean("available")}/${it.getString("permission")}" }
        // With neither the grant nor a service, status is unavailable and the permission is still
        // to be asked.
        assertEquals("false/prompt", status())
        // start refuses before the permission is granted.
        assertEquals("MIC_PERMISSION", speech(a, "start").getJSONObject("error").getString("message"))

        // the page asks; the user denies
        val id = send(a, "NativeSpeech", "requestPermission")
        var asked = shadowOf(a).lastRequestedPermission
        // The request is posted, so the loop polls up to 500 times, 10 ms apart, running the main
        // looper each time.
        for (i in 1..500) { if (asked != null) break; Thread.sleep(10); idleMain(); asked = shadowOf(a).lastRequestedPermission }
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // Feeding DENIED back answers the pending call with denied.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val answer = awaitMessage { it.optString("callbackId") == id }!!
        assertEquals("denied", answer.getJSONObject("data").getString("permission"))
        assertEquals("false/denied", status())

        device(granted = true, recogniser = false)
        assertEquals("false/granted", status())
        // Once granted, requestPermission answers granted.
        assertEquals("granted", speech(a, "requestPermission").getJSONObject("data").getString("permission"))
        // With the permission granted but no service, start fails with SERVICE_UNAVAILABLE.
        assertEquals("SERVICE_UNAVAILABLE", speech(a, "start").getJSONObject("error").getString("message"))
        device(granted = true, recogniser = true)
        assertEquals("true/granted", status())
    }
}
