/*
 * Lets the game export a save as a text file, or import one, through a short-lived activity that
 * either of two static entry points starts from the running game activity. onCreate opens a system
 * document picker to create or open a file. If no app handles that picker it tries a compatibility
 * action, and failing that it offers a clipboard dialog. onActivityResult then writes fileContent
 * to the chosen file, or starts LoadImport to read it in the background. Results pass back through
 * the "backupContent" key in the "settings" preferences and the static totalImported, which
 * get_imported_string reads and then clears once the activity has finished.
 */
package com.norriren.cowboywithagatlinggundemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BackupActivity extends Activity {
	/**
	 * Static so the result outlives the activity; only 1 and -1 make get_imported_string return
	 * the stored value.
	 */
	private static int totalImported = 0;
	/**
	 * True while LoadImport runs; saved with the instance state so a recreated screen keeps
	 * showing the loading text.
	 */
	private static boolean runningImport = false;
	/** The instance on screen; a read started before a recreation finishes this one. */
	private static BackupActivity current;
	/**
	 * Text to export, taken from the "content" extra; stays null for an import.
	 */
	private String fileContent;
	private TextView txtLoading;
	private SharedPreferences savSettings;
	private SharedPreferences.Editor savEditor;
	/**
	 * Tried only when the standard document action finds no app to handle it.
	 */
	private static String ACTION_CREATE_DOCUMENT = "com.example.action.CREATE_DOCUMENT";
	private static String ACTION_OPEN_DOCUMENT = "com.example.action.OPEN_DOCUMENT";
	/**
	 * Static because onCreate reads it after the entry points set it; exactly 1.0 selects Spanish
	 * strings, and any other value selects English.
	 */
	private static double is_spanish = 0.0;
	public static double osShouldHaveSAF() {
		// return 1.0 if this version of GameMaker when compiling to Android will build a project that
		// should have native SAF API support, don't worry if it will actually have it
		return 1.0;
	}

	/**
	 * Example: after a finished read, totalImported is 1, so the stored text is returned. The key
	 * is then removed and the counter reset, so a second call returns "canceled".
	 */
	public static String get_imported_string() {
		String result = "canceled";	// import dialog was canceled, so the user, presumably, changed their mind
		SharedPreferences savSettings = RunnerActivity.CurrentActivity.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// totalImported is 1 after a finished read, -1 after a failed read or export and 0 when
		// nothing was picked; a failure stored "error", which is returned as the content.
		if (totalImported != 0)
		{
			result = savSettings.getString("backupContent", "empty");
		}
		// Cleared on every call so a stale result can't show up in the next import.
		savSettings.edit().remove("backupContent").commit();
		totalImported = 0;
		return result;
	}

	/**
	 * is_spanish must be set before startActivity, since the new activity's onCreate reads it.
	 */
	public static void export_file(String content, String name, double my_is_spanish)
	{
		// Ask the user where to place the save backup file
		Intent intent = new Intent(RunnerActivity.CurrentActivity, BackupActivity.class);
		intent.putExtra("content", content);
		intent.putExtra("name", name);
		intent.putExtra("import", false);
		intent.putExtra("backup", true);
		is_spanish = my_is_spanish;
		RunnerActivity.CurrentActivity.startActivity(intent);
	}

	public static void import_file(String name, double my_is_spanish)
	{
		// Ask the user to select a file to read readable text from
		Intent intent = new Intent(RunnerActivity.CurrentActivity, BackupActivity.class);
		intent.putExtra("backup", false);
		intent.putExtra("import", true);
		intent.putExtra("name", name);
		is_spanish = my_is_spanish;
		RunnerActivity.CurrentActivity.startActivity(intent);
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		current = this;
		// Each launch starts with no result, so backing out of the picker leaves
		// get_imported_string returning "canceled".
		totalImported = 0;
		Bundle bundle = null;
		if (getIntent() != null) {
			bundle = getIntent().getExtras();
		}
		txtLoading = new TextView(this);
		txtLoading.setVisibility(View.GONE);
		String str_loading, str_loading_file, str_export, str_export_clipboard, str_import, str_import_clipboard;
		if (is_spanish == 1.0)
		{
			str_loading = "Cargando";
			str_loading_file = "Cargando el archivo\u2026";
			str_export = "Exportar archivo";
			str_export_clipboard = "\u00bfExportar archivo de progreso a texto en el portapapeles?";
			str_import = "Importar archivo";
			str_import_clipboard = "\u00bfComprobar si el portapapeles contiene texto de archivo de progreso?";
		}
		else
		{
			str_loading = "Loading";
			str_loading_file = "Loading the file\u2026";
			str_export = "Export Save";
			str_export_clipboard = "Export save file to clipboard as text?";
			str_import = "Import Save";
			str_import_clipboard = "Check if clipboard contains save file text?";
		}
		setTitle(str_loading);
		txtLoading.setText(str_loading_file);
		// The one-argument setTextAppearance exists only from M on; older systems need the Context
		// form.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			txtLoading.setTextAppearance(this, android.R.style.TextAppearance_Large);
		}
		else
		{
			txtLoading.setTextAppearance(android.R.style.TextAppearance_Large);
		}
		RelativeLayout myLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		txtParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		txtParams.addRule(RelativeLayout.CENTER_VERTICAL);
		myLayout.addView(txtLoading, txtParams);
		setContentView(myLayout);
		savSettings = getSharedPreferences("settings", Context.MODE_PRIVATE);
		savEditor = savSettings.edit();
		if (bundle != null) {
			fileContent = bundle.getString("content");
		}
		// Launches a picker only on first creation; after a recreation, the result still comes
		// back to the new instance through onActivityResult.
		if (savedInstanceState == null && bundle != null) {
			String str_yes;
			if (is_spanish == 1.0)
			{
				str_yes = "S\u00ed";
			}
			else
			{
				str_yes = "Yes";
			}
			if (bundle.getBoolean("backup")) {
				Intent intent = null;
				// The standard create action exists from KITKAT; below it, intent stays null and
				// the compatibility action is tried.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
					intent.putExtra(Intent.EXTRA_TITLE, bundle.getString("name"));
				}
				// resolveActivity guards startActivityForResult against a missing handler, which
				// would otherwise throw.
				if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
					// Request code 0 marks an export and 1 an import; onActivityResult branches on
					// these codes.
					startActivityForResult(intent, 0);
				} else {
					Intent compatibilityIntent = new Intent(ACTION_CREATE_DOCUMENT);
					compatibilityIntent.addCategory(Intent.CATEGORY_OPENABLE);
					compatibilityIntent.setType("*/*");
					compatibilityIntent.putExtra(Intent.EXTRA_TITLE, bundle.getString("name"));
					if (compatibilityIntent.resolveActivity(getPackageManager()) != null) {
						startActivityForResult(compatibilityIntent, 0);
					} else {
						setTitle(str_export);
						txtLoading.setText("");
						AlertDialog.Builder dlg = new AlertDialog.Builder(this)
						.setMessage(str_export_clipboard)
						.setPositiveButton(str_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								@SuppressWarnings("deprecation")
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								// Export success through the clipboard stores nothing, so
								// totalImported stays 0.
								clipboard.setText(fileContent);
								finish();
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
						// The builder accepts a dismiss listener only from JELLY_BEAN_MR1, so
						// every way out of the dialog finishes the activity.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							});
						}
						dlg.show();
					}
				}
			} else if (bundle.getBoolean("import")) {
				Intent intent = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("*/*");
				}
				if (intent != null && intent.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(intent, 1);
				} else {
					Intent compatibilityIntent = new Intent(ACTION_OPEN_DOCUMENT);
					compatibilityIntent.addCategory(Intent.CATEGORY_OPENABLE);
					compatibilityIntent.setType("*/*");
					if (compatibilityIntent.resolveActivity(getPackageManager()) != null) {
						startActivityForResult(compatibilityIntent, 1);
					} else {
						setTitle(str_import);
						txtLoading.setText("");
						AlertDialog.Builder dlg = new AlertDialog.Builder(this)
						.setMessage(str_import_clipboard)
						.setPositiveButton(str_yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								@SuppressWarnings("deprecation")
								ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
								// getText gives null when the clipboard holds no text; then
								// nothing is stored and the result is "canceled".
								CharSequence clipText = clipboard.getText();
								if (clipText != null) {
									String content = clipText.toString();
									// commit writes synchronously, so the value is stored before
									// finish returns control to the game.
									savEditor.putString("backupContent", content).commit();
									totalImported = 1;
								}
								finish();
							}
						})
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							});
						}
						dlg.show();
					}
				}
			}
		} else if (savedInstanceState != null) {
			// An import was still reading when the old instance was destroyed, so the loading text
			// is shown again.
			if (savedInstanceState.getBoolean("showImportText")) {
				txtLoading.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean("showImportText", runningImport);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A canceled picker fails RESULT_OK and falls to the last branch, which only finishes.
		if (requestCode == 0 && resultCode == RESULT_OK && intent != null) {
			Uri uri = Uri.parse(intent.getData().toString());
			ParcelFileDescriptor pfd = null;
			try {
				// Mode "w" opens the document chosen by the user for writing.
				pfd = getContentResolver().openFileDescriptor(uri, "w");
				FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor());
				// getBytes uses the platform default charset.
				fileOutputStream.write(fileContent.getBytes());
				fileOutputStream.close();
				pfd.close();
			} catch (FileNotFoundException e) {
				// Export failures reuse the import key and set totalImported, so
				// get_imported_string reports "error".
				savEditor.putString("backupContent", "error").commit();
				totalImported = -1;
			} catch (NullPointerException e) {
				savEditor.putString("backupContent", "error").commit();
				totalImported = -1;
			} catch (IOException e) {
				savEditor.putString("backupContent", "error").commit();
				totalImported = -1;
			} finally {
				closeQuietly(pfd);
			}
			// A successful export leaves totalImported at 0, so a later get_imported_string
			// returns "canceled", not the content.
			finish();
		} else if (requestCode == 1 && resultCode == RESULT_OK && intent != null) {
			if (txtLoading != null) {
				txtLoading.setVisibility(View.VISIBLE);
			}
			// Reading runs off the main thread, and the activity stays open showing the loading
			// text until onPostExecute finishes it.
			LoadImport inputImports = new LoadImport();
			inputImports.execute(Uri.parse(intent.getData().toString()));
		} else {
			finish();
		}
	}

	/** Closes a descriptor that a failure left open; closing it a second time does nothing. */
	private static void closeQuietly(ParcelFileDescriptor pfd) {
		if (pfd != null) {
			try {
				pfd.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Reads the picked document as text into the preferences, then finishes the activity on the
	 * main thread.
	 */
	private class LoadImport extends AsyncTask<Uri, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			runningImport = true;
		}

		@Override
		protected Void doInBackground(Uri... uris) {
			Uri uri = uris[0];
			ParcelFileDescriptor pfd = null;
			try {
				// The descriptor is opened next to the stream and only closed; the reading goes
				// through the stream.
				pfd = getContentResolver().openFileDescriptor(uri, "r");
				InputStream is = getContentResolver().openInputStream(uri);
				totalImported = 0;
				if (is != null) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					try {
						String content = "";
						String line;
						while ((line = reader.readLine()) != null) {
							// readLine drops line endings, and each line gets "\n" back; "a\r\nb"
							// is stored as "a\nb\n".
							content = content + line + "\n";
							// The length is checked after appending, so the text can run one line
							// past the limit. For example, 199990 characters plus a 50-character
							// line gives 200041.
							if (content.length() > 200000) {
								break; // stop reading after about 200000 characters
							}
						}
						// The text is committed on the background thread before totalImported is
						// set to 1.
						savEditor.putString("backupContent", content).commit();
						totalImported = 1;
						reader.close();
					} catch (IOException e) {
						// A read error after partial reading leaves nothing committed here;
						// onPostExecute then stores "error".
						totalImported = -1;
					}
					is.close();
					if (pfd != null) {
						pfd.close();
					}
				} else {
					totalImported = -1;
				}
			} catch (IOException e) {
				totalImported = -1;
			} finally {
				closeQuietly(pfd);
			}
			return null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
			runningImport = false;
			// All failure paths only set -1 in the background, so the "error" marker is written
			// here, on the main thread.
			if (totalImported == -1) {
				savEditor.putString("backupContent", "error").commit();
			}
			current.finish();
		}
	}
}
