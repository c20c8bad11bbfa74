package org.sysalio.radioapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import net.droidlabs.audio.ogg.OggStreamPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.sysalio.radioapp.model.Song;
import org.sysalio.radioapp.model.StreamChannel;
import org.sysalio.radioapp.model.StreamsResponse;

/** The rules of the stream list and of songs that the player's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /** The stream list as the server sends it, parsed as the splash does. */
    private static StreamsResponse streams(String json) {
        return new Gson().fromJson(json.replace("{base}", "http://s"), StreamsResponse.class);
    }

    private static String served() throws Exception {
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds stubs/.
        return Files.readString(Paths.get("stubs/station/data/streams.json"));
    }

    /** A song as the Ogg header reports it. */
    private static Song header(String title, String artist) {
        // An anonymous OggStreamPlayer built with null overrides only the two getters, so the Song
        // constructor reads the given title and artist as if they came from a stream header.
        return new Song(new OggStreamPlayer(null) {
            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public String getArtist() {
                return artist;
            }
        });
    }

    @Test
    public void channelsInOrderMainFirstAndPickedByOrder() throws Exception {
        StreamsResponse r = streams(served());
        List<StreamChannel> all = r.getAllChannels();
        assertEquals(2, all.size());
        assertEquals("Sysalio Main", all.get(0).getTitle());
        assertEquals(0, all.get(0).getOrder());
        assertEquals("Sysalio Rock", all.get(1).getTitle());
        assertEquals(1, all.get(1).getOrder());
        assertTrue(r.hasAdditionalChannels());
        assertEquals(Arrays.asList("High", "Low"), r.getSettingStreamsTitles());
        assertFalse(r.getMainStream().getMetaAuto());

        r.setMainChannel(1);
        assertEquals("Sysalio Rock", r.getMainChannel().getTitle());
        assertEquals("http://s/stream/rock.ogg", r.getMainStream().getUrl());
        assertTrue(r.getMainStream().getMetaAuto());
        assertEquals(Arrays.asList("Rock"), r.getSettingStreamsTitles());
        r.setMainChannel(0);
        assertEquals("Sysalio Main", r.getMainChannel().getTitle());

        StreamsResponse single = streams("{\"main_channel\":{\"title\":\"M\"},\"additional_channels\":[]}");
        assertFalse(single.hasAdditionalChannels());
        assertEquals(1, single.getAllChannels().size());
    }

    @Test
    public void streamChosenByTitleElseKept() throws Exception {
        StreamChannel main = streams(served()).getMainChannel();
        assertEquals("http://s/stream/main-high.ogg", main.getMainStream().getUrl());
        main.setMainStream("Low");
        assertEquals("http://s/stream/main-low.ogg", main.getMainStream().getUrl());
        main.setMainStream("Medium");
        assertEquals("Low", main.getMainStream().getTitle());
        main.setMainStream(null);
        assertEquals("Low", main.getMainStream().getTitle());
        main.setMainStream("High");
        assertEquals("http://s/stream/main-high.ogg", main.getMainStream().getUrl());
        assertEquals("High", main.getAllStreams().get(0).getTitle());
    }

    @Test
    public void headerSongSplitsArtistFromTitle() {
        Song split = header("Mira Vale - Slow Tide - Live", "ignored");
        assertEquals("MIRA VALE", split.getArtist());
        assertEquals("SLOW TIDE - LIVE", split.getTitle());
        Song tagged = header("\uFEFFFuse ", "Red Static");
        assertEquals("RED STATIC", tagged.getArtist());
        assertEquals("FUSE", tagged.getTitle());
        Song none = new Song((OggStreamPlayer) null);
        assertEquals(" ", none.getArtist());
        assertEquals(" ", none.getTitle());
    }

    @Test
    public void songsEqualByArtistAndTitleIgnoringCase() {
        Song a = new Song("Red Static", "Fuse", "1");
        Song b = new Song("red static", "FUSE", "2");
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertTrue(new HashSet<>(Arrays.asList(a)).contains(header("Red Static - Fuse", "")));
        assertNotEquals(a, new Song("Red Static", "Fuse 2"));
        assertNotEquals(a, new Song("Red Statik", "Fuse"));
        assertEquals(new Song(null, "x"), new Song(" ", "X"));
        assertNotEquals(a, "RED STATIC");
    }

    @Test
    public void songWithItsArtPassesAsSerialized() throws Exception {
        Host.startServer();
        Song song = new Song("Sava Drift", "Open Window");
        song.setImageUrl("http://127.0.0.1:" + Host.PORT + "/img/art-11.png");
        song.downloadImage();
        assertTrue(song.hasImage());
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(song);
    }
}
