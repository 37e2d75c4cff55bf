// Stand-in for an Airspy SpyServer (a server that commands an SDR device; not rebuilt here), for tests and local runs.
package com.zalsaren.stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Speaks the SpyServer protocol for an RTL-SDR-like device (2.4 MS/s, 8 decimation stages, gain 0-28,
 * 24-1766 MHz) and streams one synthetic FM band: IQ (UINT8, INT16, INT24 or FLOAT) and UINT8 FFT frames,
 * both computed from the same stations (stereo FM broadcast with RDS) plus noise.
 */
public final class SpyServerStub {
    static final int PROTOCOL = 0x020006A4, STAGES = 8, MAX_GAIN = 28;
    static final long MAX_RATE = 2_400_000, MIN_FREQ = 24_000_000, MAX_FREQ = 1_766_000_000;
    /** Each station has unit power over ~220 kHz (cos² shape); the noise density sits 35 dB below its peak. */
    static final double PEAK_PSD = 1 / 110e3, N0 = PEAK_PSD / 3162.0;
    static final float[] SIN = new float[1 << 14], GAUSS = new float[1 << 16];
    static {
        for (int i = 0; i < SIN.length; i++) SIN[i] = (float) Math.sin(2 * Math.PI * i / SIN.length);
        Random r = new Random(1);
        for (int i = 0; i < GAUSS.length; i++) GAUSS[i] = (float) r.nextGaussian();
    }

    private final int port;
    private final boolean canControl;
    private final List<Station> stations;
    private final Map<Integer, Integer> settings = new ConcurrentHashMap<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private volatile long deviceCentre;
    private volatile int gain = 10;

    public SpyServerStub(int port, boolean canControl, List<Station> stations) {
        this.port = port;
        this.canControl = canControl;
        this.stations = List.copyOf(stations);
        deviceCentre = stations.isEmpty() ? 100_900_000L : stations.get(0).freqHz();
    }

    /** Binds 127.0.0.1:port and serves each client on daemon threads; returns the bound port. */
    public int start() throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server = ss;
        daemon(() -> {
            while (!ss.isClosed()) {
                try {
                    Session s = new Session(ss.accept());
                    sessions.add(s);
                    daemon(s::readCommands);
                } catch (IOException e) { /* fechado */ }
            }
        });
        return ss.getLocalPort();
    }

    /** Closes every client socket and keeps listening. */
    public void dropClients() {
        for (Session s : sessions) s.close();
    }

    /** Stops listening and drops the clients. */
    public void close() {
        try { if (server != null) server.close(); } catch (IOException ignored) { }
        dropClients();
    }

    /** Last value a client set with SET_SETTING for [code], Integer.MIN_VALUE if never. */
    public int setting(int code) {
        return settings.getOrDefault(code, Integer.MIN_VALUE);
    }

    public record Station(long freqHz, String ps, String rt, int pi, int pty, boolean stereo) {
        /** "100.9,ZALSA FM,Texto de teste,E2A1,10,stereo": MHz, PS, RadioText, PI (hex), PTY, stereo|mono. */
        public static Station parse(String spec) {
            String[] p = spec.split(",", -1);
            int n = p.length;
            return new Station(Math.round(Double.parseDouble(p[0].trim()) * 1e6), p[1],
                String.join(",", Arrays.copyOfRange(p, 2, n - 3)), Integer.parseInt(p[n - 3].trim(), 16),
                Integer.parseInt(p[n - 2].trim()), p[n - 1].trim().equalsIgnoreCase("stereo"));
        }
    }

    /** Min/max centre of a stream spanning MAX_RATE >> dec: the device range with control, else the device window. */
    private long[] window(int dec) {
        if (canControl) return new long[] {MIN_FREQ, MAX_FREQ};
        long half = (MAX_RATE - (MAX_RATE >> dec)) / 2;
        return new long[] {deviceCentre - half, deviceCentre + half};
    }

    private static long clamp(long v, long[] w) { return Math.max(w[0], Math.min(w[1], v)); }

    private final class Session {
        final Socket socket;
        final OutputStream out;
        /**
         * Each client gets its own synthesizer. Samples are computed from the configured stations
         * plus table noise, rather than read from a radio device as a real SpyServer does.
         */
        final Synth synth = new Synth(stations);
        volatile boolean enabled;
        volatile int mode = 1, iqFormat = 1, iqDec, digitalGain = -1, fftFormat = 1, fftDec, dbOffset, dbRange = 80,
            pixels = 1024;
        volatile long iqCentre = deviceCentre, fftCentre = deviceCentre;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            out = new BufferedOutputStream(socket.getOutputStream(), 1 << 16);
        }

        void close() {
            try { socket.close(); } catch (IOException ignored) { }
        }

        void readCommands() {
            boolean hello = false;
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                while (true) {
                    ByteBuffer h = read(in, 8);
                    int cmd = h.getInt();
                    ByteBuffer b = read(in, h.getInt());
                    if (cmd == 0) { // HELLO
                        send(0, 0, 0, deviceInfo());
                        sendSync();
                        if (!hello) daemon(this::stream);
                        hello = true;
                    } else if (cmd == 2 && b.remaining() >= 8) {
                        set(b.getInt(), b.getInt());
                    }
                }
            } catch (Exception e) { /* cliente saiu ou foi derrubado */ } finally {
                sessions.remove(this);
                close();
            }
        }

        void set(int code, int v) throws IOException {
            settings.put(code, v);
            long hz = Integer.toUnsignedLong(v);
            switch (code) {
                case 0 -> mode = v;
                case 1 -> enabled = v != 0;
                case 2 -> { if (canControl) gain = Math.max(0, Math.min(MAX_GAIN, v)); }
                case 100 -> iqFormat = v;
                case 101 -> {
                    iqCentre = clamp(hz, window(iqDec));
                    if (canControl) deviceCentre = iqCentre;
                }
                case 102 -> {
                    iqDec = Math.max(0, Math.min(STAGES - 1, v));
                    iqCentre = clamp(iqCentre, window(iqDec));
                }
                case 103 -> digitalGain = v;
                case 200 -> fftFormat = v;
                case 201 -> fftCentre = clamp(hz, window(fftDec));
                case 202 -> {
                    fftDec = Math.max(0, Math.min(STAGES - 1, v));
                    fftCentre = clamp(fftCentre, window(fftDec));
                }
                case 203 -> dbOffset = v;
                case 204 -> dbRange = Math.max(1, v);
                case 205 -> pixels = Math.max(1, v);
                default -> { }
            }
            // Centre, window or gain may have moved.
            if (code == 2 || code == 101 || code == 102 || code == 201 || code == 202) sendSync();
        }

        void sendSync() throws IOException {
            long[] iq = window(iqDec), fft = window(fftDec);
            send(1, 0, 0, le(36).putInt(canControl ? 1 : 0).putInt(gain).putInt((int) deviceCentre)
                .putInt((int) iqCentre).putInt((int) fftCentre).putInt((int) iq[0]).putInt((int) iq[1])
                .putInt((int) fft[0]).putInt((int) fft[1]).array());
        }

        void send(int type, int streamType, int seq, byte[] body) throws IOException {
            byte[] h = le(20).putInt(PROTOCOL).putInt(type).putInt(streamType).putInt(seq).putInt(body.length).array();
            synchronized (out) {
                out.write(h);
                out.write(body);
                out.flush();
            }
        }

        /** Real-time pacing: an IQ message every 20 ms, an FFT frame every 100 ms, while enabled. */
        void stream() {
            long next = System.nanoTime(), carry = 0;
            int tick = 0, iqSeq = 0, fftSeq = 0;
            try {
                while (!socket.isClosed()) {
                    next += 20_000_000L;
                    long wait = next - System.nanoTime();
                    if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    else if (wait < -500_000_000L) next = System.nanoTime(); // atrasou demais: recomeça o relógio
                    if (!enabled) continue;
                    int rate = (int) (MAX_RATE >> iqDec), fmt = iqFormat;
                    carry += rate;
                    int n = (int) (carry / 50);
                    carry %= 50;
                    if ((mode & 1) != 0 && fmt >= 1 && fmt <= 4 && n > 0)
                        send(99 + fmt, 1, iqSeq++, synth.iq(n, rate, iqCentre, fmt, digitalGain));
                    if ((mode & 4) != 0 && fftFormat == 1 && ++tick % 5 == 0)
                        send(301, 4, fftSeq++, synth.fft(pixels, fftCentre, MAX_RATE >> fftDec, gain, dbOffset, dbRange));
                }
            } catch (IOException | InterruptedException e) {
                close();
            }
        }
    }

    private static byte[] deviceInfo() {
        // Every value here is a fixed constant of this class, whereas a real SpyServer fills this
        // reply from the device it drives.
        return le(48).putInt(3).putInt(0x5A15E001).putInt((int) MAX_RATE).putInt((int) MAX_RATE).putInt(STAGES)
            .putInt(MAX_GAIN + 1).putInt(MAX_GAIN).putInt((int) MIN_FREQ).putInt((int) MAX_FREQ).putInt(8).putInt(0)
            .putInt(0).array();
    }

    /** The synthetic band as one client sees it; the stations' oscillators run on across messages. */
    private static final class Synth {
        final List<Voice> voices = new ArrayList<>();
        int rnd = 0x2545F491;

        Synth(List<Station> stations) {
            for (Station s : stations) voices.add(new Voice(s));
        }

        float gauss() {
            rnd ^= rnd << 13;
            rnd ^= rnd >>> 17;
            rnd ^= rnd << 5;
            return GAUSS[rnd & 0xFFFF];
        }

        /** n IQ samples at [rate] around [centre]: the stations that fit in the band, noise, then the format. */
        byte[] iq(int n, int rate, long centre, int format, int digitalGain) {
            float[] i = new float[n], q = new float[n];
            int inBand = 0;
            for (Voice v : voices) {
                double off = v.st.freqHz() - centre;
                if (Math.abs(off) + 75e3 <= rate / 2.0) {
                    v.add(i, q, n, rate, off);
                    inBand++;
                }
            }
            float sigma = (float) Math.sqrt(N0 * rate / 2);
            // Digital gain -1 = automático (cabe na escala); senão dB sobre a portadora em escala cheia.
            float scale = digitalGain < 0 ? 0.95f / (inBand + 5.7f * sigma) : (float) Math.pow(10, digitalGain / 20.0);
            ByteBuffer b = le(n * 2 * (format == 4 ? 4 : format));
            for (int s = 0; s < n; s++) {
                put(b, format, (i[s] + sigma * gauss()) * scale);
                put(b, format, (q[s] + sigma * gauss()) * scale);
            }
            return b.array();
        }

        static void put(ByteBuffer b, int format, float x) {
            x = Math.max(-1f, Math.min(1f, x));
            switch (format) {
                case 1 -> b.put((byte) (int) (x * 127f + 128f));
                case 2 -> b.putShort((short) (x * 32767f));
                case 3 -> {
                    int v = (int) (x * 8388607f);
                    b.put((byte) v).put((byte) (v >> 8)).put((byte) (v >> 16));
                }
                default -> b.putFloat(x);
            }
        }

        /** UINT8 frame: dB above the noise floor plus RF gain (1.75 dB/step), plus offset, over range -> 0..255. */
        byte[] fft(int pixels, long centre, long span, int gain, int offset, int range) {
            byte[] out = new byte[pixels];
            for (int k = 0; k < pixels; k++) {
                double f = centre - span / 2.0 + (k + 0.5) * span / pixels, psd = N0;
                for (Voice v : voices) {
                    double d = Math.abs(f - v.st.freqHz());
                    if (d < 110e3) psd += PEAK_PSD * Math.pow(Math.cos(Math.PI * d / 220e3), 2);
                }
                double db = 10 * Math.log10(psd / N0) + gain * 1.75 + 0.7 * gauss();
                out[k] = (byte) Math.max(0, Math.min(255, Math.round((db + offset) * 255.0 / range)));
            }
            return out;
        }
    }

    /** One FM broadcast station: tones L/R, 19 kHz pilot, 38 kHz L-R, RDS on 57 kHz, 75 kHz deviation. */
    private static final class Voice {
        final Station st;
        final byte[] bits;
        // Integer phases (2^32 = one turn): 2x and 3x the pilot phase stay locked to it.
        int carrier, pilot, toneL, toneR, bit, half, cycles;
        boolean enc;
        float shaped;

        Voice(Station st) {
            this.st = st;
            bits = rdsBits();
        }

        static float sin(int p) { return SIN[p >>> 18]; }

        static float cos(int p) { return SIN[(p + 0x40000000) >>> 18]; }

        void add(float[] i, float[] q, int n, double rate, double offHz) {
            double k = 4294967296.0 / rate, dev = 75e3 * k;
            int off = (int) Math.round(offHz * k), pInc = (int) (long) (19e3 * k);
            int lInc = (int) (long) (1000 * k), rInc = (int) (long) (1600 * k);
            float a = (float) (1 - Math.exp(-2 * Math.PI * 4000 / rate)); // suaviza o bifásico (~4 kHz)
            for (int s = 0; s < n; s++) {
                int np = pilot + pInc;
                // Half an RDS bit = 8 pilot cycles (1187.5 bit/s = 19 kHz / 16).
                if (Integer.compareUnsigned(np, pilot) < 0 && ++cycles == 8) {
                    cycles = 0;
                    half ^= 1;
                    if (half == 0) {
                        bit = (bit + 1) % bits.length;
                        enc ^= bits[bit] != 0; // codificação diferencial
                    }
                }
                shaped += ((enc ^ half == 1 ? 1f : -1f) - shaped) * a;
                float l = sin(toneL), r = sin(toneR);
                float m = st.stereo()
                    ? 0.4f * (l + r) + 0.4f * (l - r) * sin(2 * pilot) + 0.1f * sin(pilot)
                    : 0.45f * (l + r);
                m += 0.04f * shaped * sin(3 * pilot);
                carrier += off + (int) (long) (m * dev);
                i[s] += cos(carrier);
                q[s] += sin(carrier);
                pilot = np;
                toneL += lInc;
                toneR += rInc;
            }
        }

        /** One cycle of RDS groups, 0A (PS) and 2A (RadioText ending in \r) alternating, as data bits. */
        byte[] rdsBits() {
            String ps = (st.ps() + "        ").substring(0, 8), rt = st.rt() + "\r";
            if (rt.length() > 64) rt = rt.substring(0, 64);
            int segs = (rt.length() + 3) / 4, n = Math.max(4, segs);
            rt = (rt + "    ").substring(0, segs * 4);
            byte[] out = new byte[n * 2 * 104];
            int pos = 0, pty = (st.pty() & 0x1F) << 5;
            for (int g = 0; g < n; g++) {
                int p = g % 4, r = g % segs;
                // 0A: music, DI d0 (stereo) in segment 3, address p; C = "no AF" + filler.
                pos = group(out, pos, st.pi(), pty | 8 | (p == 3 && st.stereo() ? 4 : 0) | p, 0xE0CD,
                    chars(ps, 2 * p));
                pos = group(out, pos, st.pi(), 0x2000 | pty | r, chars(rt, 4 * r), chars(rt, 4 * r + 2));
            }
            return out;
        }

        static int chars(String s, int at) { return (s.charAt(at) & 0xFF) << 8 | s.charAt(at + 1) & 0xFF; }

        static int group(byte[] out, int pos, int a, int b, int c, int d) {
            pos = block(out, pos, a, 0x0FC);
            pos = block(out, pos, b, 0x198);
            pos = block(out, pos, c, 0x168);
            return block(out, pos, d, 0x1B4);
        }

        /** 16 data bits + checkword (data·x^10 mod 0x5B9) XOR the offset word. */
        static int block(byte[] out, int pos, int data, int offset) {
            int reg = (data & 0xFFFF) << 10;
            for (int i = 25; i >= 10; i--) if ((reg >> i & 1) != 0) reg ^= 0x5B9 << (i - 10);
            int word = (data & 0xFFFF) << 10 | ((reg & 0x3FF) ^ offset);
            for (int i = 25; i >= 0; i--) out[pos++] = (byte) (word >> i & 1);
            return pos;
        }
    }

    private static ByteBuffer le(int n) { return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN); }

    private static ByteBuffer read(DataInputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "spyserver-stub");
        t.setDaemon(true);
        t.start();
    }

    /** --port 5555 --no-control --station SPEC (repetível) --drop-after-s N */
    public static void main(String[] args) throws Exception {
        int port = 5555, dropAfter = -1;
        boolean control = true;
        List<Station> list = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--no-control" -> control = false;
                case "--station" -> list.add(Station.parse(args[++i]));
                case "--drop-after-s" -> dropAfter = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("Opcao desconhecida: " + args[i]);
            }
        }
        if (list.isEmpty()) {
            list.add(Station.parse("100.9,ZALSA FM,Texto de teste,E2A1,10,stereo"));
            list.add(Station.parse("101.5,RADIO 2,Programa mono,E2B2,1,mono"));
        }
        SpyServerStub stub = new SpyServerStub(port, control, list);
        System.out.println("SpyServer stand-in em 127.0.0.1:" + stub.start() + (control ? "" : " (sem controle)"));
        if (dropAfter >= 0) {
            Thread.sleep(dropAfter * 1000L);
            stub.dropClients();
            System.out.println("Clientes derrubados");
        }
        new CountDownLatch(1).await();
    }
}
