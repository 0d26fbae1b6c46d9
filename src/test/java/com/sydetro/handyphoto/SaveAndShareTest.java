/*
 * Robolectric tests for the editor's save dialog: saving to the pictures folder, remembering
 * format and size, asking again when a name exists, sharing through the FileProvider, and closing
 * without saving. Each test opens an image with HistoryAndPromptsTest.opened and has the editor
 * show the dialog on the GL thread. It then acts as the system: dialog builds the activity the
 * editor started for a result, the test clicks in it, and handBack passes the result back. read
 * reduces a written file to its first two bytes and decoded size, so saved files are checked by
 * format and dimensions.
 */
package com.sydetro.handyphoto;

import static com.sydetro.handyphoto.OpenImageTest.gl;
import static com.sydetro.handyphoto.OpenImageTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SaveAndShareTest {

	/** The media store's part in a scan: it records the paths it was asked to scan. */
	public static class MediaStoreScans extends ContentProvider {
		/**
		 * A thread-safe list, since until polls it from the test thread while the recording comes
		 * from the app's side.
		 */
		static final List<String> scanned = new CopyOnWriteArrayList<>();
		/**
		 * Only the arg string is kept; the test expects it to be the saved file's absolute path,
		 * and a null bundle goes back to the caller.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) { scanned.add(arg); return null; }
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	@Before
	public void newProcess() {
		StartApp.newProcess();
		HistoryAndPromptsTest.hints(false);
	}

	/** The settings changed here are set back, and the process is left as new. */
	@After
	public void settingsBack() {
		// Hints are turned back on and the file-name dialog off, committed before newProcess
		// clears the other statics.
		HistoryAndPromptsTest.hints(true);
		Settings.setShowFileNameDialog(RuntimeEnvironment.getApplication(), false);
		Settings.commit();
		StartApp.newProcess();
	}

	/** Starts the activity the editor asked for with request, as the system would. */
	static <T extends Activity> T dialog(ViewCommon editor, int request, Class<T> cls) {
		// The request code is checked before building, so a dialog started with an unexpected
		// request fails here. idle then lets the dialog's posted work run.
		ShadowActivity.IntentForResult ask = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(request, ask.requestCode);
		T dialog = Robolectric.buildActivity(cls, ask.intent).setup().get();
		StartApp.idle();
		return dialog;
	}

	/** Hands the finished dialog's result back to the editor. */
	static void handBack(ViewCommon editor, Activity dialog) {
		// The dialog must already have finished itself, which happens once a target, button or
		// remembered choice has set its result.
		assertTrue(dialog.isFinishing());
		// The dialog's own intent, result code and result data go back as onActivityResult would
		// receive them.
		shadowOf(editor).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		StartApp.idle();
	}

	/** Taps the target with that caption in DialogSave's pager and hands the choice back. */
	static void target(ViewCommon editor, DialogSave save, CharSequence caption) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches the caption case-insensitively. The first match's parent takes
		// the click, and with no match get(0) throws IndexOutOfBoundsException.
		save.findViewById(R.id.pagerActions).findViewsWithText(found, caption, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
		handBack(editor, save);
	}

	static void save(ViewCommon editor, DialogSave save) {
		// The gallery caption picks saving to the device rather than a share target.
		target(editor, save, editor.getString(R.string.ios_gallery_len7));
	}

	/** Types a name in DialogEnterFileName and presses OK. */
	static void name(ViewCommon editor, String name) {
		DialogEnterFileName dialog = dialog(editor, ViewCommon.KDialogEnterFileName, DialogEnterFileName.class);
		((EditText) dialog.findViewById(R.id.editFilename)).setText(name);
		dialog.findViewById(R.id.btnOK).performClick();
		handBack(editor, dialog);
	}

	/** The file's first bytes and its size as BitmapFactory reads it. */
	static String read(File f) throws Exception {
		// inJustDecodeBounds fills only outWidth and outHeight, so no bitmap is made. %02x prints
		// a negative byte as unsigned, so a JPEG starting 0xFF 0xD8 of 120x90 reads "ffd8 120x90",
		// and a PNG starts "8950". An empty file makes b[0] throw.
		byte[] b = Files.readAllBytes(f.toPath());
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), o);
		return String.format("%02x%02x %dx%d", b[0], b[1], o.outWidth, o.outHeight);
	}

	/**
	 * Defaults must be JPEG at original size. The file must land in the save folder, be passed to
	 * the media scan and clear needToSave.
	 */
	@Test
	public void theEnginesSaveCallWritesAJpegOfTheOriginalSizeToThePicturesFolder() throws Exception {
		// Earlier recordings are cleared, then the recording provider is registered under the
		// media authority so the scan call reaches it.
		MediaStoreScans.scanned.clear();
		Robolectric.setupContentProvider(MediaStoreScans.class, "media");
		ViewCommon editor = HistoryAndPromptsTest.opened("tree.jpg");
		gl(editor, editor::showSaveImageDialog);
		DialogSave save = dialog(editor, ViewCommon.KDialogSaveOrSend, DialogSave.class);
		assertTrue(save.findViewById(R.id.btnJpg).isSelected());
		assertTrue(save.findViewById(R.id.btnOriginal).isSelected());
		save(editor, save);
		// Waiting for the scan record also waits for the save that precedes it.
		until(editor, () -> !MediaStoreScans.scanned.isEmpty());
		File saved = new File(SystemOperations.getSaveFolderPath(), "tree.jpg");
		// The saved file must be a JPEG of the opened image's own size, 120x90.
		assertEquals("ffd8 120x90", read(saved));
		assertEquals(saved.getAbsolutePath(), MediaStoreScans.scanned.get(0));
		assertEquals(editor.getString(R.string.text_save_file_successfully), ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowHandyPhotoLib.needToSave);
	}

	/**
	 * With don't-show-again checked, the next save dialog must finish without any click and repeat
	 * PNG at medium size.
	 */
	@Test
	public void theFormatAndSizeChosenAreRememberedWhenAskedTo() throws Exception {
		ViewCommon editor = HistoryAndPromptsTest.opened("tree.jpg");
		gl(editor, editor::showSaveImageDialog);
		DialogSave save = dialog(editor, ViewCommon.KDialogSaveOrSend, DialogSave.class);
		save.findViewById(R.id.btnPng).performClick();
		save.findViewById(R.id.btnMedium).performClick();
		((CheckBox) save.findViewById(R.id.checkBoxDontShowAgain)).setChecked(true);
		save(editor, save);
		until(editor, () -> !ShadowHandyPhotoLib.needToSave);

		gl(editor, editor::showSaveImageDialog);
		handBack(editor, dialog(editor, ViewCommon.KDialogSaveOrSend, DialogSave.class));
		// tree.png already exists from the first save, so the second gets the _1 suffix and must
		// match it in format and size.
		File again = new File(SystemOperations.getSaveFolderPath(), "tree_1.png");
		until(editor, again::exists);
		assertEquals(read(new File(SystemOperations.getSaveFolderPath(), "tree.png")), read(again));
	}

	/**
	 * With the name dialog on, a name that clashes and is refused must be offered again with a
	 * suffix. Cancelling saves nothing, and a fresh name saves without touching the old file.
	 */
	@Test
	public void aNameThatExistsAnsweredNoAsksForANameAgain() throws Exception {
		Settings.setShowFileNameDialog(RuntimeEnvironment.getApplication(), true);
		Settings.commit();
		// A 10x10 tree.jpg already in the save folder makes the name tree clash.
		File tree = OpenImageTest.image(new File(SystemOperations.getSaveFolderPath(), "tree.jpg"), 10, 10);
		ViewCommon editor = HistoryAndPromptsTest.opened("tree.jpg");
		gl(editor, editor::showSaveImageDialog);
		save(editor, dialog(editor, ViewCommon.KDialogSaveOrSend, DialogSave.class));
		name(editor, "tree");
		// Answering No in the file-exists dialog must reopen the name dialog with the next free
		// name, tree_1.
		HistoryAndPromptsTest.answer(editor, ViewCommon.KDialogFileExist, R.id.btnNo);
		DialogEnterFileName again = dialog(editor, ViewCommon.KDialogEnterFileName, DialogEnterFileName.class);
		assertEquals("tree_1", ((EditText) again.findViewById(R.id.editFilename)).getText().toString());
		// Cancelling the name dialog saves nothing, so needToSave stays true.
		again.findViewById(R.id.btnCancel).performClick();
		handBack(editor, again);
		assertTrue(ShadowHandyPhotoLib.needToSave);

		gl(editor, editor::showSaveImageDialog);
		save(editor, dialog(editor, ViewCommon.KDialogSaveOrSend, DialogSave.class));
		name(editor, "birch");
		until(editor, () -> !ShadowHandyPhotoLib.needToSave);
		// The new name gets the 120x90 JPEG while the existing tree.jpg stays 10x10.
		assertEquals("ffd8 120x90", read(new File(SystemOperations.getSaveFolderPath(), "birch.jpg")));
		assertEquals("ffd8 10x10", read(tree));
	}

	/**
	 * The chosen app must get an ACTION_SEND with a readable FileProvider Uri to a small PNG.
	 * Because the choice is remembered, the next save must send there again without a click.
	 */
	@Test
	public void aShareTargetGetsTheImageThroughTheFileProvider() throws Exception {
		// An exported activity labelled Chat that accepts ACTION_SEND of any image type shows up
		// as a target in the dialog's pager.
		ComponentName app = new ComponentName("org.example.chat", "org.example.chat.Send");
		ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
		info.exported = true;
		info.nonLocalizedLabel = "Chat";
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addCategory(Intent.CATEGORY_DEFAULT);
		send.addDataType("image/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, send);
		ViewCommon editor = HistoryAndPromptsTest.opened("tree.jpg");
		gl(editor, editor::showSaveImageDialog);
		DialogSave save = dialog(editor, ViewCommon.KDialogSaveOrSend, DialogSave.class);
		save.findViewById(R.id.btnPng).performClick();
		save.findViewById(R.id.btnSmall).performClick();
		((CheckBox) save.findViewById(R.id.checkBoxDontShowAgain)).setChecked(true);
		target(editor, save, "Chat");
		// The send is started after the file is written and needToSave clears; idle lets that
		// start go through.
		until(editor, () -> !ShadowHandyPhotoLib.needToSave);
		StartApp.idle();
		Intent sent = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(app, sent.getComponent());
		// The read grant lets the receiving app open the content Uri without a permission of its
		// own.
		assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.csqianyu.blocks.photo.fileprovider", uri.getAuthority());
		File shared = new File(SystemOperations.getShareFolderPath(), "tree.png");
		// At small size the 120x90 image must come out as a 15x11 PNG.
		assertEquals("8950 15x11", read(shared));
		// The FileProvider's query must report the share folder file's name and byte length
		// through OpenableColumns.
		try (Cursor c = editor.getContentResolver().query(uri, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("tree.png", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(shared.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
		}

		gl(editor, editor::showSaveImageDialog);
		handBack(editor, dialog(editor, ViewCommon.KDialogSaveOrSend, DialogSave.class));
		// The wait is on the started activity, since needToSave was already cleared by the first
		// share.
		until(editor, () -> shadowOf(editor).peekNextStartedActivity() != null);
		sent = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(app, sent.getComponent());
	}

	/**
	 * Closing must cancel the dialog and leave both needToSave and the save folder untouched.
	 */
	@Test
	public void closeSavesNothing() throws Exception {
		ViewCommon editor = HistoryAndPromptsTest.opened("tree.jpg");
		gl(editor, editor::showSaveImageDialog);
		DialogSave save = dialog(editor, ViewCommon.KDialogSaveOrSend, DialogSave.class);
		// Close must set RESULT_CANCELED before the dialog finishes.
		save.findViewById(R.id.btnClose).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(save).getResultCode());
		handBack(editor, save);
		// An empty GL task returns only after work already queued on the GL thread, so a save
		// started there would have run before the checks.
		gl(editor, () -> {});
		assertTrue(ShadowHandyPhotoLib.needToSave);
		assertFalse(new File(SystemOperations.getSaveFolderPath(), "tree.jpg").exists());
	}
}
