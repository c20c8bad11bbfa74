/*
 * Lists the songs in PlayerActivity.myFavorites, newest update first, through SongItemAdapter.
 * With no favorites, it shows a single placeholder Song holding the no_favorites text, using the
 * none_favorite layout and no tracker. onActivityCreated fetches the list view before filling it,
 * and onCreateView reports a "Favorites" screen view.
 */
package org.sysalio.radioapp;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makemyradio.radioappcore.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.sysalio.radioapp.adapter.SongItemAdapter;
import org.sysalio.radioapp.model.Song;
import org.sysalio.radioapp.model.SongComparatorByUpdateDateDesc;

public class FavoritesFragment extends ListFragment {
	ListView llFav;
	private Tracker tracker;

	public FavoritesFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_favorites,
				container, false);

		tracker = PlayerActivity.tracker;
		tracker.setScreenName("Favorites");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// getListView needs the view from onCreateView, so this cannot move before onCreateView
		// runs.
		llFav = getListView();
		populateFavorites();
		super.onActivityCreated(savedInstanceState);
	}

	private void populateFavorites() {
		ArrayList<Song> songs = PlayerActivity.myFavorites;
		Comparator<Song> comparator = new SongComparatorByUpdateDateDesc();
		// Collections.sort reorders the shared static list in place, so every other reader of
		// myFavorites sees the new order too.
		Collections.sort(songs, comparator);

		SongItemAdapter adapter;
		if (songs.isEmpty()) {
			// Placeholder entry so the list shows a message rather than staying blank.
			Song song = new Song(getString(R.string.no_favorites));
			ArrayList<Song> none_songs = new ArrayList<Song>();
			none_songs.add(song);
			adapter = new SongItemAdapter((PlayerActivity) getActivity(),
					R.layout.none_favorite, none_songs, null);
		} else {
			// Only real favorites get the tracker; the placeholder adapter receives null.
			adapter = new SongItemAdapter((PlayerActivity) getActivity(),
					R.layout.single_favorite, songs, tracker);
		}
		llFav.setAdapter(adapter);
	}
}
