/*
 * Shows the folder trees this app holds persisted URI grants for, and lets the user add or drop
 * them. onCreateView builds the list from the content resolver's persisted permissions and wires
 * the add button, which starts the system tree picker with request code 42. onActivityResult takes
 * read and write persistence on the returned URI and calls refresh, which rebuilds the list in
 * place. Each row's delete button releases that grant and removes only its own row.
 */
package app.drives;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collection;

import app.R;

/**
 * Targets Lollipop because ACTION_OPEN_DOCUMENT_TREE and persisted tree grants arrive with API 21.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentTreeFragment extends Fragment {
    public static Fragment newInstance() {
        Fragment fragment = new DocumentTreeFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Clears the container first so repeated calls rebuild the list rather than append duplicates;
     * there is one row per persisted grant, and none when the app holds none.
     */
    private void populate(final ViewGroup parentView) {
        parentView.removeAllViews();
        Collection<UriPermission> persistedUriPermissions
                = getActivity().getContentResolver().getPersistedUriPermissions();
        for (final UriPermission persistedUriPermission : persistedUriPermissions) {
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_document_tree, null);
            TextView pathView = (TextView) view.findViewById(R.id.path);
            final Uri uri = persistedUriPermission.getUri();
            // Joins authority and path directly, so authority "a.b" with path "/tree/x" reads
            // "a.b/tree/x".
            pathView.setText(uri.getAuthority() + uri.getPath());
            ImageButton deleteButton = (ImageButton) view.findViewById(R.id.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // Releases both flags that onActivityResult took, then drops just this row
                    // instead of rebuilding the whole list.
                    getActivity().getContentResolver().releasePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    parentView.removeView(view);
                }
            });
            parentView.addView(view);
        }
    }

    public void refresh() {
        // Relies on getView(), so it is only usable after onCreateView has returned.
        populate((ViewGroup) getView().findViewById(R.id.storedTrees));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 42 must match the request code the add button passes to startActivityForResult;
        // cancelled picks are ignored.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri returnUri = data.getData();
            getActivity().getContentResolver().takePersistableUriPermission(returnUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            refresh();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_document_tree, container, false);
        // Populates from the freshly inflated view because getView() is still null until this
        // method returns.
        populate((ViewGroup) view.findViewById(R.id.storedTrees));
        Button addButton = (Button) view.findViewById(R.id.addTreeButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                try {
                    startActivityForResult(intent, 42);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }
}
