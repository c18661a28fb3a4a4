/*
 * Runs a file operation on media objects in ObjectOperationIntentService and shows its progress in
 * a retained dialog. A static factory packs the operation code and its data into the arguments. On
 * first creation only, onCreate copies the data that code needs into a service intent, together
 * with an OperationResultReceiver that points back here. The receiver calls addError and
 * updateProgress, which keep state in volatile fields and the synchronized error list and post
 * view changes with runOnUiThread. onCreateDialog rebuilds the view from that state, and at the
 * end the host activity is told what changed.
 */
package app.backup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.files.FileOperationHost;
import geo.GeoPoint;
import media.MediaObject;

import eu.brisario.photomap.ObjectOperationIntentService;
import eu.brisario.photomap.pro.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileOperationDialogFragment extends DialogFragment
{
	/**
	 * Status text and button states live in fields, not only in views, so onCreateDialog can
	 * rebuild the same dialog after a configuration change.
	 */
	private volatile String statusMessage="";
	private volatile int okVisibility=View.GONE;
	private volatile int cancelVisibility=View.VISIBLE;
	private volatile boolean cancelEnabled=true;
	/**
	 * Holds the HTML snippets built by addError and also serves as the lock that keeps the list
	 * and the status fields consistent between updateProgress, addError and the UI runnables.
	 */
	private final List<String>errorMessages=new ArrayList<String>();
	
	/**
	 * For operations on a set of objects with no destination, such as delete; the collection is
	 * copied into an ArrayList so it can go into the arguments as Serializable.
	 */
	public static DialogFragment newObjectsOperation(Collection<MediaObject>objects,int operation)
	{
		DialogFragment f=new FileOperationDialogFragment();
		Bundle args=new Bundle();
		args.putSerializable("objects",new ArrayList<MediaObject>(objects));
		args.putInt("operation",operation);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * For copy and move, whose onCreate branches also read destination.
	 */
	public static DialogFragment newDestinationOperation(Collection<MediaObject>objects,int operation,String destination)
	{
		DialogFragment f=new FileOperationDialogFragment();
		Bundle args=new Bundle();
		args.putSerializable("objects",new ArrayList<MediaObject>(objects));
		args.putInt("operation",operation);
		args.putString("destination",destination);
		f.setArguments(args);
		return f;
	}
	
	public static DialogFragment newRenameOperation(int operation,Uri uri,String newName)
	{
		DialogFragment f=new FileOperationDialogFragment();
		Bundle args=new Bundle();
		args.putInt("operation",operation);
		args.putParcelable("uri",uri);
		args.putString("newName",newName);
		f.setArguments(args);
		return f;
	}
	
	public static DialogFragment newCaptionOperation(int operation,Uri uri,String caption)
	{
		DialogFragment f=new FileOperationDialogFragment();
		Bundle args=new Bundle();
		args.putInt("operation",operation);
		args.putParcelable("uri",uri);
		args.putString("caption",caption);
		f.setArguments(args);
		return f;
	}

	public static DialogFragment newFolderOperation(Uri parentUri,String folderName)
	{
		DialogFragment f=new FileOperationDialogFragment();
		Bundle args=new Bundle();
		// Unlike the other factories, this one fixes the operation code instead of taking it from
		// the caller.
		args.putInt("operation",7); // create folder
		args.putParcelable("parentUri",parentUri);
		args.putString("folderName",folderName);
		f.setArguments(args);
		return f;
	}

	public static DialogFragment newOrientationOperation(int operation,Uri uri,short newOrientation)
	{
		DialogFragment f=new FileOperationDialogFragment();
		Bundle args=new Bundle();
		args.putInt("operation",operation);
		args.putParcelable("uri",uri);
		args.putShort("orientation",newOrientation);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * The geo branch in onCreate also accepts an objects list, but this factory supplies only a
	 * single uri.
	 */
	public static DialogFragment newGeoPositionOperation(int operation,Uri uri,GeoPoint latLong)
	{
		DialogFragment f=new FileOperationDialogFragment();
		Bundle args=new Bundle();
		args.putInt("operation",operation);
		args.putParcelable("uri",uri);
		args.putSerializable("latLong",latLong);
		f.setArguments(args);
		return f;
	}

	public void addError(String objectname,String error)
	{
		// Name and error are HTML-escaped before being wrapped in colored font tags, so a file
		// name containing < cannot break the markup that Html.fromHtml parses; String.valueOf
		// turns a null into the text null.
		final String msg="<font color=\"#bb2222\">"+TextUtils.htmlEncode(String.valueOf(objectname))+"</font> <font color=\"#000000\"><i>"+TextUtils.htmlEncode(String.valueOf(error))+"</i></font>";
		synchronized (errorMessages) {
			errorMessages.add(msg);
		}
		// The message is stored before this check, so an error that arrives while no activity is
		// attached still shows when onCreateDialog replays the list.
		Activity activity=getActivity();
		if (activity==null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog dialog= (AlertDialog) getDialog();
				if (dialog==null)
					return;
				ViewGroup messages=(ViewGroup) dialog.findViewById(R.id.errorMessages);
				TextView tv= new TextView(getActivity());
				tv.setText(Html.fromHtml(msg));
				messages.addView(tv);
			}
		});
	}
	
	public void updateProgress(final int finished,final int ok,final int total,final String currentObjectName)
	{
		// Example: finished=2, total=5 and name a.jpg give the status 3/5 - a.jpg, since finished
		// counts completed items and the next one is in progress. When finished reaches total, the
		// status shows the success count with a check mark, plus the error count with a cross if
		// errors occurred; only in that case are Cancel hidden and OK shown.
		synchronized (errorMessages) {
			if (finished<total)
				statusMessage=""+(finished+1)+"/"+total+" - "+currentObjectName;
			else
			if (errorMessages.isEmpty())
				statusMessage=""+ok+'\u2713';
			else {
				statusMessage=""+ok+'\u2713'+" "+errorMessages.size()+'\u274c';
				cancelVisibility=View.GONE;
				okVisibility=View.VISIBLE;
			}
		}
		// Once all items are done, the host, which must implement FileOperationHost, is told which
		// kind of change to reload: a set of objects, one URI or a new folder.
		if (finished==total && getActivity()!=null) {
			int operation = getArguments().getInt("operation");
			switch (operation) {
				case 1: // copy
				case 2: // move
				case 3: // delete
					((FileOperationHost) getActivity()).onObjectsChanged(operation);
					break;
				case 4: // caption
				case 5: // geo position
				case 6: // rename
				case 8: // orientation
					((FileOperationHost) getActivity()).onObjectChanged(operation,(Uri)getArguments().getParcelable("uri"));
					break;
				case 7: // create folder
					((FileOperationHost) getActivity()).onFolderCreated(operation);
					break;
			}
		}

		Activity activity=getActivity();
		if (activity==null)
			return;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final AlertDialog dialog=(AlertDialog)getDialog();
				if (dialog==null)
					return;
				dialog.setMessage(statusMessage);
				ProgressBar progress=(ProgressBar)dialog.findViewById(R.id.progress);
				// A total of zero is skipped to avoid division by zero; with a maximum of 100,
				// finished 3 and total 4, the bar is set to 75.
				if (total>0)
					progress.setProgress(progress.getMax()*finished/total);
				if (finished==total) {
					synchronized (errorMessages) {
						// Without errors the dialog closes by itself, using
						// dismissAllowingStateLoss because this runnable may run after the
						// activity state was saved; with errors it stays open with OK so the user
						// can read them.
						if (errorMessages.isEmpty())
							dismissAllowingStateLoss();
						else {
							dialog.findViewById(R.id.cancel).setVisibility(cancelVisibility);
							dialog.findViewById(R.id.ok).setVisibility(okVisibility);
						}
					}
				}
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fields, and the fragment that the receiver points to,
		// alive across configuration changes.
		setRetainInstance(true);
		// The service is started only on first creation, so a restored fragment does not start the
		// same operation again.
		if (savedInstanceState==null) {
			final Bundle args = getArguments();
			final Intent intent = new Intent(getActivity(), ObjectOperationIntentService.class);
			// The receiver holds this fragment and delivers results through a Handler bound to the
			// thread that runs onCreate.
			intent.putExtra("progressReceiver", new OperationResultReceiver(this, new Handler()));
			int operation=args.getInt("operation");
			intent.putExtra("operation",operation);
			switch (operation) {
				case 3: // delete
					intent.putExtra("objects",args.getSerializable("objects"));
					break;
				case 1: // copy
					intent.putExtra("objects",args.getSerializable("objects"));
					intent.putExtra("destination",args.getString("destination"));
					break;
				case 2: // move
					intent.putExtra("objects",args.getSerializable("objects"));
					intent.putExtra("destination",args.getString("destination"));
					break;
				case 6: // rename
					intent.putExtra("uri",(Parcelable)args.getParcelable("uri"));
					intent.putExtra("newName",args.getString("newName"));
					break;
				case 4: // caption
					intent.putExtra("uri",(Parcelable)args.getParcelable("uri"));
					intent.putExtra("caption",args.getString("caption"));
					break;
				case 7: // create folder
					intent.putExtra("parentUri",(Parcelable)args.getParcelable("parentUri"));
					intent.putExtra("folderName",args.getString("folderName"));
					break;
				case 8: // orientation
					intent.putExtra("uri",(Parcelable)args.getParcelable("uri"));
					intent.putExtra("orientation",args.getShort("orientation"));
					break;
				case 5: // geo position
					// Geo position forwards whichever of uri or objects the arguments contain, so
					// it can target one item or a set.
					if (args.containsKey("uri"))
						intent.putExtra("uri",(Parcelable)args.getParcelable("uri"));
					if (args.containsKey("objects"))
						intent.putExtra("objects",args.getSerializable("objects"));
					intent.putExtra("latLong",args.getSerializable("latLong"));
			}

			Activity activity = getActivity();
			activity.startService(intent);
		}
	}
	
	@Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args=getArguments();
		int operation=args.getInt("operation");
		int titleResId=0;
		switch (operation) {
			case 3: // delete
				titleResId = R.string.title_delete_files;
				break;
			case 1: // copy
				titleResId = R.string.title_copy_files;
				break;
			case 2: // move
				titleResId = R.string.title_move_files;
				break;
			case 6: // rename
				titleResId = R.string.title_rename;
				break;
			case 4: // caption
			case 8: // orientation
				titleResId = R.string.title_save;
				break;
			case 7: // create folder
				titleResId = R.string.title_new_folder;
				break;
			case 5: // geo position
				titleResId=R.string.title_save_geo_position;
				break;
		}

		ViewGroup v = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_file_operation,null);
		View okButton=v.findViewById(R.id.ok);
		okButton.setVisibility(okVisibility);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		View cancelButton=v.findViewById(R.id.cancel);
		cancelButton.setEnabled(cancelEnabled);
		cancelButton.setVisibility(cancelVisibility);
		cancelButton.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel is disabled both on the view and in cancelEnabled, so a recreated dialog
				// keeps it disabled. The service gets a separate intent with the action cancel,
				// and the host is told at once instead of waiting for a final progress report.
				cancelEnabled=false;
				v.setEnabled(false);
				Intent intent = new Intent(getActivity(), ObjectOperationIntentService.class);
				intent.setAction("cancel");
				getActivity().startService(intent);
				((FileOperationHost) getActivity()).onOperationCancelled(getArguments().getInt("operation"));
			}
		});
		// Errors collected while no dialog existed are replayed here under the same lock that
		// addError uses.
		ViewGroup messages=(ViewGroup)v.findViewById(R.id.errorMessages);
		synchronized (errorMessages) {
			for (String msg:errorMessages) {
				TextView tv = new TextView(getActivity());
				tv.setText(Html.fromHtml(msg));
				messages.addView(tv);
			}
		}
		return new AlertDialog.Builder(getActivity()).setTitle(titleResId)
			.setMessage(statusMessage).setView(v).create();
	}
	
	@Override
	public void onDestroyView()
	{
		Dialog dialog=getDialog();
		// For a retained fragment, clearing the dismiss message keeps the dialog's teardown during
		// a configuration change from triggering the fragment's own dismiss handling, which would
		// remove it.
		if (dialog!=null && getRetainInstance())
			dialog.setDismissMessage(null);
		super.onDestroyView();
	}
}
