/*
 * Checks how the editor deals with missing APK expansion files and how the downloader screen
 * reports the outcome. Each test first has the editor clear the package's obb folder through
 * editor(). It then writes obb files of chosen sizes with obb() and calls
 * downloadExpansionFilesIfNeed. With no files, the editor asks through a request-for-result, and a
 * Yes deletes leftover files and starts the downloader screen. With both files present, nothing is
 * asked or started.
 */
package com.sydetro.handyphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.sydetro.handyphoto.expansionfile.ExpansionFileDownloaderActivity;
import com.sydetro.handyphoto.expansionfile.ExpansionFileDownloaderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.RandomAccessFile;

/** The APK expansion (OBB) files: the question, the downloader screen and its always refused licence check. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {
	/**
	 * Robolectric's application: it gives the package name for the obb path and receives the
	 * service binder registration.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void mount() {
		// The obb paths lie under external storage, so each test starts with it mounted. The
		// download state is a static of ExpansionFileDownloaderActivity and would otherwise carry
		// over from an earlier test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ExpansionFileDownloaderActivity.setDownloadState(-1);
	}

	/** A file of the given size in Android/obb/<package>, where the Play store puts expansion files. */
	private File obb(String kind, long size) throws Exception {
		String pkg = app.getPackageName();
		// Follows the Play store pattern kind.version.package.obb, here with version 9, for
		// example main.9.<package>.obb.
		File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg + "/" + kind + ".9." + pkg + ".obb");
		file.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			// setLength gives the file exactly size bytes without writing content; the editor's
			// check is run against these sizes.
			f.setLength(size);
		}
		return file;
	}

	/** The editor clears Android/obb/<package> on its start, on a thread of its own: waits until it has. */
	private ViewCommon editor() throws Exception {
		// A one-byte main file makes sure the folder exists first, so that its removal shows the
		// editor's cleanup really ran rather than the loop ending at once.
		File folder = obb("main", 1).getParentFile();
		ViewCommon editor = StartApp.editor(new Intent());
		// Polls up to 250 times at 20 ms, about 5 seconds, for the editor's own thread to delete
		// the folder.
		for (int i = 0; i < 250 && folder.exists(); i++)
			Thread.sleep(20);
		assertFalse(folder.exists());
		return editor;
	}

	@Test
	public void firstTimeItAsksThenTheScreenShowsTheLicenceRefusal() throws Exception {
		ViewCommon editor = editor();
		// Written after the cleanup, this 100-byte patch file must be gone once the user answers
		// Yes.
		File stale = obb("patch", 100);
		// True means files were missing and the question was started.
		assertTrue(editor.downloadExpansionFilesIfNeed());
		ShadowActivity.IntentForResult ask = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(506, ask.requestCode);
		Activity dialog = StartApp.launch(ask.intent);
		dialog.findViewById(R.id.btnYes).performClick();
		// Hands the dialog's result back as Android would; this is what deletes the stale file and
		// starts the downloader screen.
		shadowOf(editor).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertFalse(stale.exists());

		// The system's part: the downloader service is created, whoever binds it gets its binder, it gets its start.
		Intent intent = new Intent(app, ExpansionFileDownloaderService.class);
		ServiceController<ExpansionFileDownloaderService> service = Robolectric.buildService(ExpansionFileDownloaderService.class, intent).create();
		// Any bindService for this component now connects to this same service instance, so the
		// screen gets its binder.
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.get().onBind(intent));
		Activity screen = StartApp.launch(StartApp.nextStarted());
		// The start comes after the screen is launched and bound; idle() then runs what both
		// posted to the main looper so the status text is set.
		service.startCommand(0, 1);
		StartApp.idle();
		assertEquals(screen.getString(R.string.state_failed_unlicensed), ((TextView) screen.findViewById(R.id.statusText)).getText().toString());
		// With the licence refused there is no download left to pause or send to the background,
		// so both buttons are hidden.
		assertEquals(View.GONE, screen.findViewById(R.id.btnExpPause).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btnExpRunInBackground).getVisibility());
		screen.findViewById(R.id.btnClose).performClick();
		assertTrue(screen.isFinishing());
		// Closing leaves the static state at 15, which later calls of downloadExpansionFilesIfNeed
		// read.
		assertEquals(15, ExpansionFileDownloaderActivity.getDownloadState());
	}

	@Test
	public void filesAlreadyPresentNeedNoDownload() throws Exception {
		ViewCommon editor = editor();
		// With both kinds present at these sizes, the editor needs no download: it returns false
		// and starts neither a question nor any activity.
		obb("main", 81929725);
		obb("patch", 5630);
		assertFalse(editor.downloadExpansionFilesIfNeed());
		assertNull(shadowOf(editor).getNextStartedActivityForResult());
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
