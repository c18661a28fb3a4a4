package eu.brisario.photomap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists file paths for the backup import screens. Tapping a row checks or unchecks the file;
 * getSelectedFiles gives the checked paths in list order. With resource 0 the rows are the
 * platform's multiple-choice rows.
 */
public class FileListAdapter extends ArrayAdapter<String> {

    private final int resource;
    private final Set<String> selected = new HashSet<>();

    public FileListAdapter(Context context, int resource, List<String> files) {
        super(context, resource, files);
        this.resource = resource == 0 ? android.R.layout.simple_list_item_multiple_choice : resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        final String path = getItem(position);
        File file = new File(path);
        CheckedTextView text = view.findViewById(android.R.id.text1);
        text.setText(file.getName() + "\n" + file.getParent());
        text.setChecked(selected.contains(path));
        view.setOnClickListener(v -> {
            if (!selected.remove(path)) {
                selected.add(path);
            }
            text.setChecked(selected.contains(path));
        });
        return view;
    }

    public List<String> getSelectedFiles() {
        List<String> files = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            if (selected.contains(getItem(i))) {
                files.add(getItem(i));
            }
        }
        return files;
    }
}
