/*
 * Shows the channels button dimmed and disabled while all stream logo bitmaps load on a worker
 * thread. On success it enables the button and attaches a listener that opens the channel spinner.
 * The spinner is set up only on the first click, guarded by the activity's shared firstLoad flag,
 * which also sends a one-time analytics event. On failure the button stays visible but disabled.
 */
package org.sysalio.radioapp.asynctask;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.gms.analytics.HitBuilders;
import com.makemyradio.radioappcore.R;

import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.PlayerFragment;

public class StreamChannelAsyncTask extends AsyncTask<Void, Void, Boolean> 
	
{
	
	ImageView btnChannels;
	PlayerActivity activity;
	PlayerFragment fragment;
	
	
	public StreamChannelAsyncTask(ImageView btnChannels, PlayerActivity activity, PlayerFragment fragment) 
	{
		this.btnChannels = btnChannels;
		this.activity = activity;
		this.fragment = fragment;
	
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		
		btnChannels.setVisibility(View.VISIBLE);
		// ImageView.setAlpha(int) takes 0 to 255, so 122 is roughly half opacity until loading
		// succeeds.
		btnChannels.setAlpha(122);
		btnChannels.setEnabled(false);
		
	}

	
	@Override
	protected Boolean doInBackground(Void... params) 
	{
		
		return activity.streamsResponse.loadAllLogosBitmaps();

	}
	@Override
	protected void onPostExecute(Boolean success) 
	{
		super.onPostExecute(success);
			
		if (success)
		{
			
			btnChannels.setAlpha(255);
			btnChannels.setEnabled(true);
			
			btnChannels.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					
					// The spinner is looked up at click time, so the fragment must still have a
					// view when the button is pressed.
					Spinner channelsSpinner = (Spinner) fragment.getView().findViewById(
							R.id.spinner_channels);
					
					if (activity.firstLoad)
					{
						fragment.setupChannelSpinner(btnChannels, channelsSpinner);
						activity.firstLoad = false;
						PlayerActivity.tracker.send(new HitBuilders.EventBuilder().setCategory("Channels").setAction("Show Channels").build());
					}
					
					// Opens the spinner's dropdown on every click, after the one-time setup.
					channelsSpinner.performClick();
					
				}
			});
			
		}

	}
	
}
