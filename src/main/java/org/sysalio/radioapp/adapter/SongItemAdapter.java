/*
 * Binds a list of Song objects to rows of a caller-chosen layout and lets the user remove a song
 * from favorites with a button in each row. getView reuses recycled rows through a holder kept in
 * the row's tag, then fills the title, artist and image. It wires the remove button to a
 * DislikeSongAsyncTask that receives this adapter, so a successful removal updates the list. The
 * image view and remove button are optional in the layout, and either may be absent.
 */
package org.sysalio.radioapp.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.makemyradio.radioappcore.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.asynctask.DislikeSongAsyncTask;
import org.sysalio.radioapp.model.Song;

public class SongItemAdapter extends ArrayAdapter<Song> {

    private ArrayList<Song> data = null;
    private int layoutResourceId;
    private PlayerActivity context;
    private Tracker tracker;

    /**
     * The tracker is not used here; it is handed to each removal task for its analytics events.
     */
    public SongItemAdapter(PlayerActivity context, int layoutResourceId, ArrayList<Song> data, Tracker tracker) {
        super(context, layoutResourceId, data);

        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.tracker = tracker;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        SongItemHolder holder;

        // A row is inflated only when there is nothing to recycle; its views are looked up once
        // and kept in the holder, so recycled rows skip findViewById.
        if (row == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new SongItemHolder();
            holder.songTitle = (TextView) row.findViewById(R.id.tv_favorite_song);
            holder.artistName = (TextView) row.findViewById(R.id.tv_favorite_artist);
            holder.removeButton = (ImageButton) row.findViewById(R.id.remove_favorite_song);
            holder.imageView = (ImageView) row.findViewById(R.id.ll_song_image);

            row.setTag(holder);
        }
        else {
            holder = (SongItemHolder) row.getTag();
        }

        Song song = data.get(position);

        holder.songTitle.setText(song.getTitle());
        holder.artistName.setText(song.getArtist());

        // Picasso starts loading the image URL; when the song has no image URL, the default icon
        // is set on the view right away.
        if (holder.imageView != null) {
            Picasso.with(context).load(song.getImageUrl()).into(holder.imageView);

            if (!song.hasImageUrl()) {
                Bitmap bImg = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_big_icon);
                holder.imageView.setImageBitmap(bImg);
            }
        }

        // The listener is attached again on every bind because a recycled row may have shown a
        // different song before.
        setRemoveButton(position, holder.removeButton, song);

        return row;
    }

    /**
     * Does nothing when the layout has no remove button. The listener captures this song and
     * button, so the task acts on the song the row showed at bind time.
     */
    private void setRemoveButton(int position, final ImageButton removeButton, final Song song) {
        if (removeButton != null) {
            final SongItemAdapter adapter = this;

            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DislikeSongAsyncTask dislikeSongTask = new DislikeSongAsyncTask(context, song, adapter, tracker, removeButton);
                    dislikeSongTask.execute();
                }
            });
        }
    }

    static class SongItemHolder {
        TextView songTitle;
        TextView artistName;
        ImageButton removeButton;
        ImageView imageView;
    }

}
