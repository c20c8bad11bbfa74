/*
 * Builds a vertical list of today's shows, one inflated row per Show in
 * PlayerActivity.todaySchedule, each giving the start time and name. The show on air is coloured
 * differently. The list is built once in onCreateView, and a screen view is sent to the shared
 * tracker.
 */
package org.sysalio.radioapp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.makemyradio.radioappcore.R;

import java.util.ArrayList;

import org.sysalio.radioapp.model.Show;

public class ScheduleFragment extends Fragment {

    LinearLayout llSched;

    private Tracker tracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_schedule, container, false);
        llSched = (LinearLayout) rootView.findViewById(R.id.schedule_ll);
        showSchedule();

        tracker = PlayerActivity.tracker;
        tracker.setScreenName("Schedule");
        tracker.send(new HitBuilders.AppViewBuilder().build());

        return rootView;
    }

    private View getSingleSchedule(Show show) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the row root's XML layout params are not applied before
        // addView.
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.single_schedule, null);

        TextView tvTime = (TextView) layout.findViewById(R.id.tv_schedule_time);
        tvTime.setText(show.getStart());

        TextView tvName = (TextView) layout.findViewById(R.id.tv_schedule_name);
        tvName.setText(show.getName());

        // Both time and name take the on-air colour; other rows keep the layout's colours.
        if (show.isOnAir()) {
            tvTime.setTextColor(getResources().getColor(R.color.on_air_color));
            tvName.setTextColor(getResources().getColor(R.color.on_air_color));
        }

        return layout;
    }

    private void showSchedule() {
        // Rows go into a freshly inflated layout each time, so recreating the view doesn't
        // duplicate them; an empty list leaves it empty.
        ArrayList<Show> shows = PlayerActivity.todaySchedule;

        for (int i = 0; i < shows.size(); ++i) {
            Show show = shows.get(i);
            llSched.addView(getSingleSchedule(show));
        }

    }
}
