/*
 * Runs one export and/or one import by hand, driven by system properties, and prints each step:
 * the activity's title, its dialog or picker request, the result and whether it finished. It
 * reuses the test helpers, so reads and picker answers happen in the same way as in
 * BackupActivityTest. Export sends a file's content under that file's name; import asks for the
 * file's name and answers with the file itself.
 */
package com.norriren.cowboywithagatlinggundemo;

import static com.norriren.cowboywithagatlinggundemo.BackupActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: plays the game and the system document picker around BackupActivity.
 * mvn -q test -Dtest=GameExample -Dexport=FILE -Dimport=FILE [-Dspanish=1] [-Dpicker=none]
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
	@Test
	public void play() throws Exception {
		Activity runner = startRunner();
		System.out.println("osShouldHaveSAF: " + BackupActivity.osShouldHaveSAF());
		// Any value other than "none", including an absent property, registers the picker.
		boolean picker = !"none".equals(System.getProperty("picker"));
		if (picker) {
			registerPicker(runner);
		}
		double spanish = "1".equals(System.getProperty("spanish")) ? 1.0 : 0.0;
		ClipboardManager clipboard = runner.getSystemService(ClipboardManager.class);
		String export = System.getProperty("export");
		if (export != null) {
			File file = new File(export).getAbsoluteFile();
			BackupActivity.export_file(read(file), file.getName(), spanish);
			BackupActivity backup = show(runner, "export");
			if (picker) {
				// Writes to a sibling with ".exported" appended, so the source file is not
				// overwritten.
				File exported = new File(file.getPath() + ".exported");
				answer(backup, Activity.RESULT_OK, exported);
				System.out.println("export file " + exported.getName() + ": " + read(exported));
			} else {
				pressYes();
				System.out.println("export clipboard: " + clipboard.getText());
			}
			System.out.println("export finished: " + backup.isFinishing());
		}
		String load = System.getProperty("import");
		if (load != null) {
			File file = new File(load).getAbsoluteFile();
			BackupActivity.import_file(file.getName(), spanish);
			BackupActivity backup = show(runner, "import");
			if (picker) {
				answer(backup, Activity.RESULT_OK, file);
			} else {
				// A missing file leaves the clipboard empty, which makes the import come back
				// "canceled".
				if (file.exists()) {
					clipboard.setPrimaryClip(ClipData.newPlainText("save", read(file)));
				}
				pressYes();
			}
			System.out.println("get_imported_string: " + BackupActivity.get_imported_string());
			// The second call shows that the imported result is handed out only once.
			System.out.println("get_imported_string again: " + BackupActivity.get_imported_string());
			System.out.println("import finished: " + backup.isFinishing());
		}
	}

	/** Starts the activity that the runner was asked to start and prints what it shows. */
	static BackupActivity show(Activity runner, String job) {
		BackupActivity backup = started(runner).get();
		System.out.println(job + " title: " + backup.getTitle());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog means the clipboard path was taken; without one, the activity must have opened
		// the picker, so a request is pending.
		if (dialog != null) {
			System.out.println(job + " dialog: " + shadowOf(dialog).getMessage());
		} else {
			Intent request = shadowOf(backup).peekNextStartedActivityForResult().intent;
			String title = request.getStringExtra(Intent.EXTRA_TITLE);
			System.out.println(job + " picker: " + request.getAction() + (title != null ? " titled " + title : ""));
		}
		return backup;
	}
}
