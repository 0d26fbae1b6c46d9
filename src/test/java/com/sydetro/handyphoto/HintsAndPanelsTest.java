/*
 * Drives the editor's hint bubbles, textures panel, info and progress panels and undo/redo
 * buttons, reading the engine's side from ShadowHandyPhotoLib's statics. open() writes an image
 * and steps onDrawFrame until the engine holds it. bubble(), textIn() and overlay() find a hint's
 * bubble in parentView by its string id and climb to the overlay a tap closes. Because shown hints
 * and settings are statics, @Before starts a new process, clears hints and turns hints on.
 */
package com.sydetro.handyphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sydetro.handyphoto.enums.EGLMenuIdentifier;
import com.sydetro.handyphoto.enums.PEAction;
import com.sydetro.handyphoto.help.MagicCropHints;
import com.sydetro.handyphoto.help.MainMenuHints;
import com.sydetro.handyphoto.help.RetouchHints;
import com.sydetro.handyphoto.help.ToolHintsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HintsAndPanelsTest {

	/** Opens an image the way a pick hands it to the editor, and does the GL thread's part. */
	private static void open(ViewCommon editor, String name) throws Exception {
		File f = AlbumPickerTest.writeImage(Environment.getExternalStorageDirectory(), name, 0xFF808080);
		// Cleared so the wait below ends only once this image reaches the engine, not one from
		// before.
		ShadowHandyPhotoLib.image = null;
		editor.onPicturePicked(f.getPath(), ImagePicker.getImageOptions(f.getPath(), editor));
		// The test thread plays the GL thread: each poll runs a frame so queued engine work runs,
		// until an image is set.
		StartApp.waitFor(() -> { editor.onDrawFrame(null); return ShadowHandyPhotoLib.image != null; });
	}

	/** The bubble of a hint shown over parentView (its id is the hint's text id), checked to show that text. */
	private static View bubble(ViewCommon editor, int hint) {
		// The search is limited to parentView, so null means that hint is not shown; the text
		// check runs only when a bubble exists.
		View bubble = editor.findViewById(R.id.parentView).findViewById(hint);
		if (bubble != null)
			assertEquals(editor.getString(hint), textIn(bubble));
		return bubble;
	}

	private static String textIn(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText().toString();
		String text = null;
		// Depth first, stopping at the first TextView found; a leaf that is neither TextView nor
		// ViewGroup gives null.
		for (int i = 0; text == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			text = textIn(((ViewGroup) v).getChildAt(i));
		return text;
	}

	private static View overlay(View bubble) {
		// The bubble sits in a container with its arrow, and that container sits in the overlay
		// that takes the dismissing tap.
		return (View) bubble.getParent().getParent();
	}

	/**
	 * State kept in statics from an earlier test: hints another
	 * editor left on screen (they would block new ones) and the cached settings.
	 */
	@Before
	public void freshEngineNoHintsShownAndHintsOn() {
		StartApp.newProcess();
		ToolHintsManager.createToolHints(1, new FrameLayout(RuntimeEnvironment.getApplication()), false);
		Settings.setDisableHints(RuntimeEnvironment.getApplication(), false);
		// Settings are cached; commit makes the cleared disable flag reach what the editor reads.
		Settings.commit();
	}

	@Test
	public void hintsShowOnceAfterTheFirstImageThenHelpShowsTheActiveMenusHintsAndDisableTurnsThemOff() throws Exception {
		ViewCommon editor = StartApp.editor(new Intent());
		open(editor, "first.jpg");
		View main = bubble(editor, MainMenuHints.KTapMainButton);
		assertEquals(2, ((ViewGroup) main.getParent()).getChildCount()); // the bubble and its arrow
		// A hint shown by itself carries the Disable button; one brought up by Help (see crop
		// below) has none.
		assertNotNull(overlay(main).findViewById(R.id.btnDisableHints));
		StartApp.tap(overlay(main));
		assertNull(bubble(editor, MainMenuHints.KTapMainButton));
		open(editor, "second.jpg");
		// The main-menu hint shows once only: a second image does not bring it back.
		assertNull(bubble(editor, MainMenuHints.KTapMainButton));

		View help = editor.findViewById(R.id.BtnLocalHelp);
		// activeMenu picks whose hints Help shows; 5 gives the MagicCrop hint.
		ShadowHandyPhotoLib.activeMenu = 5;
		help.performClick();
		View crop = bubble(editor, MagicCropHints.KSwipeToStraighten);
		assertNotNull(crop);
		assertNull(overlay(crop).findViewById(R.id.btnDisableHints));
		// While a Help hint is up the editor's UI is locked, and closing the hint unlocks it.
		assertTrue(editor.isUiLocked());
		StartApp.tap(overlay(crop));
		assertNull(bubble(editor, MagicCropHints.KSwipeToStraighten));
		assertFalse(editor.isUiLocked());

		ShadowHandyPhotoLib.activeMenu = 3;
		// activeMenu 3 with the left menu visible makes Help show the retouch hint.
		ShadowHandyPhotoLib.visibleMenus.add(EGLMenuIdentifier.KGLLeftMenu.getId());
		help.performClick();
		View retouch = bubble(editor, RetouchHints.KMarkUnwantedObject);
		assertNotNull(retouch);
		StartApp.tap(overlay(retouch));

		editor.showHint(RetouchHints.KTapToRemove);
		// showHint posts its work, so the looper runs before the bubble is looked for.
		StartApp.idle();
		View tapToRemove = bubble(editor, RetouchHints.KTapToRemove);
		assertNotNull(tapToRemove);
		// Disable closes the bubble and turns hints off altogether, so the same hint asked again
		// shows nothing.
		overlay(tapToRemove).findViewById(R.id.btnDisableHints).performClick();
		StartApp.idle();
		assertNull(bubble(editor, RetouchHints.KTapToRemove));
		editor.showHint(RetouchHints.KTapToRemove);
		StartApp.idle();
		assertNull(bubble(editor, RetouchHints.KTapToRemove));

		ShadowHandyPhotoLib.activeMenu = 0; // a menu with no hints of its own
		help.performClick();
		// With no hints for the menu, Help shows nothing and leaves the UI unlocked.
		assertFalse(editor.isUiLocked());
	}

	/** The picture a texture item shows. */
	private static Bitmap picture(SlidingView list, int index) {
		View image = list.getChildView(index);
		// Goes down first children until a view with a background; getCurrent picks the drawable
		// the background shows in its present state.
		while (image.getBackground() == null)
			image = ((ViewGroup) image).getChildAt(0);
		return ((BitmapDrawable) image.getBackground().getCurrent()).getBitmap();
	}

	@Test
	public void texturesPanelFillsFromTheEnginesNamesWaitsForTheExpansionFilesAndSendsTheTappedTexture() throws Exception {
		ViewCommon editor = StartApp.editor(new Intent());
		String engineFile = AlbumPickerTest.writeImage(Environment.getExternalStorageDirectory(), "paper.png", 0xFF996633).getPath();
		// The engine reports the expansion files missing, so items backed by engine files must
		// wait.
		ShadowHandyPhotoLib.expansionFilesExist = 0;
		// Three kinds of name: "none", a name matching an app drawable, and a file path from the
		// engine. Item 1 shows the tex_selected drawable, checked by width.
		editor.createTexturesPanel(new String[] {"none", "tex_selected.png", engineFile}, 0);
		SlidingView list = editor.findViewById(R.id.texturesList);
		assertEquals(3, list.getChildViewCount());
		Bitmap selected = BitmapFactory.decodeResource(editor.getResources(), R.drawable.tex_selected);
		assertEquals(selected.getWidth(), picture(list, 1).getWidth());
		assertTrue(list.getChildView(0).isEnabled());
		assertFalse(list.getChildView(2).isEnabled()); // a wait cursor until the files come

		View panel = editor.findViewById(R.id.TexturesPanel);
		editor.showTexturesPanel(0);
		assertEquals(View.VISIBLE, panel.getVisibility());
		StartApp.tap(list.getChildView(2));
		editor.onDrawFrame(null);
		// While the item waits, a tap sends no texture action to the engine.
		assertNotEquals(PEAction.KTextureSelected.getId(), ShadowHandyPhotoLib.lastAction);

		ShadowHandyPhotoLib.expansionFilesExist = 1;
		// With the files reported present, enableTextures swaps the wait cursor for the file's
		// picture and enables the item.
		editor.enableTextures();
		assertEquals(40, picture(list, 2).getWidth()); // the engine's own picture
		StartApp.tap(list.getChildView(2));
		editor.onDrawFrame(null);
		assertEquals(PEAction.KTextureSelected.getId(), ShadowHandyPhotoLib.lastAction);
		// The tapped index, 2, goes as the action's first argument.
		assertEquals(2, ShadowHandyPhotoLib.lastArg1, 0);

		editor.hideTexturesPanel();
		assertEquals(View.INVISIBLE, panel.getVisibility());
		editor.clearTexturesPanel();
		assertEquals(0, list.getChildViewCount());
	}

	/** The texts a view draws, as the legacy canvas records them: "|text|text|". */
	private static String drawn(View v) {
		// Robolectric's legacy canvas records drawText calls. Joining them as "|a|b|" lets
		// contains("|x|") match whole texts only.
		Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
		v.draw(canvas);
		StringBuilder texts = new StringBuilder("|");
		for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
			texts.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
		return texts.toString();
	}

	private static String text(ViewCommon editor, int id) {
		return ((TextView) editor.findViewById(id)).getText().toString();
	}

	@Test
	public void infoAndProgressPanelsShowWhatTheEngineReports() throws Exception {
		ViewCommon editor = StartApp.editor(new Intent());
		View info = editor.findViewById(R.id.infoPanelLayout);
		editor.showCaptionOnTheUIThread("Reset"); // the engine names the caption by its English text
		assertEquals(View.VISIBLE, info.getVisibility());
		// The caption is shown in the app's own string, not the English word passed in.
		assertEquals(editor.getString(R.string.ios_reset_len5), text(editor, R.id.filtersCaption));

		editor.drawZoomValue(1.25f);
		StartApp.idle();
		// Zoom 1.25 is shown as the percent "125", and the caption gives way to it.
		assertEquals("125", text(editor, R.id.zoomValue));
		assertEquals(View.GONE, editor.findViewById(R.id.filtersCaption).getVisibility());
		editor.OnFinishZoom(); // hides the panel a second after the last zoom step
		// The panel hides after a delay, so the test waits rather than checking at once.
		StartApp.waitFor(() -> info.getVisibility() == View.GONE);

		editor.showCropRatio(4, 3);
		editor.showCropAngle(450, 0, 0);
		assertEquals("4x3", text(editor, R.id.CropRatioText));
		assertEquals("90°", text(editor, R.id.CropAngleText));
		// Setting crop ratio or angle also makes the info panel visible.
		assertEquals(View.VISIBLE, info.getVisibility());
		editor.hideInfoPanelOnUIThread();
		StartApp.idle();
		assertEquals(View.GONE, info.getVisibility());

		View progress = editor.findViewById(R.id.progressLayout);
		ProgressView ring = editor.findViewById(R.id.progressView);
		File f = AlbumPickerTest.writeImage(Environment.getExternalStorageDirectory(), "opened.jpg", 0xFF808080);
		editor.onPicturePicked(f.getPath(), ImagePicker.getImageOptions(f.getPath(), editor));
		StartApp.waitFor(() -> progress.getVisibility() == View.VISIBLE);
		// While an opened image loads, the ring draws its size as "40 x 30".
		assertTrue(drawn(ring).contains("|40 x 30|"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, editor.getRequestedOrientation()); // no turn while it works
		editor.hideProgress();
		// drawn(ring) runs on each poll, so the ring keeps drawing while the test waits for the
		// layout to go.
		StartApp.waitFor(() -> { drawn(ring); return progress.getVisibility() == View.GONE; });
		// Turning is allowed again once the work ends.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, editor.getRequestedOrientation());

		editor.showProgress();
		StartApp.idle();
		editor.notifyProgress(50);
		StartApp.waitFor(() -> ring.getProgress() >= 50);
		// A plain showProgress draws the processing text instead of a size.
		assertTrue(drawn(ring).contains("|" + editor.getString(R.string.ios_processingddd_len13) + "|"));
		editor.hideProgress();
		StartApp.waitFor(() -> { drawn(ring); return progress.getVisibility() == View.GONE; });

		editor.showMessage("Saved");
		StartApp.idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());

		editor.SetUndoRedoEnabled(false, true);
		assertFalse(editor.findViewById(R.id.BtnUndo).isEnabled());
		assertTrue(editor.findViewById(R.id.BtnRedo).isEnabled());
		// With argument 0, both halves of the undo/redo panel are hidden; showUndoRedoPanel brings
		// them back.
		editor.hideUndoRedoPanelIfNeeded(0);
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.ur_left).getVisibility());
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.rest_ur_right).getVisibility());
		editor.showUndoRedoPanel();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.ur_left).getVisibility());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.rest_ur_right).getVisibility());
	}
}
