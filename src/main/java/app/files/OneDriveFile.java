/*
 * Implements DocumentFile over Microsoft Graph for an item addressed by the URI path below the
 * root of the client's drive(). Most remote methods take the shared GraphServiceClient from
 * OneDriveAuth and fail with IOException when it is null. They build an itemWithPath request,
 * often narrowed by a select option, and wrap ClientException in IOException. Parents, names and
 * MIME types come from the path itself, so listParents, getName and getMimeType make no request.
 * Writes go through upload2, which picks a single PUT or an upload session by size.
 */
package app.files;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import app.util.FileUriHelper;

import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.models.BaseItem;
import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCreateUploadSessionParameterSet;
import com.microsoft.graph.models.DriveItemUploadableProperties;
import com.microsoft.graph.models.Folder;
import com.microsoft.graph.models.GeoCoordinates;
import com.microsoft.graph.models.Photo;
import com.microsoft.graph.models.UploadSession;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemCollectionPage;
import com.microsoft.graph.requests.DriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.tasks.LargeFileUploadTask;

import onedrive.OneDriveAuth;

import app.io.StreamBytes;

import geo.GeoPoint;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OneDriveFile implements DocumentFile {

	/**
	 * The path locates the item under the drive root; the authority does not choose the drive and
	 * is only copied into derived URIs.
	 */
	private final Uri uri;

	public OneDriveFile(Uri uri) {
		this.uri = uri;
	}

	/**
	 * Maps a DriveItem to FileInfo: coordinates are kept only when both are set, and the photo's
	 * taken time is converted to a Date through epoch milliseconds. Name, location and photo are
	 * exactly what getFileInfo selects.
	 */
	public static FileInfo toFileInfo(DriveItem di) {
		GeoPoint location = null;
		GeoCoordinates coord = di.location;
		if (coord != null) {
			Double lat = coord.latitude;
			Double lon = coord.longitude;
			if (lat != null && lon != null)
				location = new GeoPoint(lat, lon);
		}
		Date date = null;
		Photo photo = di.photo;
		if (photo != null) {
			OffsetDateTime d = photo.takenDateTime;
			if (d != null)
				date = new Date(d.toInstant().toEpochMilli());
		}
		return new FileInfo(di.name, location, date);
	}

	@Override
	public long getLastModified() throws IOException {
		GraphServiceClient gc = OneDriveAuth.getClient();
		if (gc == null)
			throw new IOException("No OneDrive client.");
		BaseItem item;
		List<Option> list = new java.util.LinkedList<>();
		// Selecting only lastModifiedDateTime keeps the reply small; the offset time is returned
		// as epoch milliseconds.
		list.add(new QueryOption("select", "lastModifiedDateTime"));
		try {
			item = gc.drive().root().itemWithPath(uri.getPath()).buildRequest(list).get();
		} catch (ClientException e) {
			throw new IOException(e);
		}
		return item.lastModifiedDateTime.toInstant().toEpochMilli();
	}

	@Override
	public FileInfo getFileInfo() throws IOException {
		GraphServiceClient gc = OneDriveAuth.getClient();
		if (gc == null)
			throw new IOException("No OneDrive client.");
		DriveItem di;
		List<Option> list = new java.util.LinkedList<>();
		list.add(new QueryOption("select", "name,location,photo"));
		try {
			di = gc.drive().root().itemWithPath(uri.getPath()).buildRequest(list).get();
		} catch (ClientException e) {
			throw new IOException(e);
		}
		return toFileInfo(di);
	}

	@Override
	public InputStream openInputStream() throws IOException {
		GraphServiceClient gc = OneDriveAuth.getClient();
		if (gc == null) throw new IOException("No OneDrive client.");
		try {
			// Streams the item's bytes from its content endpoint; the caller closes the stream.
			return gc.drive().root().itemWithPath(uri.getPath()).content().buildRequest().get();
		} catch (ClientException e) {
			throw new IOException(e);
		}
	}

	@Override
	public java.util.List<DocumentFile> listParents() {
		java.util.List<DocumentFile> list = new ArrayList<>();
		String path = uri.getPath();
		// A trailing slash is dropped first, so "/a/b/" and "/a/b" give the same parent.
		if (!path.isEmpty() && path.charAt(path.length() - 1) == '/')
			path = path.substring(0, path.length() - 1);
		// Cutting at the last slash gives the parent path: "/Photos/trip.jpg" gives "/Photos", and
		// "/Photos" gives the empty root path. A path with no slash has no parent, and the list
		// stays empty.
		int i = path.lastIndexOf('/');
		if (i != -1) {
			path = path.substring(0, i);
			// The parent keeps the onedrv scheme and this URI's encoded authority.
			Uri parentUri = new Uri.Builder().scheme("onedrv")
					.encodedAuthority(uri.getEncodedAuthority())
					.path(path)
					.build();
			list.add(new OneDriveFile(parentUri));
		}
		return list;
	}

	@Override
	public void delete() throws IOException {
		GraphServiceClient gc = OneDriveAuth.getClient();
		if (gc != null) {
			try {
				gc.drive().root().itemWithPath(uri.getPath())
						.buildRequest().delete();
			} catch (ClientException e) {
				throw new IOException(e);
			}
		}
	}

	private void upload2(GraphServiceClient<?> graphClient, byte[] bytes) throws IOException {
		// Uploads to this path, writing the content of the item there. Payloads under 4,000,000
		// bytes go in one PUT; for example, 3,999,999 bytes uses the PUT branch, while 4,000,000
		// bytes opens an upload session.
		if (bytes.length < 4000000) {
			// Small files: single PUT request.
			try {
				graphClient.drive().root().itemWithPath(uri.getPath())
						.content()
						.buildRequest()
						.put(bytes);
			} catch (com.microsoft.graph.core.ClientException e) {
				throw new IOException(e);
			}
		} else {
			// Large files: upload session.
			DriveItemUploadableProperties props = new DriveItemUploadableProperties();
			// The session is created for this path with empty uploadable properties;
			// LargeFileUploadTask then sends the in-memory bytes through it in pieces.
			DriveItemCreateUploadSessionParameterSet payload =
					DriveItemCreateUploadSessionParameterSet.
							newBuilder().
							withItem(props).
							build();

			UploadSession session;

			try {
				session = graphClient.drive().root().itemWithPath(uri.getPath())
						.createUploadSession(payload).buildRequest().post();
			} catch (com.microsoft.graph.core.ClientException e) {
				throw new IOException(e);
			}

			// The byte array is wrapped in a stream for the task, and try-with-resources closes it
			// after the upload.
			try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes)) {
				LargeFileUploadTask<DriveItem> largeFileUploadTask = new LargeFileUploadTask<>(session, graphClient, bais, bytes.length, DriveItem.class);
				largeFileUploadTask.upload(0, null, null);
			}
		}
	}

	@Override
	public void copyFrom(File file) throws IOException {
		GraphServiceClient<?> gc = OneDriveAuth.getClient();
		if (gc == null)
			throw new IOException("No OneDrive client.");
		// The whole file is loaded into memory before upload2 chooses a path, so memory use grows
		// with file size.
		byte[] bytes = StreamBytes.fromFile(file);
		upload2(gc, bytes);
	}

	@Override
	public boolean exists() throws IOException {
		GraphServiceClient gc = OneDriveAuth.getClient();
		if (gc == null)
			throw new IOException("No OneDrive client.");
		DriveItem di;
		List<Option> list = new java.util.LinkedList<>();
		list.add(new QueryOption("select", "file"));
		try {
			di = gc.drive().root().itemWithPath(uri.getPath()).buildRequest(list).get();
		} catch (com.microsoft.graph.http.GraphServiceException e) {
			// Graph answers 404 for a path with no item: FileTransfer checks a new target so.
			if (e.getResponseCode() == 404)
				return false;
			throw new IOException(e);
		} catch (ClientException e) {
			throw new IOException(e);
		}
		// Only items with a file facet count, so a folder at this path reports false. Other
		// failures throw.
		return di.file != null;
	}

	@Override
	public ParcelFileDescriptor openFileDescriptor() throws IOException {
		throw new IOException("File descriptor not supported.");
	}

	@Override
	public void writeFrom(InputStream stream) throws IOException {
		GraphServiceClient gc = OneDriveAuth.getClient();
		if (gc == null)
			throw new IOException("No OneDrive client.");
		// The stream is drained to a byte array first, because upload2 needs the full length to
		// choose between PUT and a session.
		byte[] bytes = StreamBytes.fromStream(stream);
		upload2(gc, bytes);
	}

	@Override
	public String getName() {
		// The name comes from the URI alone, so it answers even when no item exists at the path.
		return uri.getLastPathSegment();
	}

	@Override
	public Uri rename(String name) throws IOException {
		GraphServiceClient gc = OneDriveAuth.getClient();
		if (gc == null) throw new IOException("No OneDrive client.");
		DriveItem newItem = new DriveItem();
		newItem.name = name;
		DriveItem result;
		try {
			// The patch carries only the name, so other properties are left as they are.
			result = gc.drive().root().itemWithPath(uri.getPath()).buildRequest().patch(newItem);
		} catch (ClientException e) {
			throw new IOException(e);
		}
		if (result == null)
			throw new IOException("Rename failed.");
		// The item keeps its folder, so the returned URI uses the same scheme and authority with
		// the last name replaced through FileUriHelper.replaceName. Callers should use this URI
		// from now on.
		return new Uri.Builder().scheme(uri.getScheme())
				.encodedAuthority(uri.getEncodedAuthority())
				.path(FileUriHelper.replaceName(uri.getPath(), name))
				.build();
	}

	@Override
	public java.util.List<DocumentFile> listFiles() throws IOException {
		GraphServiceClient gc = OneDriveAuth.getClient();
		if (gc == null)
			throw new IOException("No OneDrive client.");
		DriveItemCollectionPage page;
		List<Option> list = new java.util.LinkedList<>();
		// The server-side filter asks for folders only, and the loop re-checks the folder facet,
		// so listFiles returns subfolders only.
		list.add(new QueryOption("filter", "folder ne null"));
		list.add(new QueryOption("select", "name,folder"));
		try {
			page = gc.drive().root().itemWithPath(uri.getPath())
					.children()
					.buildRequest(list)
					.get();
		} catch (ClientException e) {
			throw new IOException(e);
		}
		List<DriveItem> currentPage;
		java.util.List<DocumentFile> files = new ArrayList<>();
		while (true) {
			currentPage = page.getCurrentPage();
			for (DriveItem di : currentPage) {
				if (di.folder != null) {
					String s = uri.toString();
					if (s.charAt(s.length() - 1) != '/') s += '/';
					files.add(new OneDriveFile(Uri.parse(s + Uri.encode(di.name))));
				}
			}
			// Pages are followed until getNextPage returns null; a failure on any page throws and
			// discards the entries gathered so far.
			DriveItemCollectionRequestBuilder nextPageBuilder = page.getNextPage();
			if (nextPageBuilder == null) break;
			try {
				page = nextPageBuilder.buildRequest().get();
			} catch (ClientException e) {
				throw new IOException(e);
			}
		}
		return files;
	}

	@Override
	public Uri getUri() {
		return uri;
	}

	@Override
	public void setLastModified(long time) throws IOException {
		GraphServiceClient gc = OneDriveAuth.getClient();
		if (gc == null)
			throw new IOException("No OneDrive client.");
		DriveItem newItem = new DriveItem();
		// The millisecond time is sent as an offset time at UTC, and it is the only field in the
		// patch.
		newItem.lastModifiedDateTime = Instant.ofEpochMilli(time)
				.atOffset(ZoneOffset.UTC);
		DriveItem result;
		try {
			result = gc.drive().root().itemWithPath(uri.getPath())
					.buildRequest().patch(newItem);
		} catch (ClientException e) {
			throw new IOException(e);
		}
		if (result == null)
			throw new IOException("Couldn't set last modified time.");
	}

	@Override
	public String getRootPath() {
		// The root form keeps the encoded authority with an empty path.
		return "onedrv://" + uri.getEncodedAuthority() + "/";
	}

	@Override
	public long length() throws IOException {
		GraphServiceClient gc = OneDriveAuth.getClient();
		if (gc == null)
			throw new IOException("No OneDrive client.");
		DriveItem item;
		List<Option> list = new java.util.LinkedList<>();
		list.add(new QueryOption("select", "size"));
		try {
			item = gc.drive().root().itemWithPath(uri.getPath()).buildRequest(list).get();
		} catch (ClientException e) {
			throw new IOException(e);
		}
		// Only size is selected, and its value is unboxed into the long result.
		return item.size;
	}

	@Override
	public String getMimeType() {
		// The MIME type is guessed from the extension of the URI string, with no request.
		return MimeTypes.fromExtension(FileUriHelper.getExtension(uri.toString()));
	}

	@Override
	public void createDirectory(String name) throws IOException {
		GraphServiceClient gc = OneDriveAuth.getClient();
		if (gc == null)
			throw new IOException("No OneDrive client.");
		DriveItem item = new DriveItem();
		item.name = name;
		// An empty Folder facet marks the new child as a folder; it is posted to this item's
		// children, so this item must itself be a folder.
		item.folder = new Folder();
		try {
			gc.drive().root().itemWithPath(uri.getPath()).children().buildRequest().post(item);
		} catch (ClientException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Returns the item's creation time from a request that selects only that field.
	 */
	public OffsetDateTime getCreatedDateTime() throws IOException {
		GraphServiceClient gc = OneDriveAuth.getClient();
		if (gc == null)
			throw new IOException("No OneDrive client.");
		BaseItem item;
		List<Option> list = new java.util.LinkedList<>();
		list.add(new QueryOption("select", "createdDateTime"));
		try {
			item = gc.drive().root().itemWithPath(uri.getPath()).buildRequest(list).get();
		} catch (ClientException e) {
			throw new IOException(e);
		}
		return item.createdDateTime;
	}
}
