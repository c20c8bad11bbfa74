// Stand-in for the Ogg stream player library: what an OggStreamPlayer reports, from its own thread.
package net.droidlabs.audio.ogg;

public interface OggStreamPlayerCallback {

    /** The first audio of a playAsync stream was written to the audio output. */
    void playerStarted();

    /** Playback ended: stop() was called or the stream ended. */
    void playerStopped();

    /** Reading or decoding failed (not because of stop()); the player has ended. */
    void playerException(Throwable t);

    /** A new song's comment header was read; getTitle()/getArtist() now describe it. */
    void readHeader();
}
