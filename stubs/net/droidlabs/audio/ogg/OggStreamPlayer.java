// Stand-in for the Ogg stream player library: plays an Ogg Vorbis HTTP stream (chained, one logical
// stream per song) through an AudioTrack, decoding with JOrbis, and reports each song's TITLE and
// ARTIST comments. Every playAsync/readHeaderAsync call reads on its own thread; the callbacks come
// on the main thread.
package net.droidlabs.audio.ogg;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class OggStreamPlayer {

    private static final String TAG = "OggStreamPlayer";
    private static final int READ_SIZE = 4096;

    private final OggStreamPlayerCallback callback;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean stopped;
    private volatile boolean playing;
    private volatile boolean stopReported;
    private volatile HttpURLConnection connection;
    private volatile AudioTrack track;
    private volatile String title = "";
    private volatile String artist = "";

    public OggStreamPlayer(OggStreamPlayerCallback callback) {
        this.callback = callback;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    /** Starts playing the stream on a new thread. */
    public void playAsync(String url) {
        start(url, true);
    }

    /** Reads the stream on a new thread only up to the first comment header, calls readHeader() and closes it. */
    public void readHeaderAsync(String url) {
        start(url, false);
    }

    /**
     * Ends playback at once: the audio stops, the connection is closed (on a helper thread, so a
     * read in progress cannot hold up the caller) and playerStopped() is called. The reading thread
     * then exits and releases the AudioTrack.
     */
    public void stop() {
        stopped = true;
        AudioTrack t = track;
        if (t != null) {
            try {
                t.pause();
                t.flush();
            } catch (IllegalStateException ignored) {
            }
        }
        final HttpURLConnection c = connection;
        if (c != null) new Thread(c::disconnect, TAG + "-close").start();
        if (playing) reportStopped();
    }

    private void start(final String url, final boolean play) {
        playing = play;
        Thread thread = new Thread(() -> run(url, play), TAG);
        thread.setDaemon(true);
        thread.start();
    }

    private void run(String url, boolean play) {
        try {
            read(url, play);
            if (play) reportStopped();
        } catch (Throwable t) {
            if (stopped) return;
            Log.w(TAG, "stream failed: " + url, t);
            main.post(() -> callback.playerException(t));
        } finally {
            HttpURLConnection c = connection;
            if (c != null) c.disconnect();
            AudioTrack t = track;
            track = null;
            if (t != null) t.release();
        }
    }

    private synchronized void reportStopped() {
        if (stopReported) return;
        stopReported = true;
        main.post(callback::playerStopped);
    }

    private void read(String url, boolean play) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        connection = c;
        if (stopped) return;
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
        InputStream in = c.getInputStream();

        SyncState sync = new SyncState();
        StreamState stream = new StreamState();
        Page page = new Page();
        Packet packet = new Packet();
        Info info = new Info();
        Comment comment = new Comment();
        DspState dsp = new DspState();
        Block block = new Block(dsp);
        float[][][] pcm = new float[1][][];
        int[] index = new int[0];
        short[] samples = new short[0];
        int headers = -1; // -1 until the first page of a logical stream is seen (we may join mid-song)
        boolean started = false;
        sync.init();

        while (!stopped) {
            int result = sync.pageout(page);
            if (result == 0) {
                int offset = sync.buffer(READ_SIZE);
                int count = in.read(sync.data, offset, READ_SIZE);
                if (count < 0) return;
                sync.wrote(count);
                continue;
            }
            if (result < 0) continue; // lost sync; the next page is found again
            if (page.bos() != 0) {
                // A new song: a new logical stream with its own serial number and three headers.
                stream.init(page.serialno());
                info.init();
                comment.init();
                headers = 0;
            }
            if (headers < 0) continue;
            stream.pagein(page);
            while (!stopped && (result = stream.packetout(packet)) != 0) {
                if (result < 0) continue; // a gap in the data
                if (headers < 3) {
                    if (info.synthesis_headerin(comment, packet) < 0) throw new IOException("Not an Ogg Vorbis stream");
                    headers++;
                    if (headers == 2) {
                        title = tag(comment, "TITLE");
                        artist = tag(comment, "ARTIST");
                        main.post(callback::readHeader);
                        if (!play) return;
                    } else if (headers == 3) {
                        dsp.synthesis_init(info);
                        block.init(dsp);
                        index = new int[info.channels];
                        openTrack(info.rate, info.channels);
                    }
                    continue;
                }
                if (block.synthesis(packet) == 0) dsp.synthesis_blockin(block);
                int frames;
                while ((frames = dsp.synthesis_pcmout(pcm, index)) > 0) {
                    int channels = info.channels;
                    if (samples.length < frames * channels) samples = new short[frames * channels];
                    for (int ch = 0; ch < channels; ch++) {
                        float[] mono = pcm[0][ch];
                        for (int i = 0; i < frames; i++) {
                            int value = (int) (mono[index[ch] + i] * 32767f);
                            samples[i * channels + ch] = (short) Math.max(-32768, Math.min(32767, value));
                        }
                    }
                    dsp.synthesis_read(frames);
                    AudioTrack t = track;
                    if (stopped || t == null) return;
                    t.write(samples, 0, frames * channels);
                    if (!started) {
                        started = true;
                        main.post(callback::playerStarted);
                    }
                }
            }
        }
    }

    /** Keeps the current AudioTrack when the new song has the same format, else replaces it. */
    private void openTrack(int rate, int channels) {
        AudioTrack t = track;
        if (t != null && t.getSampleRate() == rate && t.getChannelCount() == channels) return;
        if (t != null) t.release();
        int layout = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int size = AudioTrack.getMinBufferSize(rate, layout, AudioFormat.ENCODING_PCM_16BIT);
        size = Math.max(size, rate * channels * 2 / 2); // at least half a second
        t = new AudioTrack(AudioManager.STREAM_MUSIC, rate, layout, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        track = t;
        if (stopped) return;
        t.play();
    }

    /** The first value of a comment field, matched without regard to case, decoded as UTF-8; "" when absent. */
    private static String tag(Comment comment, String name) {
        String prefix = name + "=";
        for (int i = 0; i < comment.comments; i++) {
            String field = new String(comment.user_comments[i], 0, comment.comment_lengths[i], StandardCharsets.UTF_8);
            if (field.regionMatches(true, 0, prefix, 0, prefix.length())) return field.substring(prefix.length()).trim();
        }
        return "";
    }
}
