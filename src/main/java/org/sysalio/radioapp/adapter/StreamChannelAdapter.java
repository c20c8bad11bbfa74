/*
 * Feeds StreamChannel items to a spinner and draws every row, closed or dropped down, as nothing
 * but the channel's logo. No text is set on any row.
 */
package org.sysalio.radioapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.makemyradio.radioappcore.R;

import java.util.List;

import org.sysalio.radioapp.model.StreamChannel;

/**
 * Channel spinner rows: each shows the channel's logo in R.id.icon.
 */
public class StreamChannelAdapter extends ArrayAdapter<StreamChannel> {

    /**
     * The row layout that getRow inflates when there is no recycled row to reuse.
     */
    private int layoutResourceId;

    public StreamChannelAdapter(Context context, int layoutResourceId, List<StreamChannel> channels) {
        super(context, layoutResourceId, channels);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRow(position, convertView, parent);
    }

    /**
     * Reuses a recycled row when one is given and inflates only otherwise. With attachToRoot
     * false, adding the row to the spinner is left to the spinner. The layout must contain an
     * ImageView with id icon, or the cast or the call on it fails.
     */
    private View getRow(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        ImageView icon = (ImageView) row.findViewById(R.id.icon);
        icon.setImageBitmap(getItem(position).getLogoBitmap());
        return row;
    }
}
