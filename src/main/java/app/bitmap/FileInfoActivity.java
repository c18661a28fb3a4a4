/*
 * Shows details about the file whose URI arrives in the intent extra "uri": a File section with
 * URI and path, then size, last-modified time and one section per metadata directory. The URI and
 * path rows are added in onCreate. A background thread opens the file, reads its size and date and
 * parses it with the metadata-extractor library, then adds the resulting rows on the UI thread
 * through runOnUiThread. All rows go into one LinearLayout in the order they are added.
 */
package app.bitmap;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drew.metadata.Tag;

import app.files.DocumentFile;
import app.files.FileTransfer;

import res.Ids;
import res.Layouts;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileInfoActivity extends AppCompatActivity {

    protected Uri uri;
    private LinearLayout container;
    private LayoutInflater inflater;
    
    /**
     * Inflates a section header with a half-transparent grey background (alpha 128) and appends it
     * to the container. onCreate must set inflater and container before this is called.
     */
    private void addHeader(final String title) {
        final View viewHeader = this.inflater.inflate(Layouts.infoHeader, null);
        viewHeader.setBackgroundColor(Color.argb(128, 128, 128, 128));
        final TextView titleText = viewHeader.findViewById(Ids.headerTitle);
        titleText.setText(title);
        this.container.addView(viewHeader);
    }

    private void addRow(final String name, final String value) {
        final View viewRow = this.inflater.inflate(Layouts.infoRow, null);
        ((TextView)viewRow.findViewById(Ids.rowName)).setText(name);
        ((TextView)viewRow.findViewById(Ids.rowValue)).setText(value);
        this.container.addView(viewRow);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        this.uri = (Uri)getIntent().getExtras().getParcelable("uri");
        
        setContentView(Layouts.fileInfo);
        
        this.container = (LinearLayout) findViewById(Ids.infoContainer);
        inflater = getLayoutInflater();

        addHeader("File");

        final String uriScheme = this.uri.getScheme();
        
        // For the dbx, onedrv and gdrive schemes the URI row shows a dash instead of the raw URI.
        // Only gdrive also hides the path.
        if ("dbx".equals(uriScheme) || "onedrv".equals(uriScheme) || "gdrive".equals(uriScheme)) {
            addRow("URI", "-");
        } else {
            addRow("URI", this.uri.toString());
        }

        if ("gdrive".equals(uriScheme)) {
            addRow("Path", "-");
        } else {
            addRow("Path", this.uri.getPath());
        }

        new Thread("Metadata") {
            public void run() {
                
                final long size;
                final long lastModified;
                
                final Iterable<com.drew.metadata.Directory> directories;
                
                // An IOException while resolving or opening the file, or reading its size or date,
                // ends the thread before any row is posted. The screen then keeps only the File
                // section.
                try {
                    final DocumentFile file = FileTransfer.fromUri(FileInfoActivity.this, FileInfoActivity.this.uri);
                    size = file.length();
                    lastModified = file.getLastModified();

                    final InputStream inputStream =
                            new BufferedInputStream(file.openInputStream());

                    com.drew.metadata.Metadata metadata = null;
                    // Parsing failures are swallowed and leave metadata null. Size and date are
                    // still shown, just without metadata sections.
                    try {
                        metadata = com.drew.imaging.ImageMetadataReader.readMetadata(inputStream);
                    } catch (com.drew.imaging.ImageProcessingException e) {
                    } catch (IOException e) {
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException e2) {}
                    }
                    directories = metadata != null ? metadata.getDirectories() : null;
                    
                } catch (IOException e) {
                    return;
                }
                
                runOnUiThread(new Runnable() {
                    public void run() {
                        
                        final DecimalFormat formatter = new DecimalFormat("#0.00");
                        // Megabytes use 1000-based units with two decimals, so 2345678 bytes is
                        // shown as "2.35 MB (2345678 bytes)".
                        addRow("Size", formatter.format(size/1000.0/1000.0) + " MB (" + size + " bytes)");
                        
                        final SimpleDateFormat dateFormat = new SimpleDateFormat();
                        addRow("Last Modified", dateFormat.format(new Date(lastModified)));
                        
                        if (directories != null) {
                            for (final com.drew.metadata.Directory dir : directories) {
                                // The library's "File" directory is skipped, since the section at
                                // the top already describes the file.
                                if (dir.getName().equals("File"))
                                    continue;

                                addHeader(dir.getName());
                                for (Tag td : dir.getTags()) {
                                    addRow(td.getTagName(), td.getDescription());
                                }
                            }
                        }
                   }
                });
            }
        }.start();
    }
}
