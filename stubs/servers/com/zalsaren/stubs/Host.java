// Robolectric host stand-in that starts the app: MainActivity created and resumed under Robolectric, against the SpyServer and HTTP stand-ins.
package com.zalsaren.stubs;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsaren.databinding.ActivityMainBinding;
import com.zalsaren.map.GeoIp;
import com.zalsaren.network.AirspyDirectory;
import com.zalsaren.network.UpdateChecker;
import com.zalsaren.ui.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts SpyServerStub (one stereo station with RDS; args[0], in Station.parse's form, replaces it) and HttpStub
 * on loopback, points the directory, geolocation and update settings at the HTTP stand-in, creates and resumes
 * MainActivity as the host does, connects to the SpyServer stand-in, types the station's MHz and tunes, waits (up
 * to 60 s) for stereo and the RDS name and prints what the screen shows (each text view's id and text; hidden ones
 * marked).
 */
public final class Host {
    public static void main(String[] args) {
        // a property, not a field: the sandbox loads its own copy of this class
        System.setProperty("host.station", args.length > 0 ? args[0] : "100.9,ZALSA FM,Bem-vindo ao ZalsaRen,E2A1,10,stereo");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = new JUnitCore().run(App.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class App {
        @Test
        public void run() throws Exception {
            SpyServerStub spy = new SpyServerStub(0, true, List.of(SpyServerStub.Station.parse(System.getProperty("host.station"))));
            int spyPort = spy.start();
            HttpStub http = new HttpStub(0);
            String base = "http://127.0.0.1:" + http.start();
            AirspyDirectory.INSTANCE.setUrl(base + "/directory/status.json");
            GeoIp.INSTANCE.setBaseUrl(base);
            UpdateChecker.INSTANCE.setFeedUrl(base + "/update.json");
            System.out.println("SpyServer stand-in on 127.0.0.1:" + spyPort + ", HTTP stand-in on " + base);

            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            ActivityMainBinding b = a.getB();
            b.inputIp.setText("localhost");
            b.inputPort.setText(String.valueOf(spyPort));
            b.btnConnect.performClick();
            boolean stereoAsked = false;
            long end = System.currentTimeMillis() + 60_000;
            while (System.currentTimeMillis() < end
                    && (b.textRdsPs.length() == 0 || b.textRdsPs.getText().toString().contains("·")
                        || !b.textStereoStatus.getText().toString().startsWith("Estéreo"))) {
                // Under Robolectric's paused looper, work posted from the client's threads runs
                // only when the main looper is idled here, not on its own as on a device.
                shadowOf(Looper.getMainLooper()).idle();
                if (!stereoAsked && b.badgeStatus.getText().toString().equals("Online")) {
                    b.inputFreq.setText(System.getProperty("host.station").split(",")[0]);
                    b.btnGo.performClick();
                    b.switchStereo.performClick();
                    stereoAsked = true;
                }
                Thread.sleep(50);
            }
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("---- tela (MainActivity) ----");
            print(b.getRoot());
            System.out.printf("spectrum: marcador em %.3f da largura; audioMeter: nível %.2f%n",
                b.spectrum.getMarkerFraction(), b.audioMeter.getLevel());
            a.getVm().disconnect();
            Thread.sleep(500);
            spy.close();
            http.close();
        }

        private static void print(View v) {
            if (v instanceof TextView && ((TextView) v).length() > 0) {
                String id = v.getId() == View.NO_ID ? "-" : v.getResources().getResourceEntryName(v.getId());
                System.out.println((v.isShown() ? "" : "(oculto) ") + id + ": " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
