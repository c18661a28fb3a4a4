/*
 * Runs file operations on media objects one queued intent at a time on the IntentService worker
 * thread: copy, move, delete, rename, folder creation, and writing caption, orientation or GPS
 * metadata. onCreate starts and binds PhotoMapService, and onHandleIntent waits for onServiceReady
 * to release a latch before dispatching on the integer "operation" extra, since several handlers
 * ask the bound service to rescan or refresh what they changed. Batch handlers read each object's
 * uri, title and type from ObjectStore and check a volatile cancel flag between objects. Handlers
 * report to a ResultReceiver from the intent through sendProgress, with one message before an item
 * and one after it carrying counts and any error.
 */
package eu.brisario.photomap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import binding.PhotoMapServiceConnection;

import binding.ServiceReadyListener;

import app.files.DocumentFile;

import app.files.FileTransfer;

import app.store2.ObjectStore;

import cursor.MediaCursor;

import media.MediaObject;

import metadata.GeoTagReader;

import app.logging.ActivityLogger;

import geo.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ObjectOperationIntentService extends IntentService implements ServiceReadyListener {

	/**
	 * Starts at one and is counted down by onServiceReady; onHandleIntent waits on it so no
	 * handler reaches connection.getService() before the bound service is ready.
	 */
	private CountDownLatch readyLatch = new CountDownLatch(1);
	/**
	 * Volatile because onStartCommand writes it on the main thread while the worker thread reads
	 * it inside the batch loops.
	 */
	private volatile boolean cancelled = false;
	private PhotoMapServiceConnection connection = null;

	public ObjectOperationIntentService() {
		super("ObjectOperationService");
	}

	/**
	 * Copies (1), moves (2) or deletes (3) the given objects.
	 */
	private void runObjectOperation(Intent intent, int operation) {
		// The extras are "progressReceiver", "objects" (a list of store objects) and "destination"
		// (used only for copy and move).
		ResultReceiver receiver = intent.getParcelableExtra("progressReceiver");
		@SuppressWarnings("unchecked")
		List<MediaObject> objects = (ArrayList<MediaObject>) intent.getSerializableExtra("objects");
		String destination = intent.getStringExtra("destination");
		
		ObjectStore store = ObjectStore.getInstance(this);
		// finished counts every processed object, including ones no longer in the store; successes
		// counts only those without an error. With three objects where the second is gone from the
		// store, the progress messages end at finished 3 and successes 2.
		int finished = 0;
		int successes = 0;
		for (MediaObject object : objects) {
			if (cancelled) {
				break;
			}
			MediaCursor cursor = store.queryObjectById(object);
			// An object missing from the store is counted as finished but produces no progress
			// message and no success.
			if (!cursor.moveToFirst()) {
				finished++;
				cursor.close();
				continue;
			}
			Short objectType = cursor.getObjectType();
			String sourceFile = new String(cursor.getUriBytes());
			String objectname = cursor.getTitle(); 
			cursor.close();
			sendProgress(receiver, finished, successes, objects.size(), objectname, null);
			String error = null;
			if (operation == 1 || operation == 2) {
				try {
					// The last argument is true only for a move. A null result counts the object
					// as finished but not as a success, and no second progress message is sent for
					// it.
					Uri targetUri = FileTransfer.transfer(this, sourceFile, destination, operation == 2);
					if (targetUri == null) {
						finished++;
						continue;
					}
					if (operation == 2) {
						// After a move the old entry is dropped from the store; the new location
						// is indexed by the scan below.
						store.removeObject(object);
					}
					if (objectType == null) {
						finished++;
						continue;
					}
					// Let the service index the new file according to its object type
					switch (objectType) {
					case 5:
						try {
							connection.getService().scanMultiPhoto(targetUri.toString());
						} catch (IOException e) {
							Log.d("ObjectOpIntentService", "Error scanning file " + targetUri.toString() + ".", e);
						}
						break;
					case 3:
						try {
							connection.getService().scanPhoto(targetUri.toString());
						} catch (IOException e) {
							Log.d("ObjectOpIntentService", "Error scanning file " + targetUri.toString() + ".", e);
						}
						break;
					default:
					}
				} catch (IOException e) {
					error = e.getLocalizedMessage();
				}
			} else if (operation == 3) {
				try {
					// The store entry is removed even when deleting the file threw, so the object
					// leaves the index while the error is still reported.
					DocumentFile file = FileTransfer.fromUri(this, Uri.parse(sourceFile));
					file.delete();
				} catch (IOException e) {
					error = e.getLocalizedMessage();
				}
				store.removeObject(object);
			}
			finished++;
			if (error ==null) {
				successes++;
			}
			sendProgress(receiver, finished, successes, objects.size(), objectname, error);

		}
		// This is paired with getInstance above and runs even when the loop stops early because of
		// cancel. The cancel applies to this batch only, so the flag is cleared for later ones.
		cancelled = false;
		ObjectStore.release();
		// The closing message has finished equal to total and no object name, which marks the end
		// of the batch, even if cancel stopped it early.
		sendProgress(receiver, objects.size(), successes, objects.size(), null, null);
	}
	
	
	/**
	 * Reports as a batch of one: a start message with finished 0, then finished 1 with successes 1
	 * or 0 depending on whether an error was caught.
	 */
	private void createFolder(Intent intent) {
		ResultReceiver receiver = intent.getParcelableExtra("progressReceiver");
		Uri parentUri = intent.getParcelableExtra("parentUri");
		String folderName = intent.getStringExtra("folderName");
		sendProgress(receiver, 0, 0, 1, folderName, null);
		String error = null;
		DocumentFile parentFile = null;
		try {
			parentFile = FileTransfer.fromUri(this, parentUri);
		} catch (IOException e) {
			error = e.getLocalizedMessage();
		}
		// parentFile stays null when fromUri threw, so createDirectory is skipped and the earlier
		// error is reported.
		if (parentFile != null) {
			try {
				parentFile.createDirectory(folderName);
			} catch (IOException e) {
				error = e.getLocalizedMessage();
			}
		}
		sendProgress(receiver, 1, error == null ? 1 : 0, 1, folderName, error);
	}
	
	/**
	 * Any failure, or a null name, yields an empty string, so callers have a non-null name for
	 * progress messages.
	 */
	private static String getDisplayName(Context context, Uri contentUri) {
		DocumentFile file = null;
		try {
			file = FileTransfer.fromUri(context, contentUri);
		} catch (IOException e) {
			
		}
		if (file == null) {
			return "";
		}
		String result = null;
		try {
			result = file.getName();
		} catch (IOException e) {
			return "";
		}
		if (result == null) {
			return "";
		}
		return result;
	}
	
	private void renameObject(Intent intent) {
		ResultReceiver receiver = intent.getParcelableExtra("progressReceiver");
		Uri uri = intent.getParcelableExtra("uri");
		String newName = intent.getStringExtra("newName");
		String objectname = getDisplayName(this, uri);
		sendProgress(receiver, 0, 0, 1, objectname, null);
		String error = null;
		Uri resultUri = null;
		try {
			// Takes the uri as a string and returns the renamed file's uri; the scheme of that
			// result selects which source the service refreshes.
			resultUri = FileTransfer.rename(this, uri.toString(), newName);
		} catch (IOException e) {
			error = e.getLocalizedMessage();
		}
		if (resultUri != null) {
			// Refresh the source that holds the renamed file
			switch (resultUri.getScheme()) {
			case "file":
				connection.getService().refreshSource(5);
				break;
			case "smb":
				connection.getService().refreshSource(7);
				break;
			case "dbx":
				connection.getService().refreshSource(8);
				break;
			case "content":
				connection.getService().refreshSource(6);
				break;
			case "gdrive":
				connection.getService().refreshSource(9);
				break;
			case "onedrv":
				connection.getService().refreshSource(10);
				break;
			case "ftp":
				connection.getService().refreshSource(11);
				break;
			}
		}
		sendProgress(receiver, 1, error == null ? 1 : 0, 1, objectname, error);
	}
	
	/**
	 * Every message uses the same result code; objectname and error are added only when non-null,
	 * so the receiver must handle both keys being absent.
	 */
	private void sendProgress(ResultReceiver receiver, int finished,int successes, int total, String objectname, String error){
		Bundle progressData = new Bundle();
		progressData.putInt("finished",finished);
		progressData.putInt("successes", successes);
		progressData.putInt("total",total);
		if (objectname != null) {
			progressData.putString("objectname", objectname);
		}
		if (error != null) {
			progressData.putString("error", error);
		}
		receiver.send(28382, progressData);
	}
	
	private void setCaption(Intent intent) {
		ResultReceiver receiver = intent.getParcelableExtra("progressReceiver");
		Uri uri = intent.getParcelableExtra("uri");
		String caption = intent.getStringExtra("caption");
		String objectname = getDisplayName(this, uri);
		sendProgress(receiver, 0, 0, 1, objectname, null);
		String error = null;
		try {
			// The software info is built from the application's label string resource and written
			// with the caption.
			GeoTagReader.writeCaption(this, uri, GeoTagReader.createSoftwareInfo(getString(getApplicationInfo().labelRes)), caption);
		} catch (IOException e) {
			error = e.getLocalizedMessage();
			Log.d("ObjectOpIntentService", "Error writing caption.", e);
		}
		try {
			// The file is rescanned even when writing failed, so the index reflects what is now on
			// disk.
			connection.getService().scanPhoto(uri.toString());
		} catch (IOException e) {
			Log.d("ObjectOpIntentService", "Error scanning file " + uri.toString() + ".", e);
		}
		sendProgress(receiver, 1, error == null ? 1 : 0, 1, objectname, error);
	}
	
	private void setOrientation(Intent intent) {
		ResultReceiver receiver = intent.getParcelableExtra("progressReceiver");
		Uri uri = intent.getParcelableExtra("uri");
		// When the extra is missing the orientation defaults to 1.
		Short orientation = intent.getShortExtra("orientation", (short) 1);
		String objectname = getDisplayName(this, uri);
		sendProgress(receiver, 0, 0, 1, objectname, null);
		String error = null;
		try {
			GeoTagReader.writeOrientation(this, uri, GeoTagReader.createSoftwareInfo(getString(getApplicationInfo().labelRes)), orientation);
		} catch (IOException e) {
			error = e.getLocalizedMessage();
		}
		try {
			connection.getService().scanPhoto(uri.toString());
		} catch (IOException e) {
			Log.d("ObjectOpIntentService", "Error scanning file " + uri.toString() + ".", e);
		}
		sendProgress(receiver, 1, error == null ? 1 : 0, 1, objectname, error);
	}
	
	private void setGpsPosition(Intent intent) {
		ResultReceiver receiver = intent.getParcelableExtra("progressReceiver");
		@SuppressWarnings("unchecked")
		List<MediaObject> objects = (ArrayList<MediaObject>) intent.getSerializableExtra("objects");
		Uri uri = intent.getParcelableExtra("uri");
		GeoPoint latLong = (GeoPoint) intent.getSerializableExtra("latLong");
		// A single "uri" extra takes priority over the "objects" list; if both are absent nothing
		// runs and no progress is sent.
		if (uri != null) {
			String objectname = getDisplayName(this, uri);
			sendProgress(receiver, 0, 0, 1, objectname, null);
			String error = null;
			// A null "latLong" extra means remove the GPS position instead of writing one.
			if (latLong == null) {
				try {
					GeoTagReader.removeGpsPosition(this, uri, GeoTagReader.createSoftwareInfo(getString(getApplicationInfo().labelRes)));
				} catch (IOException e) {
					error = e.getLocalizedMessage();
					Log.d("ObjectOpIntentService", "Error removing GPS position. Keeping the original file.",e);
				}
			} else {
				try {
					GeoTagReader.writeGpsPosition(this, uri, GeoTagReader.createSoftwareInfo(getString(getApplicationInfo().labelRes)), latLong.getLatitude(), latLong.getLongitude());
				} catch (IOException e) {
					error = e.getLocalizedMessage();
					Log.d("ObjectOpIntentService", "Error setting GPS position. Keeping the original file.",e);
				}
			}
			try {
				connection.getService().scanPhoto(uri.toString());
			} catch (IOException e) {
				Log.d("ObjectOpIntentService", "Error scanning file " + uri.toString() + ".", e);
			}
			sendProgress(receiver, 1, error == null ? 1 : 0, 1, objectname, error);
		} else if (objects != null) {
			ObjectStore store = ObjectStore.getInstance(this);
			int finished = 0;
			int successes = 0;
			for (MediaObject object : objects) {
				if (cancelled) {
					break;
				}
				MediaCursor cursor = store.queryObjectById(object);
				if (!cursor.moveToFirst()) {
					finished++;
					cursor.close();
					continue;
				}
				Short objectType = cursor.getObjectType();
				String sourceFile = new String(cursor.getUriBytes());
				String objectname = cursor.getTitle(); 
				cursor.close();
				sendProgress(receiver, finished, successes, objects.size(), objectname, null);
				String error = null;
				// Only photos (object type 3) carry a GPS position
				switch (objectType == null ? 0 : objectType) {
				case 3:
					if (latLong == null) {
						try {
							GeoTagReader.removeGpsPosition(this, Uri.parse(sourceFile), GeoTagReader.createSoftwareInfo(getString(getApplicationInfo().labelRes)));
						} catch (IOException e) {
							error = e.getLocalizedMessage();
						}
					} else {
						try {
							GeoTagReader.writeGpsPosition(this, Uri.parse(sourceFile), GeoTagReader.createSoftwareInfo(getString(getApplicationInfo().labelRes)), latLong.getLatitude(), latLong.getLongitude());
						} catch (IOException e) {
							error = e.getLocalizedMessage();
						}
					}
					try {
						connection.getService().scanPhoto(sourceFile);
					} catch (IOException e) {
						Log.d("ObjectOpIntentService", "Error scanning file " + sourceFile + ".", e);
					}
					break;
				default:
					error = "Not a photo.";
				}
				finished++;
				if (error == null) {
					successes++;
				}
				sendProgress(receiver, finished, successes, objects.size(), objectname, error);
			}
			// As in runObjectOperation, the cancel flag is cleared and the store released after
			// the loop, including after an early break.
			cancelled = false;
			ObjectStore.release();
			sendProgress(receiver, objects.size(), successes, objects.size(), null, null);
		}

	}
	
	@Override
	public void onServiceReady(ActivityLogger logger) {
		readyLatch.countDown();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Intent serviceIntent = new Intent(this,PhotoMapService.class);
		startService(serviceIntent);
		connection = new PhotoMapServiceConnection(this);
		// startService keeps PhotoMapService running on its own, while the binding gives this
		// service access to it through the connection.
		this.bindService(serviceIntent, connection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (connection != null) {
			unbindService(connection);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel intent has already done its work in onStartCommand; it is queued behind the
		// running batch and ends here once it is reached.
		if ("cancel".equals(intent.getAction())) {
			return;
		}
		// Wait until the bound service is ready
		try {
			// If the bound service is not ready within 5 seconds, or the wait is interrupted, the
			// intent is dropped without any progress message.
			if(!readyLatch.await(5, TimeUnit.SECONDS)) {
				return;
			}
		} catch (InterruptedException e) {
			return;
		}
		
		// Codes 1 to 3 go to runObjectOperation, 4 caption, 5 GPS, 6 rename, 7 folder, 8
		// orientation; 0 (missing extra) and unknown codes do nothing.
		int operation = intent.getIntExtra("operation", 0);
		switch (operation) {
			case 1:
			case 2:
			case 3:
				runObjectOperation(intent, operation);
				break;
			case 7:
				createFolder(intent);
				break;
			case 6:
				renameObject(intent);
				break;
			case 4:
				setCaption(intent);
				break;
			case 8:
				setOrientation(intent);
				break;
			case 5:
				setGpsPosition(intent);
				break;
		}
	
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ("cancel".equals(intent.getAction())) {
			// Runs on the main thread before the intent is queued, so the flag is set at once
			// while a batch on the worker thread is still looping.
			cancelled = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
