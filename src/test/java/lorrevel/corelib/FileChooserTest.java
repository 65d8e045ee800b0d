/*
 * Exercises the file chooser dialog and the local file handler against real files in a per-test
 * temporary folder. The chooser tests build MainActivity, open ModalDialogs.showChooser and then
 * read or click rows of its ListView. Each such step idles the main looper so that folder listings
 * produced by AsyncTask reach the adapter before the asserts run. The handler test copies a small
 * folder tree through LocalFileHandler with a ProgressListener, checks the copied sizes and the
 * reported progress, and then deletes the source tree.
 */
package lorrevel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.file.LocalFileHandler;
import lorrevel.corelib.dialogs.ModalDialogs;
import lorrevel.corelib.vfile.ProgressListener;
import lorrevel.corelib.vfile.VFile;
import lorrevel.megaplay.MainActivity;
import lorrevel.megatv.R;
import storage.SystemStorage;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
	/**
	 * TemporaryFolder gives every test a fresh directory and deletes it afterwards, so listings
	 * only ever contain what the test itself created.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void runTasksInPlace() {
		// Background work of AsyncTask runs synchronously on the calling thread. Results sent back
		// to the main thread still wait in the paused main looper until a test idles it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Fills the file with size zero bytes; only the length matters to the copy assertions.
	 */
	private static void write(File file, int size) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[size]);
		}
	}

	/**
	 * Builds each row view afresh with a null convertView and reads its text. This assumes that
	 * every row view is itself a TextView.
	 */
	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return names;
	}

	private static void click(ListView list, String name) {
		// The name must be one of the current rows; the click goes to that position.
		int i = rows(list).indexOf(name);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// One second of looper time lets the listing of the entered folder, or the result
		// callback, be delivered.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	@Test
	public void chooserEntersAFolderAndHandsBackTheChosenFile() throws IOException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		File docs = tmp.newFolder("docs");
		write(new File(docs, "a.txt"), 10);
		final List<VFile> chosen = new ArrayList<>();
		ModalDialogs.ChooserConfig config = new ModalDialogs.ChooserConfig();
		config.title = "Choose";
		config.file = new VFile("local://" + tmp.getRoot().getAbsolutePath());
		config.callback = new ResultCallback<VFile>() {
			@Override
			public void onResult(VFile file) {
				chosen.add(file);
			}
		};
		ModalDialogs.showChooser(activity, SystemStorage.sysRoot(), config);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView list = activity.findViewById(R.id.lstDialogChooser);
		assertEquals(List.of("..", "docs"), rows(list));

		click(list, "docs");
		assertEquals(List.of("..", "a.txt"), rows(list));
		click(list, "a.txt");
		// The chosen VFile's path must equal the plain filesystem path of docs/a.txt. Choosing a
		// file also closes the dialog, as the next assert checks.
		assertEquals(new File(docs, "a.txt").getPath(), chosen.get(0).getPath());
		assertFalse(ModalDialogs.isAnyDialogShown(activity));
	}

	@Test
	public void chooserRootListsTheLocalStorage() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ModalDialogs.ChooserConfig config = new ModalDialogs.ChooserConfig();
		config.callback = new ResultCallback<VFile>() {
			@Override
			public void onResult(VFile file) {
			}
		};
		ModalDialogs.showChooser(activity, SystemStorage.sysRoot(), config);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView list = activity.findViewById(R.id.lstDialogChooser);
		// The top listing starts with the localized name of local storage. Entering it shows a
		// ".." row and the status text "/".
		assertEquals(activity.getString(R.string.system_root_local_name), rows(list).get(0));
		click(list, activity.getString(R.string.system_root_local_name));
		assertTrue(rows(list).contains(".."));
		assertEquals("/", ((TextView) activity.findViewById(R.id.txtPanelStatus1)).getText().toString());
	}

	@Test
	public void localHandlerCopiesAFolderWithProgressAndDeletesIt() throws IOException {
		File src = tmp.newFolder("src");
		new File(src, "sub").mkdir();
		write(new File(src, "one.bin"), 1000);
		write(new File(src, "sub/two.bin"), 2000);
		File dest = tmp.newFolder("dest");
		final List<String> files = new ArrayList<>();
		final long[] bytes = new long[1];
		ProgressListener listener = new ProgressListener() {
			@Override
			public void onProgress(long bytesRead, long totalBytes) {
				// Adds totalBytes only on the call where bytesRead has reached totalBytes, so each
				// finished file counts once: 1000 + 2000 = 3000.
				bytes[0] += bytesRead == totalBytes ? totalBytes : 0;
			}

			@Override
			public void onFile(String filename, long done, long total) {
				// Each call is recorded as "name done/total". The test expects three calls with a
				// total of 3.
				files.add(filename + " " + done + "/" + total);
			}
		};
		LocalFileHandler handler = new LocalFileHandler(Robolectric.buildActivity(MainActivity.class).setup().get());
		VFile folder = new VFile(handler, null, src.getPath());
		// The folder is copied into dest under its own name, so the files land at dest/src/one.bin
		// and dest/src/sub/two.bin.
		handler.copyFile(folder, new VFile(handler, null, dest.getPath()), listener, false);

		assertEquals(2000, new File(dest, "src/sub/two.bin").length());
		assertEquals(1000, new File(dest, "src/one.bin").length());
		assertEquals(3000, bytes[0]);
		// Listing order is not fixed, so either file may be the one reported as 1/3.
		assertTrue(files.contains("sub/two.bin 1/3") || files.contains("one.bin 1/3"));
		assertEquals(3, files.size());

		// delete must remove the folder together with its contents, because src still holds
		// one.bin and the sub folder.
		assertTrue(handler.delete(folder));
		assertFalse(src.exists());
	}
}
