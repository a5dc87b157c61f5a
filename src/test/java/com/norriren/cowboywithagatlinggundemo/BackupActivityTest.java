package com.norriren.cowboywithagatlinggundemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {
	/** Background reads wait here until runReads(), so no test sleeps. */
	static final List<Runnable> reads = new ArrayList<>();
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Activity runner;

	@Before
	public void startRunner() {
		reads.clear();
		ShadowPausedAsyncTask.overrideExecutor(reads::add);
		runner = Robolectric.buildActivity(RunnerActivity.class).setup().get();
	}

	/** Plays the system document picker: an app that handles both document actions. */
	static void registerPicker(Activity activity) throws Exception {
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		ComponentName picker = new ComponentName("com.android.documentsui", "Picker");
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
		return Robolectric.buildActivity(BackupActivity.class, shadowOf(runner).getNextStartedActivity()).setup();
	}

	static void answer(Activity activity, IntentForResult request, int resultCode, File file) {
		shadowOf(activity).receiveResult(request.intent, resultCode, new Intent().setData(Uri.fromFile(file)));
		runReads();
	}

	static void runReads() {
		while (!reads.isEmpty()) {
			reads.remove(0).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void exportWritesContentToPickedFile() throws Exception {
		registerPicker(runner);
		BackupActivity.export_file("line one\nline two", "save.txt", 0.0);
		BackupActivity backup = started(runner).get();
		IntentForResult request = shadowOf(backup).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
		assertEquals("save.txt", request.intent.getStringExtra(Intent.EXTRA_TITLE));
		File file = tmp.newFile("save.txt");
		answer(backup, request, Activity.RESULT_OK, file);
		assertEquals("line one\nline two", new String(Files.readAllBytes(file.toPath())));
		assertTrue(backup.isFinishing());
	}
}
