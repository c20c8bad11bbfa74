/*
 * Shows a progress dialog and downloads today's schedule as a JSON array into the static
 * PlayerActivity.todaySchedule. It then dismisses the dialog and either shows ScheduleFragment or
 * a toast. The static updateSchedule flag is cleared on success and set on failure, so it records
 * whether the last fetch failed.
 */
package org.sysalio.radioapp.asynctask;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.makemyradio.radioappcore.R;

import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sysalio.radioapp.PlayerActivity;
import org.sysalio.radioapp.ScheduleFragment;
import org.sysalio.radioapp.components.RadioConsts;
import org.sysalio.radioapp.components.kDataDownloader;
import org.sysalio.radioapp.model.Show;

public class ScheduleAsyncTask extends AsyncTask<Void, Void, Boolean>
	
{
	
	PlayerActivity activity;
	
	private ProgressDialog dialog;
	
	
	public ScheduleAsyncTask(PlayerActivity activity) 
	{
		this.activity = activity;
	}

	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();
		
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getString(R.string.loading_message));
		dialog.show();
	}

	
	@Override
	protected Boolean doInBackground(Void... params) 
	{
		// The list is cleared before fetching, so a failed download leaves it empty rather than
		// stale, while a JSON error partway through leaves only the entries parsed so far.
		PlayerActivity.todaySchedule.clear();
		
		try
		{		
			RadioConsts radioConsts = new RadioConsts(activity);
			
			String regURL = radioConsts.getScheduleUrl();
			kDataDownloader dl = new kDataDownloader(null, null, regURL);
			
			String result;
			try{
				result = dl.download(true,activity);
			} catch (UnknownHostException e){
				return false;
			}
			
			if (result!=null && result.length()>0){
				
				JSONArray jEvents = new JSONArray(result);
								
				for(int i = 0; i<jEvents.length(); i++)  
		        {  
					JSONObject currentEvent = jEvents.optJSONObject(i);

					// Missing keys give empty strings and false rather than errors.
					String showStart = currentEvent.optString("time_start");
					String showName = currentEvent.optString("show");	
					boolean onAir =  currentEvent.optBoolean("on_air");
					
					// Example: {"time_start":"08:00","show":"Morning","on_air":true} becomes
					// Show("Morning","08:00",true).
					Show sh = new Show(showName, showStart, onAir);
					PlayerActivity.todaySchedule.add(sh);
						
		        } 
				
				return true;
			} else {
				return false;
			}

		} catch (JSONException e){
			return false;
		}

	}
	@Override
	protected void onPostExecute(Boolean success) 
	{
		super.onPostExecute(success);
		
		// The dialog is dismissed on both outcomes.
		dialog.dismiss();

		if (success)
		{
			PlayerActivity.updateSchedule = false;
				
			// Will create new fragment on container 							
			activity.getSupportFragmentManager()
			.beginTransaction()
			.replace(R.id.container, new ScheduleFragment())
			.commit();			
		
		}
		else
		{		

		// Every failure shows this connection message, including JSON parse errors.
		Toast.makeText(activity, R.string.alert_inet_connection_title, Toast.LENGTH_SHORT).show();
	    PlayerActivity.updateSchedule = true;
		}

	}
	
}
