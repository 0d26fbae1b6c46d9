/*
 * Checks the image picker through the editor and on its own under Robolectric, using real image
 * files written to the emulated external storage. One test walks the whole path: the gallery
 * button, the chooser, the album grid, an album's image grid, the returned content address and the
 * editor opening it, then a second picker that remembers the last album. Others check that image
 * loading threads end when an album is left or the picker is destroyed, and that a scanner lists
 * the same albums on a second scan. The last checks how GalleryView places, recycles and stops
 * rows while dragged.
 */
package com.sydetro.handyphoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydetro.imagepicker.GalleryAlbum;
import com.sydetro.imagepicker.GalleryScanner;
import com.sydetro.imagepicker.GalleryView;
import com.sydetro.imagepicker.ImagePickerActivity;
import com.sydetro.imagepicker.ImagesAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AlbumPickerTest {

	/**
	 * Writes a 40 by 30 image of one colour, as PNG when the name ends in .png and otherwise as
	 * JPEG at quality 90, creating the folder first. The editor check later expects the width of
	 * 40.
	 */
	static File writeImage(File dir, String name, int color) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Before
	public void newProcess() {
		StartApp.newProcess();
	}

	@Test
	public void galleryOffersThePickerWhichWalksTwoAlbumsReturnsTheTappedImageAndReopensWhereItWas() throws Exception {
		// These files make two albums: Camera with two images and Trip with one. Notes holds only
		// text.
		File ext = Environment.getExternalStorageDirectory();
		writeImage(new File(ext, "DCIM/Camera"), "a.jpg", 0xFFFF0000);
		writeImage(new File(ext, "DCIM/Camera"), "b.png", 0xFF00FF00);
		writeImage(new File(ext, "Pictures/Trip"), "c.jpg", 0xFF0000FF);
		new File(ext, "Pictures/Notes").mkdirs();
		new File(ext, "Pictures/Notes/readme.txt").createNewFile(); // no images: no album

		ViewCommon editor = StartApp.editor(new Intent());
		editor.findViewById(R.id.btnGallery).performClick();
		// The gallery button first asks for a chooser. Feeding the chooser's result code back to
		// the editor makes it start the picker itself.
		IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
		Activity chooser = StartApp.launch(asked.intent); // the picker is the only app for the intent: taken at once
		shadowOf(editor).receiveResult(asked.intent, shadowOf(chooser).getResultCode(), null);
		IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(ImagePickerActivity.class.getName(), pick.intent.getComponent().getClassName());

		Activity picker = StartApp.launch(pick.intent);
		GridView albums = picker.findViewById(R.id.gridviewAlbums);
		// Albums load in the background, so the test waits until both rows exist.
		StartApp.waitFor(() -> albums.getChildCount() == 2);
		assertEquals(2, albums.getAdapter().getCount());
		View camera = albums.getChildAt(0);
		assertEquals("Camera", text(camera, R.id.albumName));
		assertEquals("2", text(camera, R.id.albumPhotosCount));
		// An album with two images shows a second thumbnail, while in a one-image album that frame
		// is GONE.
		assertEquals(View.VISIBLE, ((View) camera.findViewById(R.id.albumSecondImage).getParent()).getVisibility());
		assertEquals("Trip", text(albums.getChildAt(1), R.id.albumName));
		assertEquals(View.GONE, ((View) albums.getChildAt(1).findViewById(R.id.albumSecondImage).getParent()).getVisibility());

		// Opening Trip puts its name in the header and shows the back button. Back returns to the
		// Albums header with the button INVISIBLE, not GONE.
		albums.performItemClick(albums.getChildAt(1), 1, 0);
		View back = picker.findViewById(R.id.btnBackToAlbums);
		assertEquals("Trip", text(picker.getWindow().getDecorView(), R.id.pickerHeader));
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertEquals("Albums", text(picker.getWindow().getDecorView(), R.id.pickerHeader));
		assertEquals(View.INVISIBLE, back.getVisibility());

		albums.performItemClick(albums.getChildAt(0), 0, 0);
		GridView images = picker.findViewById(R.id.gridviewImages);
		// Waits for both cells and for the thumbnail of b.png, the image at position 1.
		StartApp.waitFor(() -> images.getChildCount() == 2 && ((ImageView) images.getChildAt(1).findViewById(R.id.imageThumbnail)).getDrawable() != null);
		assertEquals("PNG", text(images.getChildAt(1), R.id.imageFormat));
		// Tapping an image finishes the picker with RESULT_OK and a file provider content address
		// for the external path.
		images.performItemClick(images.getChildAt(1), 1, 0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		assertEquals("content://com.csqianyu.blocks.photo.fileprovider/external/DCIM/Camera/b.png", result.getDataString());

		// the editor opens what it was handed
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, result);
		OpenImageTest.until(editor, () -> OpenImageTest.opened(editor));
		// The decoded image is 40 px wide, as writeImage made it.
		assertEquals(40, ShadowHandyPhotoLib.image.getWidth());

		// the next picker opens in the last album, and lists the remembered albums before new ones
		writeImage(new File(ext, "DCIM/New"), "d.jpg", 0xFFFFFF00);
		// The new picker opens straight in Camera and keeps 1, the position of the tapped image.
		Activity again = StartApp.launch(pick.intent);
		assertEquals("Camera", text(again.getWindow().getDecorView(), R.id.pickerHeader));
		assertEquals(1, again.getSharedPreferences("ImagePickerPrefs", 0).getInt("LAST_IMAGE_POS", -1));
		again.onBackPressed();
		// Back at the albums, Camera and Trip come first as remembered, and the new folder comes
		// last.
		GridView all = again.findViewById(R.id.gridviewAlbums);
		StartApp.waitFor(() -> all.getChildCount() == 3);
		assertEquals("Trip", text(all.getChildAt(1), R.id.albumName));
		assertEquals("New", text(all.getChildAt(2), R.id.albumName));
		// The close button finishes the picker with RESULT_CANCELED.
		again.findViewById(R.id.btnClosePicker).performClick();
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
	}

	/** The album's image loading threads still running, but for those in before. */
	private static long imageThreads(Set<Thread> before) {
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getClass().getName().startsWith(ImagesAdapter.class.getName()) && !before.contains(t)).count();
	}

	@Test
	public void leavingAnAlbumOrDestroyingThePickerWithoutFinishEndsItsImageThreads() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		writeImage(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), "a.jpg", 0xFFFF0000);
		ActivityController<ImagePickerActivity> picker = Robolectric.buildActivity(ImagePickerActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ImagePickerActivity.class)).setup();
		GridView albums = picker.get().findViewById(R.id.gridviewAlbums);
		GridView images = picker.get().findViewById(R.id.gridviewImages);
		StartApp.waitFor(() -> albums.getChildCount() == 1);
		albums.performItemClick(albums.getChildAt(0), 0, 0);
		StartApp.waitFor(() -> images.getChildCount() == 1 && ((ImageView) images.getChildAt(0).findViewById(R.id.imageThumbnail)).getDrawable() != null);
		picker.get().onBackPressed();
		StartApp.idle();
		albums.performItemClick(albums.getChildAt(0), 0, 0); // a new adapter in place of the first
		StartApp.idle();
		// Exactly one such thread is left, so the first adapter's threads did not outlive it.
		StartApp.waitFor(() -> imageThreads(before) == 1);

		picker.pause().stop().destroy(); // as the system does on a rotation: no finish
		// Destroying the picker without finish still has to end the last thread.
		StartApp.waitFor(() -> imageThreads(before) == 0);
	}

	@Test
	public void aSecondScanListsTheUnchangedAlbumsAgain() throws Exception {
		writeImage(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera"), "a.jpg", 0xFFFF0000);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File list = new File(activity.getFilesDir(), "albums");
		GalleryScanner scanner = new GalleryScanner(activity, 100, 100);
		// Only .jpg files count as content for this scanner.
		scanner.setContentFilter(f -> f.getName().endsWith(".jpg"));
		List<GalleryAlbum> first = scanner.scan();
		// scan returns its list at once and fills it later. The wait also needs the albums file in
		// the files folder to be written.
		StartApp.waitFor(() -> first.size() == 1 && list.length() > 0);
		// The second scan runs with that file present and still lists Camera.
		List<GalleryAlbum> second = scanner.scan();
		StartApp.waitFor(() -> second.size() == 1 && list.length() > 0);
		assertEquals("Camera", second.get(0).name);
	}

	/**
	 * Simulates a vertical drag by dy: a down and a first move at y 200, a move to 200 + dy, and
	 * an up. It then measures and lays out the view at 480 by 360, so the new position is applied
	 * before drawing.
	 */
	private static void drag(GalleryView gallery, int dy) {
		long t = SystemClock.uptimeMillis();
		gallery.onTouch(gallery, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 200, 0));
		gallery.onTouch(gallery, MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, 10, 200, 0));
		gallery.onTouch(gallery, MotionEvent.obtain(t, t + 32, MotionEvent.ACTION_MOVE, 10, 200 + dy, 0));
		gallery.onTouch(gallery, MotionEvent.obtain(t, t + 48, MotionEvent.ACTION_UP, 10, 200 + dy, 0));
		gallery.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY));
		gallery.layout(0, 0, 480, 360);
	}

	@Test
	public void galleryViewBuildsRowsAboveInPlaceRecyclesRowsLeavingBelowAndStopsAtTheFirstItem() {
		// 100 px items with 10 px margins: four to a 480 px row, rows 120 px apart; each item's top as drawn
		Map<Integer, Float> drawnAt = new HashMap<>();
		float[] y = {0};
		// translate adds up the canvas offsets, so at each item's draw y[0] is that item's top.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888)) {
			@Override
			public void translate(float dx, float dy) {
				y[0] += dy;
			}
		};
		GalleryView gallery = new GalleryView(RuntimeEnvironment.getApplication(), null);
		gallery.setAdapter(new BaseAdapter() {
			public int getCount() { return 40; }
			public Object getItem(int position) { return null; }
			public long getItemId(int position) { return position; }
			public View getView(int position, View item, ViewGroup parent) {
				if (item == null) {
					item = new View(parent.getContext()) {
						@Override
						public void draw(Canvas c) {
							drawnAt.put(getId(), y[0]);
						}
					};
					item.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
				}
				// Views are reused, so the id is reset to the position each time, which keys
				// drawnAt by item index.
				item.setId(position);
				return item;
			}
		});
		drag(gallery, 0);
		// Item tops are 10 + 120 × row minus the scroll. After 250, item 8 in row 2 is at 250 -
		// 250 = 0 and item 20 in row 5 is at 610 - 250 = 360.
		drag(gallery, -250); // rows 0 and 4 leave above: row 8 drawn at 0, row 20 at 360
		gallery.draw(canvas);
		assertEquals(0f, drawnAt.get(8), 0);
		assertEquals(360f, drawnAt.get(20), 0);

		// Scroll is now 190: item 8 is at 60, item 4 at 130 - 190 = -60, and item 20 at 420, past
		// the 360 px height.
		drag(gallery, 60); // row 4 comes back right above row 8, row 20 leaves below
		drawnAt.clear();
		gallery.draw(canvas);
		assertEquals(60f, drawnAt.get(8), 0);
		assertEquals(-60f, drawnAt.get(4), 0);
		assertEquals(null, drawnAt.get(20));

		// A further 400 leaves the scroll at -210: item 0 sits at 10 + 210 = 220 and item 4 at
		// 340, while item 8 at 460 is not drawn.
		drag(gallery, 400); // past the first item: a gap stays above row 0, rows 8 to 16 leave below
		drawnAt.clear();
		gallery.draw(canvas);
		assertEquals(220f, drawnAt.get(0), 0);
		assertEquals(340f, drawnAt.get(4), 0);
		assertEquals(null, drawnAt.get(8));
	}
}
