package com.sydetro.handyphoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The editor's own views, made as the app makes them, shown in an activity and driven by timed touches. */
@RunWith(RobolectricTestRunner.class)
public class EditorViewsTest {

	private Activity a;

	@Before
	public void activity() {
		a = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Shows the view alone in the activity, at that size, and lets it lay out and draw. */
	private <V extends View> V show(V view, int width, int height) {
		FrameLayout root = new FrameLayout(a);
		root.addView(view, width, height);
		a.setContentView(root);
		frames(100);
		return view;
	}

	/** Lets that much time pass as a screen would: a frame every 16 ms, laid out and drawn. */
	private void frames(long ms) {
		for (long t = 0; t < ms; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			draw();
		}
	}

	/** Draws the activity's views, which the looper here lays out but does not draw; returns what was drawn. */
	private Canvas draw() {
		View screen = a.getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		screen.draw(canvas);
		return canvas;
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	// PageView

	/** Pages 300 px wide in a pager 1000 px wide, three in sight, as DialogSettings makes them: no background. */
	private PageView pager(int count) {
		PageView pages = new PageView(a);
		pages.setPageSize(300, 300);
		for (int i = 0; i < count; i++) {
			View page = new FrameLayout(a);
			page.setLayoutParams(new LinearLayout.LayoutParams(300, 300));
			pages.addView(page);
		}
		return show(pages, 1000, 300);
	}

	private int stackLeft(PageView pages) {
		draw();
		return pages.getChildAt(0).getLeft();
	}

	/** A finger put down at x 900 and moved to x. */
	private void press(PageView pages, float x) {
		touch(pages, MotionEvent.ACTION_DOWN, 900, 100);
		touch(pages, MotionEvent.ACTION_MOVE, x, 100);
		frames(50);
	}

	/** A drag from x 900 to x, held there for that long before the release. */
	private void drag(PageView pages, float x, long held) {
		press(pages, x);
		frames(held);
		touch(pages, MotionEvent.ACTION_UP, x, 100);
		frames(1000);
	}

	@Test
	public void pagesFollowTheFingerThroughALayoutPass() {
		PageView pages = pager(10);
		press(pages, 700);
		assertEquals(-190, stackLeft(pages)); // 200 px less the 10 px that still count as a tap
		pages.requestLayout();
		touch(pages, MotionEvent.ACTION_MOVE, 650, 100);
		frames(50);
		assertEquals(-240, stackLeft(pages));
	}

	@Test
	public void aSlowDragOfMoreThanAPageTurnsOnePage() {
		PageView pages = pager(10);
		drag(pages, 500, 500);
		assertEquals(1, pages.getCurrentPageIndex());
		assertEquals(-300, stackLeft(pages));
	}

	@Test
	public void aCancelledDragSettlesBackAndATapKeepsDisabledSwipingOff() {
		PageView pages = pager(10);
		press(pages, 700);
		touch(pages, MotionEvent.ACTION_CANCEL, 700, 100);
		frames(1000);
		assertEquals(0, stackLeft(pages));

		drag(pages, 900, 100); // a tap
		pages.setEnableSwipingPages(false);
		press(pages, 500);
		assertEquals(0, stackLeft(pages));
	}

	@Test
	public void fewerPagesThanFitStayOnTheFirstAndTellOnlyTheirOwnIndexes() {
		PageView pages = pager(2);
		int[][] told = new int[1][];
		pages.setOnPageScrollListener((visible, count) -> told[0] = visible);
		drag(pages, 900, 100); // a tap
		assertArrayEquals(new int[] {0, 1}, told[0]);
		assertEquals(0, pages.getCurrentPageIndex());
		assertEquals(0, stackLeft(pages));
	}

	@Test
	public void removingAllPagesLeavesAPagerThatLaysOutAndTakesNewPages() {
		PageView pages = pager(3);
		pages.removeAllPages();
		frames(100);
		pages.addView(new FrameLayout(a), new FrameLayout.LayoutParams(300, 300));
		frames(100);
		assertEquals(1, pages.getPagesCount());
		assertEquals(300, pages.getPageAt(0).getWidth());
	}

	// PathMenu

	/** The tell menu as FirstScreenMenu makes it, but with no background: a main button and an item for each action. */
	private PathMenu menu(Runnable... actions) {
		PathMenu menu = new PathMenu(a);
		menu.setElementSizes(100, 60, 102);
		menu.setMargins(20, 0, 0, 20);
		ImageView button = new ImageView(a);
		button.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		menu.setMainMenuButton(button, null);
		for (Runnable action : actions)
			menu.addMenuItem(new ImageView(a), action);
		return show(menu, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Test
	public void theOpenMenuDrawsItsArcAndClosingFliesEachItemFromItsPlaceIntoTheButton() {
		PathMenu menu = menu(null, null, null);
		menu.performMainButtonClick();
		frames(1000);
		View item = menu.getChildAt(0);
		View button = menu.getChildAt(3);
		assertTrue(shadowOf(draw()).getDescription().contains("drawable/submenu_separator"));

		menu.performMainButtonClick();
		Animation close = item.getAnimation();
		close.initialize(item.getWidth(), item.getHeight(), menu.getWidth(), menu.getHeight());
		Transformation t = new Transformation();
		long start = SystemClock.uptimeMillis();
		close.getTransformation(start, t);
		float[] at = new float[9];
		t.getMatrix().getValues(at);
		assertEquals(0, at[Matrix.MTRANS_X], 0);
		assertEquals(0, at[Matrix.MTRANS_Y], 0);
		close.getTransformation(start + close.getDuration(), t);
		t.getMatrix().getValues(at);
		assertEquals(button.getLeft() + button.getWidth() / 2 - item.getWidth() / 2, item.getLeft() + at[Matrix.MTRANS_X], 0);
		assertEquals(button.getTop() + button.getHeight() / 2, item.getTop() + at[Matrix.MTRANS_Y], 0);
	}

	@Test
	public void aQuickTapOnAnItemRightAfterADragRunsItsAction() {
		int[] runs = new int[1];
		PathMenu menu = menu(() -> runs[0]++, null);
		menu.performMainButtonClick();
		frames(1000);
		View item = menu.getChildAt(0);
		touch(item, MotionEvent.ACTION_DOWN, 30, 30);
		touch(item, MotionEvent.ACTION_MOVE, 60, 50);
		touch(item, MotionEvent.ACTION_UP, 60, 50);
		frames(2000); // the arc eases back
		touch(item, MotionEvent.ACTION_DOWN, 30, 30);
		touch(item, MotionEvent.ACTION_UP, 30, 30);
		assertEquals(1, runs[0]);
	}

	@Test
	public void aMenuLaidOutBeforeItsItemsAreAddedShowsThemWhenOpened() {
		PathMenu menu = menu();
		menu.addMenuItem(new ImageView(a), null);
		menu.performMainButtonClick();
		frames(1000);
		assertEquals(View.VISIBLE, menu.getChildAt(0).getVisibility());
	}

	// SlidingView

	/** Ten items 100 px high in a panel 300 px high, as HistoryMaker makes the list: its params match the panel. */
	private SlidingView list() {
		SlidingView list = new SlidingView(a);
		list.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		list.setItemSize(ViewGroup.LayoutParams.MATCH_PARENT, 100);
		for (int i = 0; i < 10; i++) {
			View item = new FrameLayout(a);
			item.setLayoutParams(new LinearLayout.LayoutParams(100, 100));
			list.addView(item);
		}
		FrameLayout panel = new FrameLayout(a);
		panel.addView(list);
		show(panel, 100, 300);
		return list;
	}

	private int listTop(SlidingView list) {
		draw();
		return list.getChildAt(0).getTop();
	}

	/** A drag of the list from y 250 to y, released that long after it moved. */
	private void swipe(SlidingView list, float y, long held) {
		touch(list, MotionEvent.ACTION_DOWN, 50, 250);
		touch(list, MotionEvent.ACTION_MOVE, 50, y);
		ShadowSystemClock.advanceBy(Duration.ofMillis(held));
		touch(list, MotionEvent.ACTION_UP, 50, y);
	}

	@Test
	public void aFlingCutShortAtTheEndRunsOnTowardItAndSettlesOnTheLastItem() {
		SlidingView list = list();
		swipe(list, -50, 500); // slow: the list stays where it is let go
		swipe(list, -50, 10); // fast, from -600: a fling, cut to stop a quarter item past the end
		Animation fling = list.getChildAt(0).getAnimation(); // its frames, by hand
		long start = SystemClock.uptimeMillis();
		fling.getTransformation(start, new Transformation());
		fling.getTransformation(start + fling.getDuration() / 2, new Transformation());
		int halfway = listTop(list);
		assertTrue(halfway < -600 && halfway > -725);
		fling.getTransformation(start + fling.getDuration(), new Transformation());
		frames(1000);
		assertEquals(-700, listTop(list));
	}

	@Test
	public void aListThatMatchesItsPanelScrollsTheSelectedItemIntoView() {
		SlidingView list = list();
		list.deselectAllExceptOne(5);
		list.scrollToSelectedItem();
		frames(1000);
		assertEquals(-300, listTop(list)); // item 5 ends the panel
	}
}
