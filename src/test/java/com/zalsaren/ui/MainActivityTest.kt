/*
 * Drives MainActivity through its UI under Robolectric: connecting and tuning, the server list and
 * favourites, audio, stereo, RDS, map and spectrum, the update banner, the directory, recording
 * and help. One SpyServerStub and one HttpStub serve the whole class, and the directory,
 * geolocation and update lookups are pointed at the HTTP stub before any test runs. The engine is
 * the shared Radio.engine, so each test ends by disconnecting it, destroying the activity and
 * clearing the preference files. Tests that need a known frequency tune to it first. Every wait
 * goes through until, which runs the main looper's pending work before each check.
 */
package com.zalsaren.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.zalsaren.map.GeoIp
import com.zalsaren.model.ConnectionStatus
import com.zalsaren.network.AirspyDirectory
import com.zalsaren.network.UpdateChecker
import com.zalsaren.radio.Radio
import com.zalsaren.radio.RadioService
import com.zalsaren.rec.RecService
import com.zalsaren.stubs.HttpStub
import com.zalsaren.stubs.SpyServerStub
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        lateinit var spy: SpyServerStub
        lateinit var http: HttpStub
        var spyPort = 0
        var dirUrl = ""

        /**
         * Runs once before all tests; the lookup objects keep these URLs for the whole class.
         */
        @BeforeClass @JvmStatic fun up() {
            spy = SpyServerStub(0, true, listOf(SpyServerStub.Station.parse("100.9,ZALSA FM,Texto de teste,E2A1,10,stereo")))
            spyPort = spy.start()
            http = HttpStub(0)
            val base = "http://127.0.0.1:${http.start()}"
            dirUrl = "$base/directory/status.json"
            AirspyDirectory.url = dirUrl
            GeoIp.baseUrl = base
            UpdateChecker.feedUrl = "$base/update.json"
        }

        @AfterClass @JvmStatic fun down() { spy.close(); http.close() }
    }

    @After fun disconnect() {
        Radio.engine.disconnect()
        // Waits for OFFLINE before the next test starts, since the engine outlives the activity.
        until { Radio.engine.state.value.connectionStatus == ConnectionStatus.OFFLINE }
        // ctl stays null if a test failed before start(), and the safe calls then skip the
        // teardown.
        ctl?.pause()?.stop()?.destroy()
        // preferences outlive the test here: start each one clean
        for (f in listOf("zalsaren", "zalsaren_geo", "zalsaren_servers"))
            RuntimeEnvironment.getApplication().getSharedPreferences(f, 0).edit().clear().commit()
        // Passing null resets the default zone so it is determined again, undoing the zone set by
        // connectTuneLogServersAndFavorites.
        TimeZone.setDefault(null)
    }

    private fun until(ms: Long = 60_000, c: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (true) {
            // Idling the main looper runs posted UI updates; without it the views would not change
            // while the test thread polls.
            shadowOf(Looper.getMainLooper()).idle()
            if (c()) return
            // On timeout the message carries the engine state and the last four log lines.
            assertTrue("timeout: ${Radio.engine.state.value} ${Radio.engine.log.value.takeLast(4)}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    private fun TextView.t() = text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Depth-first search that returns the first view of class c, starting with this view itself.
     */
    private fun <T : View> View.first(c: Class<T>): T? =
        if (c.isInstance(this)) c.cast(this) else (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.first(c) }
    private fun app() = shadowOf(RuntimeEnvironment.getApplication())
    /**
     * Reads the rows of the newest AlertDialog's list as strings.
     */
    private fun dialogList() = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        .let { ad -> (0 until ad.count).map { ad.getItem(it).toString() } }

    private var ctl: ActivityController<MainActivity>? = null
    /**
     * setup() takes the activity through create, start and resume; ctl is kept so disconnect() can
     * tear it down.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { ctl = it }.get()

    private fun connect(a: MainActivity) {
        a.b.inputIp.setText("localhost")
        a.b.inputPort.setText("$spyPort")
        a.b.btnConnect.performClick()
        // The Online badge and the button reading "Desconectar" together mark a finished
        // connection.
        until { a.b.badgeStatus.t() == "Online" && a.b.btnConnect.t() == "Desconectar" }
    }

    private fun tune(a: MainActivity, text: String, shown: String) {
        a.b.inputFreq.setText(text)
        a.b.btnGo.performClick()
        until { a.b.textFrequency.t() == shown }
    }

    private fun tap(a: MainActivity, x: Float, y: Float) {
        (a.b.map.overlays[0] as MapEventsOverlay)
            .onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0), a.b.map)
    }

    @Test fun connectTuneLogServersAndFavorites() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))
        val a = start()
        a.b.btnToggleLog.performClick()
        assertEquals(View.VISIBLE, a.b.logContainer.visibility)
        a.b.inputIp.setText("")
        a.b.btnConnect.performClick()
        until { a.b.textLog.t().contains("Informe o IP do SpyServer") }

        connect(a)
        // A fresh connection shows the stub's 100.9 MHz.
        until { a.b.textFrequency.t() == "100.900 MHz" && a.b.textDeviceInfo.t().startsWith("RTL-SDR") }
        assertTrue(a.b.textLog.t().contains("Conectando a localhost:$spyPort"))
        a.b.inputFreq.setText("cem")
        a.b.btnGo.performClick()
        assertTrue(toast().startsWith("Frequência inválida"))
        tune(a, "100.93", "100.930 MHz")
        // 100.93 MHz is 30 kHz above the 100.9 MHz channel, and the snap button returns to that
        // channel.
        assertEquals("+30 kHz fora do canal", a.b.textChannelOffset.t())
        a.b.btnSnapChannel.performClick()
        until { a.b.textFrequency.t() == "100.900 MHz" && a.b.textChannelOffset.t() == "No canal" }
        a.b.btnUp.performClick()
        // The buttons step by +200 kHz, −1 MHz and −200 kHz: 100.9 → 101.1 → 100.1 → 99.9 MHz.
        until { a.b.textFrequency.t() == "101.100 MHz" }
        a.b.btnFastDown.performClick()
        until { a.b.textFrequency.t() == "100.100 MHz" }
        a.b.btnDown.performClick()
        until { a.b.textFrequency.t() == "99.900 MHz" }

        // SDR located by the stand-in's geolocation of "localhost" (Berlin)
        until { a.vm.sdrLocation() != null && a.b.mapDistance.t() == "Falta marcar a estação 99.900 MHz" }
        assertEquals(52.52, a.vm.sdrLocation()!!.lat, 1e-3)

        a.b.btnClearLog.performClick()
        until { !a.b.textLog.t().contains("Conectando") }
        a.b.btnToggleLog.performClick()
        assertEquals(View.GONE, a.b.logContainer.visibility)

        // history once online, then favourite toggle and the list with both sections
        until { a.vm.serverStore.history().isNotEmpty() }
        a.b.btnServers.performClick()
        // With no favourites, only the recent section appears.
        assertEquals(listOf("RECENTES", "localhost:$spyPort"), dialogList())
        a.b.btnSaveFavorite.performClick()
        assertEquals("localhost:$spyPort salvo nos favoritos", toast())
        a.b.inputIp.setText("outro")
        a.b.btnServers.performClick()
        // Favourites come first with ★ prefixes, and the section headers are rows too.
        assertEquals(listOf("★ FAVORITOS", "★ localhost:$spyPort", "RECENTES", "localhost:$spyPort"), dialogList())
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Header rows are disabled, so position 1 is the first server.
        assertFalse(list.adapter.isEnabled(0))
        list.performItemClick(null, 1, 0)
        // Choosing the favourite puts its host back into the IP field.
        assertEquals("localhost", a.b.inputIp.t())
        a.b.btnSaveFavorite.performClick()
        // The same button removes a server that is already a favourite.
        assertEquals("localhost:$spyPort removido dos favoritos", toast())

        // disconnect, then the last frequency is used at the next connect
        a.b.btnConnect.performClick()
        until { a.b.badgeStatus.t() == "Offline" && a.b.btnConnect.t() == "Conectar" }
        connect(a)
        // The next connect resumes at the last tuned 99.9 MHz instead of the device centre.
        until { a.b.textFrequency.t() == "99.900 MHz" }
    }

    @Test fun audioStereoRdsSpectrumAndMap() {
        val a = start()
        connect(a)
        tune(a, "100.9", "100.900 MHz") // the last frequency may be another test's
        until { a.b.btnAudio.t() == "⏹ Parar áudio" }
        // Starting audio also starts RadioService.
        assertEquals(RadioService::class.java.name, app().nextStartedService.component!!.className)

        a.b.tabAudio.performClick()
        assertEquals(View.VISIBLE, a.b.panelAudio.visibility)
        assertEquals(View.GONE, a.b.panelConn.visibility)
        a.b.switchStereo.performClick()
        until { a.b.textStereoStatus.t() == "Estéreo ●" && a.b.audioMeter.level > 0f }

        // map: arm, tap; the station's marker follows its RDS name
        a.b.tabSpec.performClick()
        a.b.btnSetSdrManual.performClick()
        // Arming SDR placement makes the next map tap set the receiver; after btnMarkStation, the
        // following tap places the station.
        tap(a, 10f, 10f)
        a.b.btnMarkStation.performClick()
        assertTrue(a.b.mapHint.t().contains("estação 100.900 MHz"))
        tap(a, 200f, 150f)
        // The distance text appears only once both points are placed.
        until { a.b.mapDistance.t().matches(Regex("Distância: [0-9.]+ km")) }
        until(120_000) { // RDS is slow on a loaded machine
            a.b.map.overlays.filterIsInstance<Marker>().map { it.title } ==
                listOf("SDR receptor", "📻 ZALSA FM · 100.900 MHz")
        }
        until { a.b.spectrum.markerFraction >= 0f }
        // The tuned 100.9 MHz station's marker sits at 0.5 of the spectrum width, within 0.01.
        assertEquals(0.5f, a.b.spectrum.markerFraction, 0.01f)

        a.b.tabAudio.performClick()
        until(120_000) { a.b.textRdsPs.t() == "ZALSA FM" && a.b.textRdsRt.t() == "Texto de teste" }
        assertEquals(View.VISIBLE, a.b.rowRds.visibility)
        // The station's PTY 10 is shown as "Pop" beside PI E2A1.
        assertEquals("PI E2A1 · Pop", a.b.textRdsInfo.t())

        a.b.ch150.performClick()
        a.b.de50.performClick()
        // Both changes are confirmed through log lines.
        until { a.b.textLog.t().contains("Filtro de canal: 150 kHz") && a.b.textLog.t().contains("De-emphasis: 50us") }
        assertTrue(a.b.ch150.isChecked && a.b.de50.isChecked)

        a.b.switchNoiseReduction.performClick()
        until { a.b.rowNrProfiles.visibility == View.VISIBLE }
        a.b.btnNrDx.performClick()
        // The DX profile sets a 1,000 Hz cutoff and becomes the selected profile in place of
        // Padrão.
        until { a.b.textNrCutoff.t() == "Corte: 1000 Hz" }
        assertTrue(a.b.btnNrDx.isSelected && !a.b.btnNrPadrao.isSelected)

        a.b.btnAudio.performClick()
        until { a.b.btnAudio.t() == "▶ Ouvir" && a.b.audioMeter.level == 0f }
        // Stopping audio stops RadioService and drops the meter to 0.
        assertEquals(RadioService::class.java.name, app().nextStoppedService.component!!.className)
    }

    @Test fun updateDirectoryRecAndHelp() {
        val a = start()
        until { a.b.updateBanner.visibility == View.VISIBLE }
        // The feed offers version 1.1, so the banner shows it.
        assertEquals("Versão 1.1 disponível", a.b.updateTitle.t())
        a.b.btnUpdateDownload.performClick()
        // Download opens the feed's APK link in another activity.
        assertEquals("http://localhost:8080/zalsaren-1.1.apk", shadowOf(a).nextStartedActivity.dataString)
        a.b.btnUpdateDismiss.performClick()
        until { a.b.updateBanner.visibility == View.GONE }

        a.b.btnDirectory.performClick()
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        val list = root.first(ListView::class.java)!!
        val rows = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        // Each row starts with a flag and country, followed by the owner.
        listOf("🇩🇪 Germany  DL2ZR", "🇧🇷 Brazil  Radio Clube", "🇵🇹 Portugal  Estação HF", "🇩🇪 Germany  dl2zr")
            .forEachIndexed { i, s -> assertTrue(rows[i], rows[i].startsWith(s)) }
        root.first(EditText::class.java)!!.setText("brazil")
        // The filter matches the country text, leaving one row.
        assertEquals(1, list.adapter.count)
        list.performItemClick(null, 0, 0)
        assertEquals("sdr.example.com.br", a.b.inputIp.t())
        // Picking a row fills both host and port.
        assertEquals("5555", a.b.inputPort.t())
        // Nothing is expected to answer on loopback port 1, so opening the directory must show a
        // toast; the URL is restored afterwards.
        AirspyDirectory.url = "http://127.0.0.1:1/status.json"
        a.b.btnDirectory.performClick()
        until { toast() == "Diretório de servidores inacessível" }
        AirspyDirectory.url = dirUrl

        a.b.btnRec.performClick()
        // The rec button asks for capture permission through an activity result, and an empty
        // Intent is returned as the grant.
        val ask = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, Intent())
        val rec = app().nextStartedService
        assertEquals(RecService::class.java.name, rec.component!!.className)
        assertEquals(Activity.RESULT_OK, rec.getIntExtra(RecService.EXTRA_RESULT_CODE, 0))
        // the service cannot take the projection here: its ERRO message reaches the screen
        Robolectric.buildService(RecService::class.java, rec).create().startCommand(0, 1)
        until { toast()?.startsWith("ERRO") == true }

        a.b.btnHelp.performClick()
        val help = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        // The help dialog's text must mention SpyServer.
        assertTrue(help.t().contains("SpyServer"))
    }
}
