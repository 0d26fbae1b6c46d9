/*
 * Robolectric tests that drive the editor activity ViewCommon through each way an image can reach
 * it: a gallery pick, a camera shot, an image sent or viewed from another app, a picked file that
 * is no image, and continuing the last session. Images are written with ImageIO, and the editor is
 * started by hand. GL callbacks run on the GL view's own thread through gl, which blocks on a
 * latch until they finish. until repeats frames and main-looper idling until a condition holds,
 * and the engine's state is read from ShadowHandyPhotoLib statics that StartApp.newProcess clears.
 */
package com.sydetro.handyphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.sydetro.handyphoto.enums.PEAction;
import com.sydetro.handyphoto.help.ToolHintsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class OpenImageTest {

	/**
	 * Running it both before and after a test keeps the engine shadow's statics, the cached
	 * storage path and FileProvider roots from leaking into the next test.
	 */
	@Before
	@After
	public void newProcess() {
		StartApp.newProcess();
	}

	static File image(File f, int width, int height) throws Exception {
		// The folder is made first because writing into a missing folder would fail.
		f.getParentFile().mkdirs();
		// A blank RGB image whose format follows the name: "shot.png" gives a PNG, and any other
		// ending, such as "hills.jpg", gives a JPEG.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), f.getName().endsWith("png") ? "png" : "jpg", f);
		return f;
	}

	static File image(String name, int width, int height) throws Exception {
		// A bare name lands under the external storage's DCIM folder, so "sea.png" becomes
		// <external>/DCIM/sea.png.
		return image(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name), width, height);
	}

	/** A photo in the media store, as a gallery app holds it, taken with the camera turned a quarter. */
	static Uri media(String name, int width, int height) throws Exception {
		// The inserted row's DATA column gives the file path that the image is then written to, so
		// the Uri and the file on disk refer to the same photo.
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (Cursor c = resolver.query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			c.moveToFirst();
			ExifInterface exif = new ExifInterface(image(new File(c.getString(0)), width, height).getPath());
			// EXIF orientation 6 means the image is turned 90° clockwise, which is why the gallery
			// test expects rotation 90 and the 640x480 file to open 480 wide and 640 high.
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
			exif.saveAttributes();
		}
		return uri;
	}

	/** Does the GL thread's part: runs r on the GL view's thread and waits for it. */
	static void gl(ViewCommon editor, Runnable r) throws InterruptedException {
		// The latch is counted down only after r returns. The assertion fails the test if the GL
		// thread has not run it within ten seconds.
		CountDownLatch done = new CountDownLatch(1);
		editor.m_gl_view.queueEvent(() -> { r.run(); done.countDown(); });
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/** Starts the editor with storage access, as StartApp.editor does. */
	static ViewCommon editor(Intent intent) throws InterruptedException {
		// Storage is granted before the activity is built, whereas started alone only grants what
		// the editor asks for after setup.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return started(intent);
	}

	/** Starts the editor, grants what it asks for and does the GL thread's part on the GL view's own thread. */
	static ViewCommon started(Intent intent) throws InterruptedException {
		intent.setClass(RuntimeEnvironment.getApplication(), ViewCommon.class);
		// setup takes the activity through create, start and resume before the surface callbacks
		// below.
		ViewCommon editor = Robolectric.buildActivity(ViewCommon.class, intent).setup().get();
		// Answers a permission request made during setup; with none, grantRequested returns at
		// once.
		StartApp.grantRequested(editor);
		gl(editor, () -> {
			// The surface callbacks get null GL objects and a portrait 1080x1920 size.
			editor.onSurfaceCreated(null, null);
			editor.onSurfaceChanged(null, 1080, 1920);
		});
		StartApp.idle();
		return editor;
	}

	/** Lets the GL thread draw frames, the main looper run and the progress view draw until cond holds. */
	static void until(ViewCommon editor, BooleanSupplier cond) throws InterruptedException {
		// Each of up to 200 rounds draws one frame, advances the main looper 100 ms and draws the
		// progress view, so the wait covers 20 s of looper time before the test fails.
		for (int i = 0; i < 200; i++) {
			gl(editor, () -> editor.onDrawFrame(null));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			editor.findViewById(R.id.progressView).draw(new Canvas());
			if (cond.getAsBoolean())
				return;
			// The short real sleep gives the app's background threads time to run between rounds.
			Thread.sleep(20);
		}
		fail();
	}

	/** Goes through the chooser that a 503 request opened; returns the app's request. */
	static ShadowActivity.IntentForResult choose(ViewCommon editor) {
		// The editor first starts DialogSaveOpen with KDialogSelectOpen. Building that dialog with
		// the same intent and handing its result back makes the editor start the actual request,
		// such as 301 for a gallery pick or 303 for the camera.
		ShadowActivity.IntentForResult open = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(ViewCommon.KDialogSelectOpen, open.requestCode);
		Activity dialog = Robolectric.buildActivity(DialogSaveOpen.class, open.intent).setup().get();
		shadowOf(editor).receiveResult(open.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		return shadowOf(editor).getNextStartedActivityForResult();
	}

	/** An edit as the textures panel makes it: a texture picked, then applied (one history entry). */
	static void edit(ViewCommon editor) throws InterruptedException {
		gl(editor, () -> {
			HandyPhotoLib.doAction(PEAction.KTextureSelected, 1);
			editor.applyChanges();
		});
	}

	static boolean opened(ViewCommon editor) {
		// Both parts must hold: the engine has an image and the progress layout is GONE, so
		// INVISIBLE would not count.
		return ShadowHandyPhotoLib.image != null && editor.findViewById(R.id.progressLayout).getVisibility() == View.GONE;
	}

	/**
	 * The picked photo carries orientation 6, so the checks cover its mime type, the rotation
	 * applied, the swapped sides and the editor's state once loading ends.
	 */
	@Test
	public void galleryPickOpensTheImageInTheEditor() throws Exception {
		Uri beach = media("beach.jpg", 640, 480);
		ViewCommon editor = editor(new Intent());
		editor.findViewById(R.id.btnGallery).performClick();
		StartApp.idle();
		ShadowActivity.IntentForResult pick = choose(editor);
		assertEquals(301, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(beach));
		// The first wait confirms the progress layout shows while loading; the second waits for
		// the load to end.
		until(editor, () -> editor.findViewById(R.id.progressLayout).getVisibility() == View.VISIBLE);
		until(editor, () -> opened(editor));
		assertEquals("image/jpeg", editor.m_session.options.outMimeType);
		// A rotation of 90 swaps the sides: the 640x480 file reaches the engine as 480x640.
		assertEquals(90, editor.m_session.options.rotation);
		assertEquals(480, ShadowHandyPhotoLib.image.getWidth());
		assertEquals(640, ShadowHandyPhotoLib.image.getHeight());
		assertEquals(401, editor.m_session.options.imageType);
		assertEquals(1, ShadowHandyPhotoLib.activeMenu);
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.menuView).getVisibility());
		assertTrue(ToolHintsManager.areHintsVisible());
		assertTrue(ShadowHandyPhotoLib.needToSave);
	}

	/**
	 * The first shot comes back with no file written and must give the error toast. The second is
	 * played by the test writing the picture itself.
	 */
	@Test
	public void cameraPhotoOpensInTheEditor() throws Exception {
		// An exported activity answering ACTION_IMAGE_CAPTURE in the default category lets the
		// package manager resolve a camera for the editor's capture intent.
		ComponentName camera = new ComponentName("org.example.camera", "org.example.camera.Shoot");
		ActivityInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
		info.exported = true;
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
		ViewCommon editor = editor(new Intent());
		editor.findViewById(R.id.btnCamera).performClick();
		// The camera button asks for a permission, which is granted here before the chooser is
		// looked for.
		StartApp.grantRequested(editor);
		StartApp.idle();
		ShadowActivity.IntentForResult shoot = choose(editor);
		// RESULT_OK with nothing at the output path must make the editor toast its error string.
		shadowOf(editor).receiveResult(shoot.intent, Activity.RESULT_OK, new Intent());
		until(editor, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(editor.getString(R.string.ios_error_len5), ShadowToast.getTextOfLatestToast());

		editor.findViewById(R.id.btnCamera).performClick();
		StartApp.idle();
		shoot = choose(editor);
		assertEquals(303, shoot.requestCode);
		assertEquals(camera, shoot.intent.getComponent());
		Uri out = shoot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test acts as the camera: it moves a 300x200 PNG into the share folder under the
		// output Uri's last segment, where the editor is expected to read it.
		assertEquals("com.csqianyu.blocks.photo.fileprovider", out.getAuthority());
		File photo = image("shot.png", 300, 200);
		assertTrue(photo.renameTo(new File(SystemOperations.getShareFolderPath(), out.getLastPathSegment())));
		// The result carries no data intent, so the editor has to find the photo through the
		// output Uri alone.
		shadowOf(editor).receiveResult(shoot.intent, Activity.RESULT_OK, null);
		until(editor, () -> opened(editor));
		assertEquals(300, ShadowHandyPhotoLib.image.getWidth());
		assertEquals(402, editor.m_session.options.imageType);
	}

	/**
	 * A shared PNG opens and is copied to the cache, a later VIEW intent replaces it, and a VIEW
	 * intent with no data toasts the error and finishes the activity.
	 */
	@Test
	public void imagesSentFromOtherAppsOpenAndANonImageIntentShowsTheError() throws Exception {
		Uri shared = Uri.parse("content://org.example.share/photos/sea.png");
		// The shadow resolver serves the PNG's bytes when the editor opens this content Uri.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(shared, new FileInputStream(image("sea.png", 320, 240)));
		ViewCommon editor = started(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, shared));
		until(editor, () -> opened(editor));
		assertEquals(320, ShadowHandyPhotoLib.image.getWidth());
		// The session name is the shared file's name without its extension, and the stream must be
		// copied into the app's cache under its own name.
		assertEquals("sea", editor.m_session.name);
		assertTrue(new File(SystemOperations.getCacheDirectory(editor), "sea.png").isFile());

		// Waiting for width 200 keeps the test from passing on the earlier 320-wide image.
		editor.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(image("hills.jpg", 200, 100))));
		until(editor, () -> ShadowHandyPhotoLib.image.getWidth() == 200 && opened(editor));
		assertEquals("hills", editor.m_session.name);

		// Without data the intent is rejected at once; the finish is checked only after the next
		// frame is drawn on the GL thread.
		editor.onNewIntent(new Intent(Intent.ACTION_VIEW));
		assertEquals(editor.getString(R.string.ios_error_len5), ShadowToast.getTextOfLatestToast());
		gl(editor, () -> editor.onDrawFrame(null));
		assertTrue(editor.isFinishing());
	}

	/**
	 * A cancelled pick must leave the first screen usable. A text file picked as an image must
	 * fail with the error toast and leave no session and no engine image.
	 */
	@Test
	public void aPickedFileThatIsNoImageOrACancelledPickLeavesTheFirstScreen() throws Exception {
		File text = new File(Environment.getExternalStorageDirectory(), "notes.txt");
		Files.write(text.toPath(), "no picture here".getBytes());
		ViewCommon editor = editor(new Intent());
		editor.findViewById(R.id.btnGallery).performClick();
		StartApp.idle();
		ShadowActivity.IntentForResult pick = choose(editor);
		// After RESULT_CANCELED the gallery button must be enabled again and ProgressLayout
		// invisible.
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		StartApp.idle();
		assertTrue(editor.findViewById(R.id.btnGallery).isEnabled());
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.ProgressLayout).getVisibility());

		editor.findViewById(R.id.btnGallery).performClick();
		StartApp.idle();
		pick = choose(editor);
		// The returned file Uri points at plain text, which the editor is expected to reject.
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(text)));
		until(editor, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(editor.getString(R.string.ios_error_len5), ShadowToast.getTextOfLatestToast());
		assertNull(editor.m_session);
		assertNull(ShadowHandyPhotoLib.image);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.menuView).getVisibility());
	}

	/**
	 * A session opened without edits must not be offered on the next start, while one with an edit
	 * must be, and Continue restores its image, history and name.
	 */
	@Test
	public void continueReopensTheLastSessionThatHasChanges() throws Exception {
		// The first editor opens lake.png with no edit. After the engine reset, a new editor must
		// keep Continue GONE.
		ViewCommon first = editor(new Intent(Intent.ACTION_VIEW, Uri.fromFile(image("lake.png", 160, 120))));
		until(first, () -> opened(first));
		ShadowHandyPhotoLib.reset();
		ViewCommon second = editor(new Intent());
		assertEquals(View.GONE, second.findViewById(R.id.btnContinue).getVisibility());

		// The same image is opened in the second editor and edited once, so the next editor has a
		// session with changes to offer.
		second.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(image("lake.png", 160, 120))));
		until(second, () -> opened(second));
		edit(second);
		ShadowHandyPhotoLib.reset();
		ViewCommon editor = editor(new Intent());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.btnContinue).getVisibility());
		editor.findViewById(R.id.btnContinue).performClick();
		until(editor, () -> opened(editor));
		assertEquals(160, ShadowHandyPhotoLib.image.getWidth());
		// The restored history must hold two entries after the single edit.
		assertEquals(2, ShadowHandyPhotoLib.history.size());
		assertEquals("lake", editor.m_session.name);
		assertEquals(View.INVISIBLE, editor.findViewById(R.id.menuView).getVisibility());
	}
}
