/*
 * Robolectric tests that drive BackupActivity as the game would: a static export_file or
 * import_file call makes the runner activity start BackupActivity, and the test then starts that
 * activity itself. A test either registers a fake document picker, so the activity asks it for a
 * file, or leaves it out, so the activity falls back to a clipboard dialog. Background reads are
 * queued in a shared list rather than run, so each test chooses when a read finishes, including
 * across activity recreation. The static helpers are also used by GameExample.
 */
package com.norriren.cowboywithagatlinggundemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
	/** Background reads wait here until runReads(), so no test sleeps. */
	static final List<Runnable> reads = new ArrayList<>();
	/**
	 * Gives each test its own directory, which JUnit deletes afterwards, so files named "save.txt"
	 * never clash between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Activity runner;

	@Before
	public void setUp() {
		// startRunner also empties the shared read queue, so reads left over from an earlier test
		// cannot run in this one.
		runner = startRunner();
	}

	/** Starts the game's runner, as GameMaker does before the game calls the extension. */
	static Activity startRunner() {
		reads.clear();
		// Every AsyncTask execution is added to reads instead of running; nothing queued there
		// runs until runReads.
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		return Robolectric.buildActivity(RunnerActivity.class).setup().get();
	}

	/** Plays the system document picker: an app that handles both document actions. */
	static void registerPicker(Activity activity) throws Exception {
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		ComponentName picker = new ComponentName("com.android.documentsui", "Picker");
		// Matching both actions with category openable and any MIME type lets intent resolution
		// find a handler; without this registration the activity shows its clipboard dialog
		// instead.
		pm.addActivityIfNotPresent(picker);
		for (String action : new String[] {Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_OPEN_DOCUMENT}) {
			IntentFilter filter = new IntentFilter(action);
			filter.addCategory(Intent.CATEGORY_OPENABLE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			filter.addDataType("*/*");
			pm.addIntentFilterForActivity(picker, filter);
		}
	}

	/** Starts the BackupActivity that the runner was asked to start. */
	static ActivityController<BackupActivity> started(Activity runner) {
		// Removes the runner's next started intent from the queue, so each call consumes the one
		// start request made by the last export_file or import_file.
		return Robolectric.buildActivity(BackupActivity.class, shadowOf(runner).getNextStartedActivity()).setup();
	}

	/** Answers the picker that the activity opened, and lets a read that it starts finish. */
	static void answer(Activity activity, int resultCode, File file) {
		// Takes the activity's oldest pending request for a result off the queue, which is
		// normally its single picker request.
		answer(activity, shadowOf(activity).getNextStartedActivityForResult(), resultCode, file);
	}

	static void answer(Activity activity, IntentForResult request, int resultCode, File file) {
		deliver(activity, request, resultCode, file);
		runReads();
	}

	/** Delivers the picker's result but leaves a read that it starts running. */
	static void deliver(Activity activity, IntentForResult request, int resultCode, File file) {
		// The returned data is a file: URI, so a path that is missing or is a directory makes the
		// activity's read or write fail.
		shadowOf(activity).receiveResult(request.intent, resultCode, new Intent().setData(Uri.fromFile(file)));
	}

	static void pressYes() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's handler may post work to the main thread; idling runs it before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	File file(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		// getBytes and read both use the default charset, so text round-trips unchanged.
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	static void runReads() {
		// Runs in queue order and re-checks emptiness after each run, so a read that queues
		// another one also gets run.
		while (!reads.isEmpty()) {
			reads.remove(0).run();
		}
		// Lets results that the reads post to the main thread be handled, for example the activity
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void exportWritesContentToPickedFile() throws Exception {
		registerPicker(runner);
		BackupActivity.export_file("line one\nline two", "save.txt", 0.0);
		BackupActivity backup = started(runner).get();
		Intent request = shadowOf(backup).peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
		assertEquals("save.txt", request.getStringExtra(Intent.EXTRA_TITLE));
		File file = tmp.newFile("save.txt");
		answer(backup, Activity.RESULT_OK, file);
		assertEquals("line one\nline two", read(file));
		assertTrue(backup.isFinishing());
	}

	@Test
	public void exportWithoutPickerCopiesToClipboard() {
		BackupActivity.export_file("saved", "save.txt", 0.0);
		BackupActivity backup = started(runner).get();
		assertEquals("Export Save", backup.getTitle());
		assertEquals("Export save file to clipboard as text?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		pressYes();
		assertEquals("saved", runner.getSystemService(ClipboardManager.class).getText().toString());
		assertTrue(backup.isFinishing());
	}

	@Test
	public void importReadsPickedFileOnce() throws Exception {
		registerPicker(runner);
		BackupActivity.import_file("save.txt", 0.0);
		BackupActivity backup = started(runner).get();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(backup).peekNextStartedActivityForResult().intent.getAction());
		// The file uses "\r\n"; the expected result has "\n" line ends plus a trailing "\n", and a
		// second call returns "canceled" because the result is handed out only once.
		answer(backup, Activity.RESULT_OK, file("save.txt", "line one\r\nline two"));
		assertTrue(backup.isFinishing());
		assertEquals("line one\nline two\n", BackupActivity.get_imported_string());
		assertEquals("canceled", BackupActivity.get_imported_string());
	}

	@Test
	public void importWithoutPickerReadsClipboard() {
		runner.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("save", "saved"));
		BackupActivity.import_file("save.txt", 0.0);
		BackupActivity backup = started(runner).get();
		assertEquals("Import Save", backup.getTitle());
		pressYes();
		assertTrue(backup.isFinishing());
		assertEquals("saved", BackupActivity.get_imported_string());
	}

	@Test
	public void osShouldHaveSAF() {
		assertEquals(1.0, BackupActivity.osShouldHaveSAF(), 0.0);
	}

	@Test
	public void recreationDuringReadShowsLoadingTextAndFinishes() throws Exception {
		registerPicker(runner);
		BackupActivity.import_file("save.txt", 0.0);
		ActivityController<BackupActivity> controller = started(runner);
		// deliver, not answer, so the read stays queued while the activity is recreated.
		deliver(controller.get(), shadowOf(controller.get()).getNextStartedActivityForResult(), Activity.RESULT_OK,
				file("save.txt", "saved"));
		controller.recreate();
		View content = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		// The first child of the content view's root is what the recreated instance shows while
		// the read is pending.
		assertEquals(View.VISIBLE, ((ViewGroup) content).getChildAt(0).getVisibility());
		runReads();
		// The read was started by the old instance, yet the new instance is the one that finishes.
		assertTrue(controller.get().isFinishing());
		assertEquals("saved\n", BackupActivity.get_imported_string());
	}

	@Test
	public void importResultDeliveredAfterRecreationIsRead() throws Exception {
		registerPicker(runner);
		BackupActivity.import_file("save.txt", 0.0);
		ActivityController<BackupActivity> controller = started(runner);
		IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
		BackupActivity backup = controller.recreate().get();
		// Drains every request the recreated instance made and checks that none opens a second
		// picker; the original request is then answered on the new instance.
		for (IntentForResult next; (next = shadowOf(backup).getNextStartedActivityForResult()) != null; ) {
			assertNotEquals(Intent.ACTION_OPEN_DOCUMENT, next.intent.getAction());
		}
		answer(backup, request, Activity.RESULT_OK, file("save.txt", "saved"));
		assertEquals("saved\n", BackupActivity.get_imported_string());
	}

	@Test
	public void exportResultDeliveredAfterRecreationIsWritten() throws Exception {
		registerPicker(runner);
		BackupActivity.export_file("exported", "out.txt", 0.0);
		ActivityController<BackupActivity> controller = started(runner);
		IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
		BackupActivity backup = controller.recreate().get();
		File out = tmp.newFile("out.txt");
		answer(backup, request, Activity.RESULT_OK, out);
		assertEquals("exported", read(out));
		assertTrue(backup.isFinishing());
	}

	@Test
	public void failuresGiveErrorOrCanceled() throws Exception {
		registerPicker(runner);
		BackupActivity.import_file("save.txt", 0.0);
		// A nonexistent file makes the read fail, giving "error".
		answer(started(runner).get(), Activity.RESULT_OK, new File(tmp.getRoot(), "missing.txt"));
		assertEquals("error", BackupActivity.get_imported_string());

		BackupActivity.import_file("save.txt", 0.0);
		// A canceled result gives "canceled" whatever data comes with it.
		answer(started(runner).get(), Activity.RESULT_CANCELED, tmp.getRoot());
		assertEquals("canceled", BackupActivity.get_imported_string());

		BackupActivity.export_file("saved", "save.txt", 0.0);
		// Writing to a directory fails; the export error is stored in the "settings" preferences
		// under "backupContent", not returned by get_imported_string.
		answer(started(runner).get(), Activity.RESULT_OK, tmp.getRoot());
		assertEquals("error", runner.getSharedPreferences("settings", 0).getString("backupContent", null));
	}

	@Test
	public void emptyClipboardGivesCanceled() {
		BackupActivity.import_file("save.txt", 0.0);
		// No clip was set, so confirming the dialog finds nothing to import.
		started(runner);
		pressYes();
		assertEquals("canceled", BackupActivity.get_imported_string());
	}

	@Test
	public void importStopsAfterTheLinePassing200000Characters() throws Exception {
		registerPicker(runner);
		// Each line is 100 characters: 2000 lines make exactly 200000, and the 2001st takes the
		// total to 200100, past the limit, so reading stops after it and the remaining 999 lines
		// are dropped.
		String line = "x".repeat(99) + "\n";
		BackupActivity.import_file("save.txt", 0.0);
		answer(started(runner).get(), Activity.RESULT_OK, file("save.txt", line.repeat(3000)));
		assertEquals(line.repeat(2001), BackupActivity.get_imported_string());
	}

	@Test
	public void spanishTexts() {
		// The last argument 1.0 selects the Spanish texts, where 0.0 selects the English ones.
		BackupActivity.export_file("saved", "save.txt", 1.0);
		BackupActivity backup = started(runner).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exportar archivo", backup.getTitle());
		assertEquals("\u00bfExportar archivo de progreso a texto en el portapapeles?", shadowOf(dialog).getMessage());
		assertEquals("S\u00ed", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}
}
