/*
 * start picks the first folder, and show lists it. show fills the header with the current storage
 * and the status lines with the path and the count. It then installs a new adapter and new click
 * listeners, which capture that listing's entries and its up entry. A click calls show again or
 * hands a file to the callback, so current and storage are the only state kept between listings.
 * root is the chooser's top and lists the storages themselves.
 */
package lorrevel.corelib.dialogs.fileselector;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lorrevel.corelib.ResultCallback;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.corelib.vfile.VFile;
import lorrevel.megatv.R;
import storage.SystemStorage;

/**
 * Lists a folder of a storage in the chooser's list: ".." goes up (from a storage's top back to the
 * chooser's root), a folder opens, a file is handed to the callback; with selectDirectories a long
 * press hands a folder over.
 */
public class FileSelector {
	private static final String UP = "..";
	private final Activity activity;
	private final VFile root;
	private final ListView list;
	private final TextView txtStorage, status1, status2;
	private final ImageView imgStorage;
	private final ResultCallback<VFile> callback;
	private final ModalDialogs.ChooserConfig config;
	private VFile current, storage;

	public FileSelector(Activity activity, VFile folder, ListView list, TextView txtStorage, ImageView imgStorage, TextView status1, TextView status2, ResultCallback<VFile> callback, ModalDialogs.ChooserConfig config) {
		this.activity = activity;
		this.root = folder;
		this.list = list;
		this.txtStorage = txtStorage;
		this.imgStorage = imgStorage;
		this.status1 = status1;
		this.status2 = status2;
		this.callback = callback;
		this.config = config;
	}

	/** Opens the config's file when it is available, else the root. */
	public void start() {
		// A given starting file is taken to lie on local storage, so the header shows the local
		// root's name and icon.
		storage = config.file != null ? SystemStorage.localRoot() : root;
		show(config.file != null ? config.file : root);
	}

	private VFile getUp(VFile dir) {
		// The root has no way up, so its listing has no ".." entry.
		if (dir == root)
			return null;
		// When SystemStorage.hasVolume reports the folder, or it has no parent, going up leads
		// back to the root.
		VFile parent = SystemStorage.hasVolume(dir) ? null : dir.getParent();
		return parent != null ? parent : root;
	}

	private void show(VFile folder) {
		current = folder;
		final VFile up = getUp(folder);
		final List<VFile> entries = new ArrayList<>();
		if (up != null)
			entries.add(up);
		String info;
		try {
			List<VFile> files = folder.getFileSystem().listEntries(folder);
			Collections.sort(files, new Comparator<VFile>() {
				@Override
				public int compare(VFile a, VFile b) {
					// Folders sort before files, and within each group names compare ignoring
					// case.
					if (a.isDirectory() != b.isDirectory())
						return a.isDirectory() ? -1 : 1;
					return a.getName().compareToIgnoreCase(b.getName());
				}
			});
			entries.addAll(files);
			// "{count}" in that string gets the number of listed entries, with ".." not counted.
			info = activity.getString(R.string.file_selector_items).replace("{count}", String.valueOf(files.size()));
		} catch (IOException e) {
			// A listing error shows its message in place of the count and leaves only the ".."
			// entry, if there is one.
			info = e.getMessage();
		}
		txtStorage.setText(storage.getName());
		imgStorage.setImageResource(storage.getIcon());
		status1.setText(folder == root ? root.getName() : folder.getPath());
		status2.setText(info);

		list.setAdapter(new ArrayAdapter<VFile>(activity, android.R.layout.simple_list_item_1, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				VFile file = getItem(position);
				// The up entry is recognised by reference, so it always reads ".." whatever its
				// real name.
				view.setText(file == up ? UP : file.getName());
				view.setCompoundDrawablesWithIntrinsicBounds(file.getIcon(), 0, 0, 0);
				return view;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VFile file = entries.get(position);
				// Picking an entry at the root makes it the storage shown in the header.
				if (current == root && file != up)
					storage = file;
				// The root lists storages, which are all folders.
				if (file == up || file.isDirectory() || current == root)
					show(file);
				else
					callback.onResult(file);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				VFile file = entries.get(position);
				// The long press is left unconsumed for files, for the ".." entry, and for
				// everything when selectDirectories is off.
				if (!config.selectDirectories || file == up || !file.isDirectory())
					return false;
				callback.onResult(file);
				return true;
			}
		});
	}
}
