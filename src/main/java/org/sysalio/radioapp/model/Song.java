/*
 * Carries one song's artist, title, optional image and favorite metadata. Setters normalize artist
 * and title to trimmed upper case without a byte-order mark, storing a single space for null
 * input, and equality compares only those two values, ignoring case. The Gson names map the
 * favorite fields from JSON, and the last-updated date drives newest-first sorting through the
 * comparator. The image URL is stored apart from the bitmap, which is filled only when
 * downloadImage is called and is transient, so it is lost on serialization.
 */
package org.sysalio.radioapp.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.google.gson.annotations.SerializedName;
import com.makemyradio.radioappcore.R;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.droidlabs.audio.ogg.OggStreamPlayer;

import org.sysalio.radioapp.components.FileHelper;
import org.sysalio.radioapp.components.Utils;

/*
 * Main class for the app radio song info. Used for favorites as well.
 */
public class Song implements Serializable {

    private static final long serialVersionUID = 9208461394762658793L;

    private String artist;
    private String title;

    private String image;
    private transient Bitmap imageBitmap;

    @SerializedName("id")
    private String favoriteId;
    @SerializedName("song_id")
    private String songId;
    @SerializedName("last_updated")
    private Date lastUpdated;

    /**
     * A date string that fails to parse leaves lastUpdated null, as it starts out here.
     */
    public Song(String artist, String song, String favoriteId, String lastUpdated) {
        this.setArtist(artist);
        this.setTitle(song);
        this.setLastUpdated(lastUpdated);
        this.favoriteId = favoriteId;
    }

    public Song(String artist, String song, String favoriteId, Date lastUpdated) {
        this.setArtist(artist);
        this.setTitle(song);
        this.setLastUpdated(lastUpdated);
        this.favoriteId = favoriteId;
    }

    public Song(String artist, String song, int favoriteId, Date lastUpdated) {
        this.setArtist(artist);
        this.setTitle(song);
        this.setLastUpdated(lastUpdated);
        this.setFavoriteId(favoriteId);
    }

    public Song(String artist, String song, int favoriteId, Date lastUpdated, int songId, String image) {
        this.setArtist(artist);
        this.setTitle(song);
        this.setLastUpdated(lastUpdated);
        this.setFavoriteId(favoriteId);
        this.setImageUrl(image);
        this.setSongId(songId);
    }

    public Song(String artist, String title, String favoriteId) {
        this.setArtist(artist);
        this.setTitle(title);
        this.lastUpdated = new Date();
        this.favoriteId = favoriteId;
    }

    // OGG song
    public Song(OggStreamPlayer oplayer) {
        // Titles of the form "Artist - Title" are split at the first " - ", skipping its three
        // characters, so "Foo - Bar" gives artist FOO and title BAR; otherwise the player's own
        // artist is used. With a null player every field stays null and the getters fall back to a
        // single space.
        if (oplayer != null) {
            String songText = oplayer.getTitle();
            if (songText.contains(" - ")) {
                this.setArtist(songText.substring(0, songText.indexOf(" - ")));
                this.setTitle(songText.substring(songText.indexOf(" - ") + 3));
            } else {
                this.setArtist(oplayer.getArtist());
                this.setTitle(songText);
            }
        }
    }

    public Song(String artist) {
        // Assigns directly and bypasses the upper-casing and trimming done by setArtist, so the
        // artist keeps its case and may be null.
        this.artist = artist;
        this.title = "";
    }

    /**
     * lastUpdated stays null here, so the date getters and compareByLastUpdated must not be used on
     * such a song.
     */
    public Song(String artist, String title) {
        this.setArtist(artist);
        this.setTitle(title);
    }

    public String getFavoriteId() {
        return favoriteId;
    }

    public void setFavoriteId(String favoriteId) {
        this.favoriteId = favoriteId;
    }

    public void setFavoriteId(int favoriteId) {
        this.favoriteId = Integer.toString(favoriteId);
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public String getLastUpdatedString() {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        return sdf.format(lastUpdated);
    }

    public long getLastUpdatedTime() {
        return lastUpdated.getTime();
    }

    /**
     * Uses the same pattern as getLastUpdatedString, so its output parses back to the same second;
     * on a parse failure the stack trace is printed and the previous date is kept.
     */
    public void setLastUpdated(String lastUpdated) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        try {
            this.lastUpdated = sdf.parse(lastUpdated);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getArtist() {
        return artist == null ? " " : artist;
    }

    public void setArtist(String artist) {
        if (artist == null || " ".equals(artist)) {
            this.artist = " ";
        } else {
            // Upper-casing uses the default locale, so the stored text depends on the device
            // language.
            this.artist = Utils.removeUTF8BOM(artist.toUpperCase(Locale.getDefault()).trim());
        }
    }

    public String getTitle() {
        return title == null ? " " : title;
    }

    public void setTitle(String title) {
        if (title == null || " ".equals(title)) {
            this.title = " ";
        } else {
            this.title = Utils.removeUTF8BOM(title.toUpperCase(Locale.getDefault()).trim());
        }
    }

    public boolean hasImage() {
        return getImageBitmap() != null;
    }

    public String getImageUrl() {
        return image;
    }

    public boolean hasImageUrl() {
        return !Utils.isEmptyString(image);
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void downloadImage(){
        // Replaces any earlier bitmap with whatever FileHelper returns for the stored URL, so
        // hasImage reflects only the latest download.
        setImageBitmap(FileHelper.getImageBitmap(image, null));
    }

    public void setImageUrl(String image) {
        this.image = image;
    }

    private void setImageBitmap(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
    }


    public String toMessage() {
        // Puts the title before the artist, the reverse of the "Artist - Title" order parsed from
        // Ogg metadata.
        return this.getTitle() + " - " + this.getArtist();
    }

    public String toShareMessage(Context context) {
        final Resources resources = context.getResources();
        // Appends two string resources after the message, each separated by a space.
        return this.toMessage() + " " + resources.getString(R.string.on_union)
                    + " " + resources.getString(R.string.app_name);
    }


    @Override
    public String toString() {
        return getTitle() + "\n" + getArtist();
    }

    public int compareByLastUpdated(Song otherSong) {
        return this.getLastUpdated().compareTo(otherSong.getLastUpdated());
    }

    @Override
    public int hashCode() {
        // Uses only the lengths of artist and title, so strings equal ignoring case, which
        // equalsIgnoreCase requires to be the same length, hash alike; a null field counts 1,
        // matching the one-character space its getter returns.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((artist == null) ? 1 : artist.length());
        result = prime * result + ((title == null) ? 1 : title.length());
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        if (!(obj instanceof Song)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        Song otherSong = (Song) obj;

        // Getters are compared, so a null field matches a stored single space.
        if (!this.getArtist().equalsIgnoreCase(otherSong.getArtist())
                || !this.getTitle().equalsIgnoreCase(otherSong.getTitle())) {
            return false;
        }

        return true;
    }

    public String getSongId() {
        return songId;
    }

    public boolean hasSongId() {
        return !Utils.isEmptyString(songId);
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    public void setSongId(int songId) {
        this.songId = Integer.toString(songId);
    }
}
