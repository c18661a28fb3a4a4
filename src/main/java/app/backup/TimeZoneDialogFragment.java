/*
 * Lets the user pick a time zone from a list that starts with up to five recently chosen zones,
 * followed by every zone ID the runtime knows. The recent zones are read from the default shared
 * preferences, shown highlighted, and rewritten with the chosen zone first on each pick. The
 * choice, or null from the reset button, is passed with the caller's tag to the activity if it
 * implements ValueSink; otherwise it is dropped. The current zone from the arguments is shown
 * above the list.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.util.TimeZones;

import eu.brisario.photomap.pro.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public class TimeZoneDialogFragment extends DialogFragment {
	/**
	 * The tag comes back unchanged with the result, so the caller can match the result to its
	 * request.
	 */
	public static TimeZoneDialogFragment newInstance(TimeZone currentTimeZone,Serializable tag)
	{
		TimeZoneDialogFragment dialog=new TimeZoneDialogFragment();
		Bundle args=new Bundle();
		args.putSerializable("timeZone",currentTimeZone);
		args.putSerializable("tag",tag);
		dialog.setArguments(args);
		return dialog;
	}
	
	private void notifyTimeZoneChosen(String tzname, Serializable tag)
	{
		Activity activity = getActivity();
		if (activity instanceof ValueSink) {
			((ValueSink) activity).put(tzname,tag);
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

    	View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_time_zone, null);

		final TimeZone currentTimeZone=(TimeZone)getArguments().getSerializable("timeZone");
		final Serializable tag=getArguments().getSerializable("tag");
		TextView currentZoneID=(TextView)v.findViewById(R.id.currentTimeZoneID);
		// currentTimeZone must not be null, since its ID is read without a check.
		currentZoneID.setText(currentTimeZone.getID());
		TextView currentZoneGroup=(TextView)v.findViewById(R.id.group_timezone);
		currentZoneGroup.setText(TimeZones.getShortZoneName(currentTimeZone));
		TextView currentZoneDisplayName=(TextView)v.findViewById(R.id.currentTimeZoneDisplayName);
		currentZoneDisplayName.setText(TimeZones.getDisplayNameWithDst(currentTimeZone));
		ListView list=(ListView)v.findViewById(R.id.timeZones);

		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
		String id1=prefs.getString("selectedTimeZone1",null);
		String id2=prefs.getString("selectedTimeZone2",null);
		String id3=prefs.getString("selectedTimeZone3",null);
		String id4=prefs.getString("selectedTimeZone4",null);
		String id5=prefs.getString("selectedTimeZone5",null);
		// Unused slots are missing from the preferences and come back null, so only the set
		// entries are collected, most recent first.
		final List<String> selected=new ArrayList<>();
		if (id1!=null) selected.add(id1);
		if (id2!=null) selected.add(id2);
		if (id3!=null) selected.add(id3);
		if (id4!=null) selected.add(id4);
		if (id5!=null) selected.add(id5);

		List<String>allZoneIds=new ArrayList<String>();
		allZoneIds.addAll(selected);
		// The recent zones are put before all available IDs, so each also appears again later;
		// positions below selected.size() form the highlighted recent block.
		allZoneIds.addAll(Arrays.asList(TimeZone.getAvailableIDs()));

		final ArrayAdapter<String>adapter=new ArrayAdapter<String>(getActivity(),R.layout.time_zone_item,allZoneIds) {
			// Taken from the first inflated row, so that recycled rows from the highlighted block
			// can get back the layout's default text colors.
			ColorStateList textColors;
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				String id=getItem(position);
				if (convertView==null) {
					convertView= LayoutInflater.from(getContext()).inflate(R.layout.time_zone_item,null);
					TextView tv=(TextView)convertView.findViewById(R.id.timeZoneID);
					textColors = tv.getTextColors();
				}
				TextView timeZoneID=(TextView)convertView.findViewById(R.id.timeZoneID);
				TextView timeZoneGroup=(TextView)convertView.findViewById(R.id.group_timezone);
				TextView displayName=(TextView)convertView.findViewById(R.id.timeZoneDisplayName);
				timeZoneID.setText(id);

				TimeZone timeZone=TimeZone.getTimeZone(id);
				timeZoneGroup.setText(TimeZones.getShortZoneName(timeZone));
				displayName.setText(TimeZones.getDisplayNameWithDst(timeZone));
				// Both branches set every color because rows are recycled; without this, a row
				// reused from the other block would keep its old look.
				if (position<selected.size()) {
					convertView.setBackgroundColor(0x88000000); //alpha=0x88
					timeZoneID.setTextColor(Color.WHITE);
					displayName.setTextColor(Color.WHITE);
				}
				else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
					timeZoneID.setTextColor(textColors);
					displayName.setTextColor(textColors);
				}
				return convertView;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				String tzname=adapter.getItem(i);
				// Removing before inserting at the front avoids duplicates: recent A,B,C with a
				// pick of C gives C,A,B. Picking a new zone when five are stored gives six
				// entries, and only the first five are written, dropping the oldest.
				selected.remove(tzname);
				selected.add(0,tzname);
				// Slots beyond the list size are written as null, which removes those keys.
				PreferenceManager.getDefaultSharedPreferences(getActivity())
						.edit()
						.putString("selectedTimeZone1",selected.size()>0? selected.get(0):null)
						.putString("selectedTimeZone2",selected.size()>1? selected.get(1):null)
						.putString("selectedTimeZone3",selected.size()>2? selected.get(2):null)
						.putString("selectedTimeZone4",selected.size()>3? selected.get(3):null)
						.putString("selectedTimeZone5",selected.size()>4? selected.get(4):null)
						.apply();
				notifyTimeZoneChosen(tzname,tag);
				dismiss();
			}
		});

    	return new AlertDialog.Builder(getActivity())
    			  .setView(v)
    	           .setNeutralButton(R.string.title_reset,new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Reset reports null with the tag and leaves the stored recent zones
							// unchanged.
							notifyTimeZoneChosen(null,tag);
						}
					}
        		).setNegativeButton(android.R.string.cancel,null).create();
	}
}
