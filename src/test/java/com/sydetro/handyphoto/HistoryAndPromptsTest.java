/*
 * Exercises undo/redo, the history strip, the show-original button and the Yes/No questions the
 * editor asks through DialogYesNo, against ShadowHandyPhotoLib's static history and flags.
 * opened() starts the editor on a VIEW intent for a 120×90 image and waits until it is loaded.
 * home() backs out to the first screen. answer() takes the next request-for-result, runs the
 * dialog, clicks a button and hands the result back as Android would. Hints are off during each
 * test, so no bubble takes the first Back.
 */
package com.sydetro.handyphoto;

import static com.sydetro.handyphoto.OpenImageTest.edit;
import static com.sydetro.handyphoto.OpenImageTest.gl;
import static com.sydetro.handyphoto.OpenImageTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydetro.handyphoto.enums.PEAction;
import com.sydetro.handyphoto.expansionfile.ExpansionFileDownloaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndPromptsTest {

	@Before
	public void newProcess() {
		StartApp.newProcess();
		hints(false);
	}

	/** The user's hints setting and the engine's state are static: both are set back after each test. */
	@After
	public void hintsOn() {
		hints(true);
		ShadowHandyPhotoLib.reset();
	}

	static void hints(boolean on) {
		// The stored setting is "disable", hence the negation.
		Settings.setDisableHints(RuntimeEnvironment.getApplication(), !on);
		Settings.commit();
	}

	static ViewCommon opened(String name) throws Exception {
		ViewCommon editor = OpenImageTest.editor(new Intent(Intent.ACTION_VIEW, Uri.fromFile(OpenImageTest.image(name, 120, 90))));
		until(editor, () -> OpenImageTest.opened(editor));
		return editor;
	}

	/** Back from the editor to the first screen, with hints turned off (a first Back would only close them). */
	static void home(ViewCommon editor) {
		editor.onBackPressed();
		StartApp.idle();
		// menuView visible means the first screen is showing.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.menuView).getVisibility());
	}

	static void touch(View v, int action) {
		// A single event of the given action at (5, 5) with time 0, enough for a press or a
		// release.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
	}

	/** Presses a button of the DialogYesNo the editor started for request, and hands its answer back. */
	static void answer(ViewCommon editor, int request, int button) {
		ShadowActivity.IntentForResult ask = shadowOf(editor).getNextStartedActivityForResult();
		// The asserted request code ties the answer to the right question; a different pending
		// request fails here.
		assertEquals(request, ask.requestCode);
		// setup() runs create, start and resume, so the dialog's buttons exist before the click.
		Activity dialog = Robolectric.buildActivity(DialogYesNo.class, ask.intent).setup().get();
		dialog.findViewById(button).performClick();
		shadowOf(editor).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		// Runs what the editor posted while handling the result, such as the next dialog.
		StartApp.idle();
	}

	@Test
	public void undoRedoAndTheHistoryStripMoveThroughTheEntries() throws Exception {
		ViewCommon editor = opened("tree.jpg");
		edit(editor);
		edit(editor);
		// Entry 0 is the opened image, so two edits leave current at 2.
		assertEquals(2, ShadowHandyPhotoLib.current);

		View undo = editor.findViewById(R.id.BtnUndo), redo = editor.findViewById(R.id.BtnRedo);
		undo.performClick();
		until(editor, () -> ShadowHandyPhotoLib.current == 1);
		undo.performClick();
		until(editor, () -> ShadowHandyPhotoLib.current == 0);
		// At the first entry undo is disabled and redo enabled; at the last entry it is the
		// reverse.
		assertFalse(undo.isEnabled());
		assertTrue(redo.isEnabled());
		redo.performClick();
		until(editor, () -> ShadowHandyPhotoLib.current == 1);
		redo.performClick();
		until(editor, () -> ShadowHandyPhotoLib.current == 2);
		assertFalse(redo.isEnabled());
		assertTrue(undo.isEnabled());

		ShadowHandyPhotoLib.activeMenu = 3; // a tool's menu: the engine undoes there
		undo.performClick();
		until(editor, () -> ShadowHandyPhotoLib.current == 1);
		ShadowHandyPhotoLib.activeMenu = 1;

		editor.findViewById(R.id.BtnHistory).performClick();
		SlidingView strip = (SlidingView) ((ViewGroup) editor.findViewById(R.id.HistoryPanel)).getChildAt(0);
		// Three entries: the open and the two edits, labelled by the engine as OPEN and, for the
		// edits, TEXTURE.
		assertEquals(3, strip.getChildViewCount());
		ViewGroup first = (ViewGroup) strip.getChildView(0);
		assertEquals("1", ((TextView) first.getChildAt(1)).getText().toString());
		assertEquals("OPEN", ((TextView) first.getChildAt(2)).getText().toString());
		assertEquals("TEXTURE", ((TextView) ((ViewGroup) strip.getChildView(2)).getChildAt(2)).getText().toString());
		touch(first, MotionEvent.ACTION_DOWN);
		// A press and release on an entry jumps the history to it, here back to 0.
		touch(first, MotionEvent.ACTION_UP);
		until(editor, () -> ShadowHandyPhotoLib.current == 0);
	}

	@Test
	public void holdingShowOriginalShowsItUntilReleased() throws Exception {
		ViewCommon editor = opened("field.png");
		View original = editor.findViewById(R.id.BtnShowOriginal);
		touch(original, MotionEvent.ACTION_DOWN);
		gl(editor, () -> {});
		assertTrue(ShadowHandyPhotoLib.originalShown);
		// The button shows as pressed while held, and the caption names the original image.
		assertTrue(original.isPressed());
		assertEquals(editor.getString(R.string.ios_original_image_len14), ((TextView) editor.findViewById(R.id.filtersCaption)).getText().toString());
		touch(original, MotionEvent.ACTION_UP);
		gl(editor, () -> {});
		assertFalse(ShadowHandyPhotoLib.originalShown);
		assertFalse(original.isPressed());
	}

	@Test
	public void openingANewImageWithUnsavedChangesAsksFirst() throws Exception {
		ViewCommon editor = opened("tree.jpg");
		home(editor);
		editor.findViewById(R.id.btnGallery).performClick();
		StartApp.idle();
		// No skips saving and goes straight to the open picker, which is then cancelled.
		answer(editor, ViewCommon.KDialogNeedToSave, R.id.btnNo);
		ShadowActivity.IntentForResult open = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(ViewCommon.KDialogSelectOpen, open.requestCode);
		shadowOf(editor).receiveResult(open.intent, Activity.RESULT_CANCELED, null);

		home(editor);
		editor.findViewById(R.id.btnGallery).performClick();
		StartApp.idle();
		answer(editor, ViewCommon.KDialogNeedToSave, R.id.btnYes);
		ShadowActivity.IntentForResult save = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(ViewCommon.KDialogSaveOrSend, save.requestCode);
		// An OK from the save dialog makes the engine save: needToSave clears and tree.png appears
		// in the save folder. Only after that is the open picker asked for.
		shadowOf(editor).receiveResult(save.intent, Activity.RESULT_OK, new Intent().putExtra("action", 0).putExtra("format", 402).putExtra("size", 0));
		until(editor, () -> !ShadowHandyPhotoLib.needToSave);
		assertTrue(new File(SystemOperations.getSaveFolderPath(), "tree.png").isFile());
		StartApp.idle();
		assertEquals(ViewCommon.KDialogSelectOpen, shadowOf(editor).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void backWithUnsavedChangesAsksThenNoExits() throws Exception {
		ViewCommon editor = opened("tree.jpg");
		home(editor);
		// Continue shows because an image is still open.
		assertEquals(View.VISIBLE, editor.findViewById(R.id.btnContinue).getVisibility());
		// A second Back with unsaved changes asks before exiting.
		editor.onBackPressed();
		StartApp.idle();
		answer(editor, ViewCommon.KDialogNeedToSave, R.id.btnNo);
		// The exit completes on a GL frame.
		gl(editor, () -> editor.onDrawFrame(null));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void theEnginesApplyChangesQuestionAppliesOnYesOnly() throws Exception {
		ViewCommon editor = opened("tree.jpg");
		// A texture is applied in a tool, so the engine asks to apply.
		gl(editor, () -> HandyPhotoLib.doAction(PEAction.KTextureSelected, 2));
		gl(editor, editor::showNeedToApplyChangesDialog);
		answer(editor, ViewCommon.KDialogNeedToApplyChanges, R.id.btnNo);
		gl(editor, () -> {});
		assertEquals(1, ShadowHandyPhotoLib.history.size());
		// No discards it: history keeps only the open entry and the active menu falls back to 0.
		assertEquals(0, ShadowHandyPhotoLib.activeMenu);

		gl(editor, editor::showNeedToApplyChangesDialog);
		answer(editor, ViewCommon.KDialogNeedToApplyChanges, R.id.btnYes);
		gl(editor, () -> {});
		// Yes adds the change as a second entry.
		assertEquals(2, ShadowHandyPhotoLib.history.size());
	}

	/** The question to fetch the expansion files, asked twice and answered No: nothing goes on polling for the download. */
	@Test
	public void theDownloadQuestionAnsweredNoLeavesNoTimerRunning() throws Exception {
		ViewCommon editor = StartApp.editor(new Intent());
		ExpansionFileDownloaderActivity.setDownloadState(-1);
		// Threads alive before the questions; afterwards no new thread with java.util.Timer's
		// "Timer-" name may remain.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		assertTrue(editor.downloadExpansionFilesIfNeed());
		// Asked twice before either answer, so two questions are pending.
		assertTrue(editor.downloadExpansionFilesIfNeed());
		answer(editor, ViewCommon.KDialogDownloadExpansionFile, R.id.btnNo);
		answer(editor, ViewCommon.KDialogDownloadExpansionFile, R.id.btnNo);
		StartApp.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getName().startsWith("Timer-") && !before.contains(t)));
	}
}
