/*
 * Builds and drives a scrolling panel of texture thumbnails inside a SlidingView.
 * fillTexturesPanel recycles the previous bitmaps, sizes the slider for the orientation, and loads
 * one bitmap per texture name through refreshResources. Each bitmap is wrapped in a StackView that
 * layers a pressed-state image under a hidden wait-cursor overlay, and a tap stores the tapped
 * child's index in m_texture_to_apply for callers to read. showWaitCursors and hideWaitCursors
 * switch that overlay on every item after the first; hideWaitCursors reloads the bitmaps first so
 * each item gets a rebuilt image. The static helpers slide a whole panel in or out.
 */
package com.sydetro.handyphoto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sydetro.handyphoto.enums.PEAction;
import com.sydetro.handyphoto.utils.ResUtils;

public class TexturePanelMaker {

    /**
     * Length in milliseconds of the panel slide-in and slide-out animations.
     */
    private static final long KAnimationDuration = 300;

    private Bitmap[] m_bitmaps;
    private String[] m_names;
    private Context m_context;
    private Resources m_resources;

    private int m_item_size = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int m_margins;
    private int m_visible_items_count = 4;

    /**
     * Index of the last tapped item, or -1 until a tap; callers read it and can reset it through
     * the accessors.
     */
    private int m_texture_to_apply = -1;

    public TexturePanelMaker(Context context) {
	m_context = context;
	m_resources = context.getResources();

	// Converts 2 dp to pixels; this margin is applied on every side of each item.
	m_margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, m_resources.getDisplayMetrics());

	int icon_size = ResUtils.getResourceSize(context, R.drawable.tex_selected).width;
	// One cell is the selection icon width plus a margin on both sides; for example, a 60 px icon
	// with 3 px margins gives a 66 px cell.
	m_item_size = icon_size + 2 * m_margins;
    }

    public int getTextureIndexToApply() {
	return m_texture_to_apply;
    }

    public void setTextureIndexToApply(int value) {
	m_texture_to_apply = value;
    }

    /**
     * Recycles every non-null bitmap but keeps the array, so its entries must not be drawn again
     * until refreshResources replaces the array.
     */
    public void recycle() {
	if (m_bitmaps == null) {
	    return;
	}
	for (int i = 0, size = m_bitmaps.length; i < size; i++) {
	    if (m_bitmaps[i] != null) {
		m_bitmaps[i].recycle();
	    }
	}
    }

    public void fillTexturesPanel(final SlidingView slider, int orientation, String[] texture_names) {

	// Old bitmaps are freed before the new set is loaded, and the slider's size and orientation
	// are set before any child is added.
	recycle();
	changeOrientation(slider, orientation);

	slider.setItemSize(m_item_size, m_item_size);
	slider.removeAllViews();

	m_names = texture_names;
	refreshResources(slider);

	// m_bitmaps was sized from the same names, so index i is valid in both arrays.
	for (int i = 0, size = m_names.length; i < size; i++) {
	    slider.addView(getImage(m_bitmaps[i]));
	}

	slider.addOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Records the clicked view's position among the slider's children, which were added in
		// texture-name order.
		m_texture_to_apply = slider.indexOfChild(v);
	    }
	});
    }

    /**
     * Picks a bitmap for each name. A bundled drawable is decoded when found. With no drawable,
     * the missing-texture icon is used when doAction(KIsExpansionFilesExist) returned 0; otherwise
     * HandyPhotoLib.getBitmap is tried, but only for indices above 0. Any null result falls back
     * to the missing icon, so no entry stays null.
     */
    private void refreshResources(SlidingView slider) {
	int names_size = m_names.length;
	m_bitmaps = new Bitmap[names_size];

	boolean is_on_device = HandyPhotoLib.doAction(PEAction.KIsExpansionFilesExist) == 0;
	for (int i = 0; i < names_size; i++) {
	    // A result of 0 means no drawable with this name exists.
	    int resId = ViewCommon.findDrawableResourceByName(m_context, m_names[i], ".png");

	    if (resId == 0 && is_on_device) {
		m_bitmaps[i] = BitmapFactory.decodeResource(m_resources, R.drawable.tex_missed_icon);
	    } else {
		if (resId == 0 && !is_on_device && i > 0) {
		    m_bitmaps[i] = HandyPhotoLib.getBitmap(m_names[i]);
		} else if (resId != 0) {
		    m_bitmaps[i] = BitmapFactory.decodeResource(m_resources, resId);
		}
	    }

	    if (m_bitmaps[i] == null) {
		m_bitmaps[i] = BitmapFactory.decodeResource(m_resources, R.drawable.tex_missed_icon);
	    }

	}
    }

    public void setVisibleItemsCount(int value) {
	m_visible_items_count = value;
    }

    public void changeOrientation(SlidingView slider, int orientation) {
	// Vertical panels get a fixed height and wrap their width, and horizontal panels the reverse;
	// four visible 66 px cells give 264 px.
	int slider_width = orientation == LinearLayout.VERTICAL ? ViewGroup.LayoutParams.WRAP_CONTENT : m_item_size * m_visible_items_count;
	int slider_height = orientation == LinearLayout.VERTICAL ? m_item_size * m_visible_items_count : ViewGroup.LayoutParams.WRAP_CONTENT;

	// The slider must already have layout params, because this code writes to them without a null
	// check.
	ViewGroup.LayoutParams lp = slider.getLayoutParams();
	lp.width = slider_width;
	lp.height = slider_height;
	slider.setLayoutParams(lp);
	slider.setOrientation(orientation);
    }

    /**
     * Builds the overlay: a wrapper of item size with the missing-texture background holds a
     * padded frame with a frame image and a dot image, each half the item size; a 64x64 item gives
     * 32x32 images and 16 px padding.
     */
    private View createWaitCursor(int item_width, int item_height) {

	FrameLayout.LayoutParams ll = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	FrameLayout main = new FrameLayout(m_context);
	main.setLayoutParams(ll);

	FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(item_width / 2, item_height / 2);
	ll.gravity = Gravity.CENTER;

	ImageView image = new ImageView(m_context);
	image.setBackgroundResource(R.drawable.frame);
	image.setLayoutParams(p);

	ImageView dot = new ImageView(m_context);
	dot.setBackgroundResource(R.drawable.dot_on_frame);
	dot.setLayoutParams(p);

	main.addView(image);
	main.addView(dot);

	int padding = Math.max(item_width, item_height) / 4;
	main.setPadding(padding, padding, padding, padding);

	FrameLayout wrapper = new FrameLayout(m_context);
	wrapper.setLayoutParams(new FrameLayout.LayoutParams(item_width, item_height));

	wrapper.addView(main);
	wrapper.setBackgroundResource(R.drawable.tex_missed_icon);
	return wrapper;

    }

    /**
     * Sizes the item to the selection icon, not to the bitmap. When pressed, it draws the bitmap
     * with the selection image layered on top, and in every other state the plain bitmap. The
     * empty state set matches any state, so it must be added after the pressed entry.
     */
    @SuppressLint("NewApi")
    private View getImage(final Bitmap bitmap) {

	Bitmap selected = BitmapFactory.decodeResource(m_resources, R.drawable.tex_selected);

	Drawable not_selected_drawable = new BitmapDrawable(m_resources, bitmap);
	Drawable selected_drawable = new BitmapDrawable(m_resources, selected);

	Drawable[] selected_drawables = new Drawable[] { not_selected_drawable, selected_drawable };
	LayerDrawable selected_layer_drawable = new LayerDrawable(selected_drawables);

	StateListDrawable selector = new StateListDrawable();
	selector.addState(new int[] { android.R.attr.state_pressed }, selected_layer_drawable);
	selector.addState(new int[] {}, not_selected_drawable);

	int selected_width = selected.getWidth();
	int selected_height = selected.getHeight();

	View image = new View(m_context);
	LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(selected_width, selected_height);
	ll.setMargins(m_margins, m_margins, m_margins, m_margins);
	ll.gravity = Gravity.CENTER_HORIZONTAL;
	image.setLayoutParams(ll);

	// setBackground exists only from API 16, so older devices use setBackgroundDrawable.
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	    image.setBackgroundDrawable(selector);
	} else {
	    image.setBackground(selector);
	}

	StackView main = new StackView(m_context);
	// The same LayoutParams object, with margins and centering, is shared by the inner view and
	// its StackView.
	main.setLayoutParams(ll);
	main.addFirstView(image);
	main.addSecondView(createWaitCursor(selected_width, selected_height));
	main.hideSecondView();
	return main;
    }

    public void showWaitCursors(SlidingView panel) {
	if (panel == null) {
	    return;
	}
	int size = panel.getChildViewCount();
	// The loop starts at 1, so the first item never shows a wait cursor.
	for (int i = 1; i < size; i++) {
	    showItemWaitCursor(panel, i);
	}
    }

    public void hideWaitCursors(SlidingView panel) {
	if (panel == null) {
	    return;
	}
	// Bitmaps are reloaded first because hideItemWaitCursor rebuilds each item's image from
	// m_bitmaps by child index.
	refreshResources(panel);
	int size = panel.getChildViewCount();
	for (int i = 1; i < size; i++) {
	    hideItemWaitCursor(panel, i);
	}
    }

    /**
     * Acts only on StackView children within range: it disables the item, then shows its overlay
     * and runs wait_animation on the overlay's inner frame.
     */
    private void showItemWaitCursor(SlidingView vp, int index) {
	int size = vp.getChildViewCount();
	if (size == 0) {
	    return;
	}
	if (index >= 0 && index < size) {
	    View item = vp.getChildView(index);
	    if (item instanceof StackView) {
		item.setEnabled(false);
		StackView stackView = (StackView) item;
		Animation animation = AnimationUtils.loadAnimation(m_context, R.anim.wait_animation);

		stackView.showSecondViewWithAnimation(animation);
	    }
	}
    }

    private void hideItemWaitCursor(SlidingView vp, int index) {
	int size = vp.getChildViewCount();
	if (size == 0) {
	    return;
	}
	if (index >= 0 && index < size) {

	    View item = vp.getChildView(index);
	    if (item instanceof StackView) {

		item.setEnabled(true);

		// Index 0 and children with no matching bitmap are only logged and keep their old image,
		// but their overlay is still hidden.
		boolean valid_index = index > 0 && index < m_bitmaps.length;

		if (valid_index) {
		    ((StackView) item).addFirstView(getImage(m_bitmaps[index]));
		} else {
		    SystemOperations.d("index = " + index + " size = " + m_bitmaps.length);
		}
		((StackView) item).hideSecondView();
	    }
	}
    }

    /**
     * FrameLayout holding at most two children. refresh rebuilds them from the two fields, so
     * after any setter m_view_1 is drawn beneath m_view_2.
     */
    private class StackView extends FrameLayout {

	private View m_view_1;
	private View m_view_2;

	public StackView(Context context) {
	    super(context);
	}

	private void refresh() {
	    removeAllViews();
	    if (m_view_1 != null) {
		addView(m_view_1);
	    }

	    if (m_view_2 != null) {
		addView(m_view_2);
	    }
	}

	public void addFirstView(View v) {
	    m_view_1 = v;
	    refresh();
	}

	public void addSecondView(View v) {
	    m_view_2 = v;
	    refresh();
	}

	public void showFirstView() {
	    if (m_view_1 != null && m_view_1.getVisibility() != View.VISIBLE) {
		m_view_1.setVisibility(View.VISIBLE);
	    }
	}

	public void showSecondView() {
	    if (m_view_2 != null && m_view_2.getVisibility() != View.VISIBLE) {
		m_view_2.setVisibility(View.VISIBLE);
	    }
	}

	public void showFirstViewWithAnimation(Animation animation) {
	    showFirstView();

	    if (m_view_1 != null) {
		if (animation != null) {
		    m_view_1.startAnimation(animation);
		}
	    }
	}

	/**
	 * Animates the first child of the second view (for an overlay from createWaitCursor, the
	 * padded inner frame) rather than the view itself; a second view that is not a ViewGroup is
	 * shown without animation.
	 */
	public void showSecondViewWithAnimation(Animation animation) {
	    showSecondView();

	    if (m_view_2 != null && m_view_2 instanceof ViewGroup) {
		if (animation != null) {
		    ((ViewGroup) m_view_2).getChildAt(0).startAnimation(animation);
		}
	    }
	}

	public void hideFirstView() {
	    if (m_view_1 != null && m_view_1.getVisibility() == View.VISIBLE) {
		m_view_1.setVisibility(View.INVISIBLE);
	    }
	}

	/**
	 * Uses INVISIBLE, so the hidden view keeps its layout space.
	 */
	public void hideSecondView() {
	    if (m_view_2 != null && m_view_2.getVisibility() == View.VISIBLE) {
		m_view_2.setVisibility(View.INVISIBLE);
	    }
	}
    }

    /**
     * Slides the panel in from an offset of 1.2 times its own size: from the right for a vertical
     * panel, from below for a horizontal one, ending at its normal position.
     */
    public static void showWithAnimation(View panel, int orientation) {
	float from_x = 0;
	float from_y = orientation == LinearLayout.VERTICAL ? 0 : 1.2f;

	if (orientation == LinearLayout.VERTICAL) {
	    from_x = 1.2f;
	    from_y = 0;
	}

	TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, from_x, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,

	from_y, Animation.RELATIVE_TO_SELF, 0);
	anim.setRepeatCount(0);
	anim.setDuration(KAnimationDuration);
	panel.startAnimation(anim);
	panel.setVisibility(View.VISIBLE);
    }

    /**
     * Slides the panel out to the same offset that showWithAnimation starts from, and marks it
     * INVISIBLE as soon as the animation starts.
     */
    public static void hideWithAnimation(View panel, int orientation) {
	float from_x = 0;
	float from_y = orientation == LinearLayout.VERTICAL ? 0 : 1.2f;

	if (orientation == LinearLayout.VERTICAL) {
	    from_x = 1.2f;
	    from_y = 0;
	}

	TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, from_x, Animation.RELATIVE_TO_SELF,
	    0, Animation.RELATIVE_TO_SELF, from_y);
	anim.setRepeatCount(0);
	anim.setDuration(KAnimationDuration);
	panel.startAnimation(anim);
	panel.setVisibility(View.INVISIBLE);
    }
}
