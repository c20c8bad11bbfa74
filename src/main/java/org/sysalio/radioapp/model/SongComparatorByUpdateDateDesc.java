/*
 * Orders songs newest first by swapping the arguments to compareByLastUpdated.
 */
package org.sysalio.radioapp.model;

import java.util.Comparator;

public class SongComparatorByUpdateDateDesc implements Comparator<Song> {

	@Override
	public int compare(Song song1, Song song2) {
		return song2.compareByLastUpdated(song1);
	}

}
