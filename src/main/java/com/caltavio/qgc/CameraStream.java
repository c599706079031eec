/*
 * Captures camera frames into a hardware H.264 or H.265 encoder and pushes the encoded frames
 * through a socket from Srt, reconnecting whenever that socket fails. The static discover method
 * crosses matching cameras, hardware encoders, three fixed sizes, four frame rates and preset
 * bitrates into a list of Profile candidates. A CameraStream tries those candidates in list order
 * in configureEncoder, then opens the camera so it feeds the encoder surface, optionally through a
 * PortraitSurface, and drains encoder output in a loop on its own thread. Camera callbacks run on
 * a separate handler thread and hand results back through volatile fields. Cleanup and the final
 * stopped report happen in run's finally block.
 */
package com.caltavio.qgc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class CameraStream {
    /**
     * Called from the streaming thread, not the UI thread; every report passes stopped as false
     * except the single last one in run's finally block.
     */
    interface Listener { void report(String message, boolean stopped); }
    /**
     * Bitrate is in bits per second; width and height are the camera capture size before any
     * portrait swap.
     */
    static final class Mode {
        final int width, height, fps, bitrate;
        Mode(int w, int h, int r, int b) { width=w; height=h; fps=r; bitrate=b; }
        @Override public String toString() {
            // The scale of 6 divides by one million, so 2500000 becomes 2.500000 and then "2.5"
            // once trailing zeros are stripped.
            String mbps = BigDecimal.valueOf(bitrate, 6).stripTrailingZeros().toPlainString();
            return height + "p · " + fps + " 帧 · " + mbps + " Mbps";
        }
        /**
         * Integer division to kbps, so 2500000 gives 2500.
         */
        String summary() { return height + "p · " + fps + " 帧/秒 · " + (bitrate / 1000) + " kbps"; }
    }
    /**
     * One tested combination of camera, encoder and mode; outputWidth and outputHeight are the
     * encoder frame size, range is the auto-exposure fps range and may be null, and rotation is
     * the sensor orientation in degrees, or 0 when unreported.
     */
    static final class Profile {
        final Mode mode; final String cameraId, encoder, mime; final Range<Integer> range;
        final boolean portrait; final int rotation, outputWidth, outputHeight;
        Profile(Mode mode, String cameraId, String encoder, String mime, Range<Integer> range,
                boolean portrait, int rotation, int outputWidth, int outputHeight) {
            this.mode = mode; this.cameraId = cameraId; this.encoder = encoder; this.mime = mime;
            this.range = range; this.portrait = portrait; this.rotation = rotation;
            this.outputWidth = outputWidth; this.outputHeight = outputHeight;
        }
    }
    private static final String AVC = "video/avc";
    static final String HEVC = "video/hevc";

    /**
     * The result is ordered by camera id, then codec, type, height ascending, rate ascending and
     * preset order, and it is empty when nothing matches; configureEncoder takes the first
     * candidate that starts, so that order decides what is tried first.
     */
    static List<Profile> discover(Context context, int facing, boolean portrait) throws CameraAccessException {
        CameraManager cameras = context.getSystemService(CameraManager.class);
        MediaCodecList available = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] codecs = available.getCodecInfos();
        List<Profile> profiles = new ArrayList<>();
        for (String id : cameras.getCameraIdList()) {
            CameraCharacteristics chars = cameras.getCameraCharacteristics(id);
            // Comparing through Integer.equals also skips cameras that report no lens facing.
            if (!Integer.valueOf(facing).equals(chars.get(CameraCharacteristics.LENS_FACING))) continue;
            StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) continue;
            Integer cameraOrientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            int rotation = cameraOrientation == null ? 0 : cameraOrientation;
            // Output sizes and minimum frame durations are queried for the consumer class matching
            // portrait mode.
            Class<?> target = portrait ? SurfaceTexture.class : MediaCodec.class;
            Size[] supported = map.getOutputSizes(target);
            if (supported == null) continue;
            Range<Integer>[] sensorRates =
                chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            for (MediaCodecInfo codec : codecs) {
                if (!codec.isEncoder() || !isHardware(codec)) continue;
                for (String type : codec.getSupportedTypes()) {
                    boolean hevcMime = HEVC.equals(type);
                    if (!AVC.equals(type) && !hevcMime) continue;
                    MediaCodecInfo.VideoCapabilities video;
                    try {
                        video = codec.getCapabilitiesForType(type).getVideoCapabilities();
                        if (video == null) continue;
                    } catch (IllegalArgumentException unsupported) { continue; }
                    for (int height : new int[] { 480, 720, 1080 }) {
                        // 480 pairs with the 4:3 width 640, while 720 and 1080 use 16:9 widths.
                        int width = height == 480 ? 640 : height == 720 ? 1280 : 1920;
                        Size size = new Size(width, height);
                        if (!Arrays.asList(supported).contains(size)) continue;
                        // A result of 0 means no known minimum, and the frame-time check below is
                        // then skipped.
                        long frameNanos = map.getOutputMinFrameDuration(target, size);
                        // Portrait swaps the encoder frame to tall, so a 1280x720 capture gives a
                        // 720x1280 encoder size.
                        int videoWidth = portrait ? height : width;
                        int videoHeight = portrait ? width : height;
                        for (int rate : new int[] { 15, 30, 60, 90 }) {
                            Range<Integer> captureRate = pickRate(sensorRates, rate);
                            // Above 30 fps the best range that pickRate finds must end exactly at
                            // the rate; for 60 fps, [30,60] passes but [60,120] is rejected.
                            if (rate > 30 && (captureRate == null || captureRate.getUpper() != rate))
                                continue;
                            // Rejects rates the sensor cannot sustain, with 1% slack: 60 fps at
                            // 16666666 ns gives about 1.0e9 and passes, while 33333333 ns gives
                            // 2.0e9 and fails.
                            if (frameNanos > 0 && rate * frameNanos > 1_010_000_000L) continue;
                            if (!video.areSizeAndRateSupported(videoWidth, videoHeight, rate))
                                continue;
                            // At 30 fps or less a missing range is tolerated unless the sensor
                            // lists ranges and none contains 30; with only [30,30], rate 15 is
                            // kept with a null range, and with only [60,60] it is dropped.
                            if (rate <= 30 && captureRate == null && sensorRates != null
                                    && pickRate(sensorRates, 30) == null) continue;
                            // Each preset bitrate the encoder accepts becomes its own profile, so
                            // one size and rate can appear several times.
                            for (int kbps : VideoPresets.kilobits(height, rate, hevcMime)) {
                                int bps = kbps * 1_000;
                                if (!video.getBitrateRange().contains(bps)) continue;
                                profiles.add(new Profile(new Mode(width, height, rate, bps), id,
                                    codec.getName(), type, captureRate, portrait, rotation,
                                    videoWidth, videoHeight));
                            }
                        }
                    }
                }
            }
        }
        return profiles;
    }

    /**
     * The camera, session and cameraError fields are written on the camera handler thread and read
     * by the streaming thread, hence volatile; codec, surface, mode, profile, hevc and captureRate
     * are set once by configureEncoder before the camera opens.
     */
    private final Context context; private final String host, path, pass;
    private final List<Profile> candidates; private final CaptureOptions options; private final Listener listener;
    private final Thread thread; private volatile boolean running = true;
    private volatile CameraDevice camera; private volatile CameraCaptureSession session;
    private volatile String cameraError; private MobileUplink uplink;
    private MediaCodec codec; private Surface surface; private Range<Integer> captureRate;
    private Mode mode; private Profile profile; private boolean hevc; private HandlerThread callbacks;
    private PortraitSurface portraitSurface;
    private final int port;

    CameraStream(Context context, String host, int port, String path, String pass, List<Profile> candidates,
        CaptureOptions options, Listener listener) {
        this.context=context; this.host=host; this.port=port; this.path=path; this.pass=pass;
        this.candidates=candidates; this.options=options; this.listener=listener;
        // Thread.start allows only one call, so each instance streams at most once.
        thread=new Thread(this::run, "CALTAVIO-SRT");
    }
    void start() { thread.start(); }
    /**
     * The interrupt wakes the latch wait in startCamera; because running is already false, any
     * exception that follows keeps the default reason instead of an error message.
     */
    void stop() { running = false; thread.interrupt(); }

    private void run() {
        // A negative socket means not connected, matching the failure value of Srt.open.
        int socket = -1;
        String reason = "已停止";
        try {
            String cameraId = configureEncoder();
            CameraManager cameras = context.getSystemService(CameraManager.class);
            startCamera(cameras, cameraId);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] parameters = null;
            // retry holds the earliest time for the next connection attempt, and 0 makes the first
            // attempt immediate; waitingKey drops frames after each connect until a key frame
            // arrives.
            int sentFrames = 0, sentBytes = 0; long stats = SystemClock.elapsedRealtime(), retry = 0; boolean waitingKey = true;
            while (running) {
                // Camera failures after startup, such as a disconnect, end the loop through the
                // catch block.
                if (cameraError != null) throw new IOException(cameraError);
                long now = SystemClock.elapsedRealtime();
                if (socket < 0 && now >= retry) {
                    listener.report("正在连接 " + host + " · " + mode.summary(), false);
                    socket = Srt.open(host, port, path, pass);
                    if (socket >= 0) {
                        openUplink(socket);
                        // After every new connection the counters and the key-frame gate are reset
                        // together with this call on the codec.
                        MobileUplink.requestSync(codec);
                        sentFrames = sentBytes = 0; stats = now; waitingKey = true;
                    } else {
                        // Waits 1.4 s after a failed connection; encoding continues meanwhile and
                        // output is discarded because uplink is null.
                        retry = SystemClock.elapsedRealtime() + 1_400;
                        listener.report("连接失败，正在重试。请检查口令、移动网络和 VPS 的 UDP 8890。", false);
                    }
                }
                // With a renderer in between, one frame is drawn per pass and the dequeue timeout
                // drops from 12 ms to 4 ms (the argument is in microseconds), so the renderer is
                // driven more often.
                if (portraitSurface != null) portraitSurface.draw(profile.outputWidth, profile.outputHeight);
                int index = codec.dequeueOutputBuffer(info, portraitSurface == null ? 12_000 : 4_000);
                // Concatenates csd-0, csd-1 and so on in Annex B form, stopping at the first
                // missing key, and replaces any earlier parameter set.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    byte[] start = new byte[0];
                    for (int i = 0; format.containsKey("csd-" + i); i++)
                        start = concat(start, TsMux.annexB(copy(format.getByteBuffer("csd-" + i)), hevc));
                    parameters = start;
                } else if (index >= 0) {
                    // The bytes are copied before the buffer goes back to the codec, and the
                    // release in finally runs even if the copy throws.
                    byte[] sample = null;
                    try {
                        ByteBuffer output = codec.getOutputBuffer(index);
                        if (output != null && info.size > 0) {
                            output.position(info.offset); output.limit(info.offset + info.size);
                            sample = copy(output);
                        }
                    } finally { codec.releaseOutputBuffer(index, false); }
                    // Empty or missing output skips the rest of the pass, including the stats
                    // block.
                    if (sample == null) continue;
                    // A codec-config buffer only fills in parameters when the format change
                    // supplied none.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        if (parameters == null || parameters.length == 0)
                            parameters = TsMux.annexB(sample, hevc);
                        continue;
                    }
                    boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                    // Frames are discarded while disconnected, and after a connect every non-key
                    // frame is dropped until the first key frame.
                    if (uplink == null || (!key && waitingKey)) continue;
                    try {
                        // The returned long packs the sent frame count in its high 32 bits and the
                        // byte count in its low 32 bits.
                        long sent = uplink.writeFrame(sample, parameters, info.presentationTimeUs, key);
                        sentFrames += (int) (sent >>> 32); sentBytes += (int) sent; waitingKey = false;
                    } catch (IOException droppedMedia) { closeUplink(socket); socket = -1; retry = SystemClock.elapsedRealtime() + 800; listener.report("网络中断，正在重连…", false); continue; }
                }
                // Every 1.5 s or more, bytes times 0.008 over elapsed milliseconds gives Mbps:
                // 375000 bytes in 1500 ms is 2.00 Mbps, and 45 frames in 1500 ms is 30.0 fps.
                long elapsed = SystemClock.elapsedRealtime() - stats;
                if (socket >= 0 && elapsed >= 1_500 && sentFrames > 0) {
                    long rtt = Srt.roundTripMillis(socket);
                    String latency = rtt < 0 ? "—" : rtt + " ms";
                    listener.report(String.format(Locale.ROOT,
                        "实测 %.2f Mbps · RTT %s\n%.1f 帧/秒 · %dp · %s",
                        sentBytes * 0.008 / elapsed, latency,
                        sentFrames * 1_000.0 / elapsed, mode.height, hevc ? "H.265" : "H.264"), false);
                    stats = SystemClock.elapsedRealtime(); sentFrames = sentBytes = 0;
                }
            }
        } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        catch (Exception | LinkageError error) {
            if (running)
                reason = "无法开播。" + (error.getMessage() == null ? "请检查相机权限或硬编码支持。" : error.getMessage());
        } finally {
            // Teardown goes uplink and socket, session, camera, renderer, codec, encoder surface
            // and then the callback thread, and the listener then gets stopped as true.
            running = false;
            if (socket >= 0) closeUplink(socket);
            if (session != null) session.close(); if (camera != null) camera.close();
            if (portraitSurface != null) portraitSurface.close();
            if (codec != null) {
                CaptureOptions.stopCodec(codec);
                CaptureOptions.releaseCodec(codec);
            }
            if (surface != null) surface.release(); if (callbacks != null) callbacks.quitSafely();
            listener.report(reason, true);
        }
    }

    /**
     * Turns a false result from Srt.send into an IOException.
     */
    private static void sendOrThrow(int socket, byte[] data, int length) throws IOException {
        if (!Srt.send(socket, data, length)) throw new IOException("SRT 发送失败");
    }

    /**
     * Tries candidates in order; the first whose encoder accepts the format and starts fills the
     * shared fields and returns its camera id, and each failure releases what it created before
     * moving on.
     */
    @SuppressWarnings("deprecation")
    private String configureEncoder() throws IOException {
        for (Profile candidate : candidates) {
            Mode selectedMode = candidate.mode;
            MediaCodec candidateCodec = null; Surface candidateSurface = null;
            try {
                candidateCodec = MediaCodec.createByCodecName(candidate.encoder);
                MediaCodecInfo.CodecCapabilities caps = candidateCodec.getCodecInfo().getCapabilitiesForType(candidate.mime);
                MediaFormat format = MediaFormat.createVideoFormat(candidate.mime, candidate.outputWidth, candidate.outputHeight);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, selectedMode.fps);
                format.setInteger(MediaFormat.KEY_BIT_RATE, selectedMode.bitrate);
                // A key-frame interval of 1 second bounds how long a new connection waits behind
                // waitingKey.
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
                if (HEVC.equals(candidate.mime)) {
                    format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain);
                }
                else format.setInteger(MediaFormat.KEY_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                // On Android Q and above this disables B-frames and caps the fps fed to the
                // encoder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
                    format.setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, selectedMode.fps);
                }
                // CBR is requested only when the encoder advertises it; otherwise the encoder
                // default mode stays.
                if (caps.getEncoderCapabilities().isBitrateModeSupported(
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR))
                    format.setInteger(MediaFormat.KEY_BITRATE_MODE,
                        MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
                // Must come before createInputSurface, which the library only allows after
                // configure and before start.
                AvcQuality.configure(context, candidateCodec, format);
                candidateSurface = candidateCodec.createInputSurface();
                candidateCodec.start();
                codec = candidateCodec; surface = candidateSurface; mode = selectedMode; profile = candidate;
                hevc = HEVC.equals(candidate.mime); captureRate = candidate.range;
                return candidate.cameraId;
            } catch (IOException | RuntimeException unsupported) {
                // Releases the failed candidate before trying the next one.
                if (candidateCodec != null) CaptureOptions.releaseCodec(candidateCodec);
                if (candidateSurface != null) candidateSurface.release();
            }
        }
        // Reached when the list is empty or every candidate throws.
        throw new IOException("相机或所选硬编码器不支持可用画质档位。");
    }

    /**
     * On Android Q and above the platform flag decides; before that, encoders whose names carry
     * the listed software prefixes are excluded.
     */
    private static boolean isHardware(MediaCodecInfo codec) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return codec.isHardwareAccelerated();
        String name = codec.getName().toLowerCase(Locale.ROOT);
        return !name.startsWith("omx.google.") && !name.startsWith("c2.android.") && !name.startsWith("omx.ffmpeg.");
    }

    /**
     * Blocks until the capture session is configured or fails, up to 5 s; every callback path
     * counts the latch down so the wait cannot hang on a handled outcome.
     */
    private void startCamera(CameraManager cameras, String id) throws CameraAccessException, IOException, InterruptedException {
        callbacks = new HandlerThread("CALTAVIO-Camera2"); callbacks.start();
        Handler handler = new Handler(callbacks.getLooper());
        Surface encoderSurface = this.surface;
        // In renderer mode the camera draws into the renderer input instead of the encoder
        // surface, and the renderer writes to the encoder with the computed rotation.
        if (AiOverlay.useRenderer(context, profile.portrait)) {
            portraitSurface = new PortraitSurface();
            int rotation = AiOverlay.rotation(profile.rotation, profile.portrait);
            portraitSurface.enableAi(context);
            portraitSurface.open(surface, mode.width, mode.height, rotation, handler, null);
            encoderSurface = portraitSurface.input();
        }
        CaptureOptions.Controls controls = options.controls(cameras.getCameraCharacteristics(id), mode.fps);
        CountDownLatch ready = new CountDownLatch(1); Surface input = encoderSurface;
        cameras.openCamera(id, new CameraDevice.StateCallback() {
            @Override public void onOpened(CameraDevice opened) {
                // If stop arrived during opening, the device is closed at once and the waiter is
                // released.
                if (!running) { opened.close(); ready.countDown(); return; }
                camera = opened;
                try { opened.createCaptureSession(Collections.singletonList(input),
                    new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession configured) {
                            if (!running) { configured.close(); ready.countDown(); return; }
                            session = configured;
                            try {
                                CaptureRequest.Builder request = opened.createCaptureRequest(
                                    CameraDevice.TEMPLATE_RECORD);
                                request.addTarget(input);
                                // A null range leaves the frame rate to the record template
                                // default.
                                if (captureRate != null) request.set(
                                    CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, captureRate);
                                controls.start(configured, request, handler);
                            } catch (CameraAccessException | RuntimeException unachievable) {
                                cameraError = "相机无法开始连续采集。";
                            } finally { ready.countDown(); }
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession failed) {
                            cameraError = "相机不支持此采集档位。"; ready.countDown(); failed.close();
                        }
                    }, handler);
                } catch (CameraAccessException | RuntimeException unachievable) {
                    cameraError = "打开相机失败。"; ready.countDown();
                }
            }
            @Override public void onDisconnected(CameraDevice disconnected) {
                cameraError = "相机已断开或正被其他应用占用。"; disconnected.close(); ready.countDown();
            }
            @Override public void onError(CameraDevice failed, int error) {
                cameraError = "相机启动错误 " + error + "。"; failed.close(); ready.countDown();
            }
        }, handler);
        // await throws InterruptedException when stop interrupts the thread.
        if (!ready.await(5, TimeUnit.SECONDS)) throw new IOException("相机启动超时。");
        // Errors recorded by callbacks before the latch opened become an exception here.
        if (cameraError != null) throw new IOException(cameraError);
    }

    // Picks the range containing the target, weighting headroom above it twice as much as below.
    private static Range<Integer> pickRate(Range<Integer>[] available, int target) {
        // Returns null when the array is null or no range contains the target; for target 30 with
        // [15,30], [30,30] and [24,60], the costs are 15, 0 and 66, so [30,30] wins.
        if (available == null) return null;
        Range<Integer> best = null; int cost = Integer.MAX_VALUE;
        for (Range<Integer> range : available) {
            if (!range.contains(target)) continue;
            int value = target - range.getLower() + (range.getUpper() - target) * 2;
            if (value < cost) { best = range; cost = value; }
        }
        return best;
    }
    /**
     * Duplicate leaves the source buffer's position and limit untouched; a null buffer yields an
     * empty array.
     */
    private static byte[] copy(ByteBuffer buffer) {
        if (buffer == null) return new byte[0];
        ByteBuffer source = buffer.duplicate(); byte[] result = new byte[source.remaining()];
        source.get(result); return result;
    }
    /**
     * Returns a new array holding left followed by right.
     */
    private static byte[] concat(byte[] left, byte[] right) {
        byte[] out = Arrays.copyOf(left, left.length + right.length);
        System.arraycopy(right, 0, out, left.length, right.length); return out;
    }
    /**
     * The uplink is stopped before the socket closes, and the field is cleared so the run loop
     * stops writing.
     */
    private void closeUplink(int socket) {
        if (uplink != null) { uplink.stop(); uplink = null; }
        Srt.close(socket);
    }
    /**
     * The new uplink is stored in the field that the run loop writes frames through.
     */
    private MobileUplink openUplink(int socket) {
        return uplink = new MobileUplink(context, codec, mode.bitrate, hevc, socket);
    }
}
