/*
 * Implements DocumentFile over the Google Drive API for the item whose ID is the URI's last
 * segment. Each remote method fetches the Drive service for the URI authority from
 * DriveServiceCache. It then issues one files() request, narrowed by setFields to the fields it
 * reads, and converts the reply. Parents and children are turned back into gdrive URIs under the
 * same encoded authority and resolved through FileTransfer.fromUri, so navigation stays within one
 * account. Instances hold no cached metadata, so every query is a fresh request.
 */
package app.files;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.account.DriveServiceCache;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import geo.GeoPoint;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * A Drive file addressed by URI: the authority selects the account's Drive service and the last
 * path segment is the Drive file ID. Every remote call that hits a UserRecoverableAuthIOException
 * posts the consent notification from that exception, then rethrows it.
 */
public class GoogleDriveFile implements DocumentFile {

	/**
	 * Used both to look up the Drive service and to post the consent notification.
	 */
	private final Context context;
	private final Uri uri;

	/**
	 * Shared zone for parsing image capture times, which carry no zone of their own.
	 */
	private static final TimeZone utc = TimeZone.getTimeZone("UTC");

	public GoogleDriveFile(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	private String getAuthority() {
		return uri.getAuthority();
	}

	private String getLastSegment() {
		return uri.getLastPathSegment();
	}

	/**
	 * Converts Drive metadata into a FileInfo; getFileInfo passes a reply holding only the name,
	 * image time and location. Without image metadata, both location and date are null.
	 */
	public static FileInfo toFileInfo(File driveFile) {
		File.ImageMediaMetadata meta = driveFile.getImageMediaMetadata();
		if (meta == null)
			return new FileInfo(driveFile.getName(), null, null);
		GeoPoint location = null;
		File.ImageMediaMetadata.Location meta_loc = meta.getLocation();
		if (meta_loc != null) {
			Double lat = meta_loc.getLatitude();
			Double lon = meta_loc.getLongitude();
			// A location is kept only when both coordinates are present; a lone latitude yields
			// null.
			if (lat != null && lon != null)
				location = new GeoPoint(meta_loc.getLatitude(), meta_loc.getLongitude());
		}
		Date date = null;
		String strDate = meta.getTime();
		if (strDate != null) {
			// The time string uses colons in the date part as well as the time part, and is read
			// as UTC because the pattern has no zone field.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
			sdf.setTimeZone(utc);
			try {
				// An unparseable time leaves date null rather than failing the whole conversion.
				date = sdf.parse(strDate);
			} catch (ParseException e) {}
		}
		return new FileInfo(driveFile.getName(), location, date);
	}

	@Override
	public long getLastModified() throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		File driveFile;
		try {
			driveFile = service.files().get(getLastSegment())
					.setFields("modifiedTime")
					.execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
		DateTime modifiedTime = driveFile.getModifiedTime();
		// DateTime.getValue gives milliseconds since the epoch; a reply without a modified time
		// reports 0.
		return modifiedTime != null ? modifiedTime.getValue() : 0L;
	}

	@Override
	public FileInfo getFileInfo() throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		File driveFile;
		try {
			// The field mask matches exactly what toFileInfo reads: the name, the image time and
			// the latitude and longitude of the image location.
			driveFile = service.files().get(getLastSegment())
					.setFields("name,imageMediaMetadata/time,imageMediaMetadata(location(latitude,longitude))")
					.execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
		return toFileInfo(driveFile);
	}

	@Override
	public InputStream openInputStream() throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		try {
			// Downloads the file's content as a stream that the caller must close.
			return service.files().get(getLastSegment()).executeMediaAsInputStream();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from the request is rewrapped so callers only need to
			// handle IOException.
			throw new IOException(e);
		}
	}

	@Override
	public java.util.List<DocumentFile> listParents() throws IOException {
		java.util.List<DocumentFile> list = new ArrayList<>();

		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		File driveFile;
		try {
			driveFile = service.files().get(getLastSegment())
					.setFields("parents").execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}

		java.util.List<String> parents = driveFile.getParents();
		if (parents != null)
			for (String id : parents) {
				// Each parent ID becomes a gdrive URI under this account's encoded authority, and
				// FileTransfer.fromUri picks the DocumentFile for it. A file whose reply has no
				// parents yields an empty list.
				list.add(FileTransfer.fromUri(context, Uri.parse("gdrive://" + uri.getEncodedAuthority() + "/" + id)));
			}
		return list;
	}

	@Override
	public void delete() throws IOException {
		Drive service = null;
		try {
			service = DriveServiceCache.getDriveService(context, getAuthority());
			// Deletes by Drive ID; the request returns no body, so success is the absence of an
			// exception.
			service.files().delete(getLastSegment()).execute();
		} catch (UserRecoverableAuthIOException e) {
			// We ask the user for permission.
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
	}

	@Override
	public void copyFrom(java.io.File file) throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		try {
			// Empty metadata plus media content changes only the file's bytes, not its name or
			// parents; FileContent is given no MIME type.
			File driveFile = new File();
			FileContent mediaContent = new FileContent(null, file);
			service.files().update(getLastSegment(), driveFile, mediaContent)
					.execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
	}

	@Override
	public boolean exists() throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		File driveFile;
		try {
			driveFile = service.files().get(getLastSegment())
					.setFields("id")
					.execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
		// Only the id field is fetched; a reply without an ID reports false, while request errors
		// propagate as exceptions.
		return driveFile.getId() != null;
	}

	@Override
	public ParcelFileDescriptor openFileDescriptor() throws IOException {
		// This class offers Drive content only as a stream through openInputStream, so a
		// descriptor request always fails.
		throw new IOException("File descriptor not supported.");
	}

	@Override
	public void writeFrom(InputStream stream) throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		try {
			File file = new File();
			// Same content-only update as copyFrom, fed from a stream with no length set; the
			// stream is consumed during execute.
			InputStreamContent content = new InputStreamContent(null, stream);
			service.files().update(getLastSegment(), file, content)
					.execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
	}

	@Override
	public String getName() throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		String id = getLastSegment();
		// A URI with no path segment is rejected before any request is made.
		if (id == null)
			throw new IOException("No file ID.");
		File result;
		try {
			result = service.files().get(id)
					.setFields("name")
					.execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
		return result.getName();
	}

	@Override
	public Uri rename(String name) throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		File file = new File();
		file.setName(name);
		File result;
		try {
			result = service.files().update(getLastSegment(), file)
					.execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
		if (result == null)
			throw new IOException("Rename failed.");
		// Drive addresses files by ID, which a rename leaves unchanged, so the same URI stays
		// valid and is returned.
		return uri;
	}

	@Override
	public java.util.List<DocumentFile> listFiles() throws IOException {
		java.util.List<DocumentFile> list = new ArrayList<>();
		String pageToken = null;
		Drive driveService = DriveServiceCache.getDriveService(context, getAuthority());
		do {
			FileList result;
			try {
				result = driveService.files().list()
						.setFields("files(id),nextPageToken")
						.setPageToken(pageToken)
						.setQ("mimeType = 'application/vnd.google-apps.folder' and '" + getLastSegment() + "' in parents")
						.execute();
			} catch (UserRecoverableAuthIOException e) {
				DriveServiceCache.showNotification(context, e.getIntent());
				throw e;
			}
			java.util.List<File> files = result.getFiles();
			if (files != null)
				for (File file : files) {
					list.add(FileTransfer.fromUri(context, Uri.parse("gdrive://" + uri.getEncodedAuthority() + "/" + file.getId())));
				}
			// Paging continues while Drive returns a nextPageToken; the first request sends a null
			// token and so starts at the first page.
			pageToken = result.getNextPageToken();
		} while (pageToken != null);
		return list;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public void setLastModified(long time) throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		File file = new File();
		// The millisecond value becomes the new modifiedTime, and no other field is set in the
		// update.
		file.setModifiedTime(new DateTime(time));
		File result;
		try {
			result = service.files().update(getLastSegment(), file).execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
		if (result == null)
			throw new IOException("Couldn't set last modified time.");
	}

	@Override
	public String getRootPath() {
		// The root form keeps the account's encoded authority and an empty path.
		return "gdrive://" + uri.getEncodedAuthority() + "/";
	}

	@Override
	public long length() throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		File file;
		try {
			file = service.files().get(getLastSegment())
					.setFields("size")
					.execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
		// Only the size field is requested, and its value is returned as the long result.
		return file.getSize();
	}

	@Override
	public String getMimeType() throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		File file;
		try {
			file = service.files().get(getLastSegment())
					.setFields("mimeType")
					.execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
		return file.getMimeType();
	}

	@Override
	public void createDirectory(String name) throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		File file = new File();
		file.setName(name);
		// The folder MIME type makes Drive create a folder, and the single parent is this file's
		// ID, so the new folder lands inside this one. Drive allows duplicate names, so a repeated
		// call adds a second folder.
		file.setMimeType("application/vnd.google-apps.folder");
		file.setParents(java.util.Collections.singletonList(getLastSegment()));
		try {
			service.files().create(file)
					.setFields("id")
					.execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
	}

	/**
	 * Returns Drive's creation time, fetched with only that field selected.
	 */
	public DateTime getCreatedTime() throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		File file;
		try {
			file = service.files().get(getLastSegment())
					.setFields("createdTime")
					.execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
		return file.getCreatedTime();
	}

	/**
	 * Returns the raw parent IDs, unlike listParents, which wraps them as DocumentFiles; the list
	 * may be null, which listParents guards against.
	 */
	public java.util.List<String> getParents() throws IOException {
		Drive service = DriveServiceCache.getDriveService(context, getAuthority());
		File file;
		try {
			file = service.files().get(getLastSegment())
					.setFields("parents")
					.execute();
		} catch (UserRecoverableAuthIOException e) {
			DriveServiceCache.showNotification(context, e.getIntent());
			throw e;
		}
		return file.getParents();
	}
}
