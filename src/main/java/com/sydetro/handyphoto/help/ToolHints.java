/*
 * Shows help bubbles over a host view group and records in SharedPreferences which ones have been
 * shown. A request goes from showHint through an optional seen check to createHintView, where
 * handleGeneralHints fills a Hint's colour, size, arrow and margins, and only a hint that matched
 * a known id gets a view. attachHint puts that view into one full-screen overlay, which is added
 * to the host on demand, and keeps two maps between hash and view in step. Views leave through
 * detachHint, hideAllHints or recreateHints, all ending in removeView, which takes the overlay off
 * the host once only the shut-off button is left in it.
 */
package com.sydetro.handyphoto.help;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sydetro.handyphoto.R;
import com.sydetro.handyphoto.Settings;
import com.sydetro.handyphoto.ViewCommon;
import com.sydetro.handyphoto.utils.Fonts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

abstract public class ToolHints
{
    abstract public boolean needToUpdateOnOrientationChange();

    /**
     * Called from the constructor to choose the left-menu offsets, so it runs before any subclass
     * constructor body and must not rely on subclass fields.
     */
    abstract public boolean hasPartialApply();

    /**
     * Host for the overlay; its context and resources feed every size and device check, so it must
     * be set before isTablet or dpToPx are called.
     */
    private ViewGroup m_root;
    /**
     * The shared full-screen overlay that holds every visible hint view and, if requested, the
     * shut-off button.
     */
    private ViewGroup m_hint_layout;
    /**
     * Per-tool store, named after the runtime class, so each subclass keeps its own seen flags.
     */
    private SharedPreferences m_prefs;
    /**
     * Store shared by all tools for the hints listed in GeneralHints, so seeing one of them in one
     * tool counts everywhere.
     */
    private SharedPreferences m_general_prefs;

    /**
     * Pixel offsets of hints that point at the left menu, chosen once in the constructor from
     * device type and hasPartialApply.
     */
    protected final int KLeftMenuHintX;
    protected final int KLeftMenuHintY;

    /**
     * Inverse of the next map; both are written together in attachHint and cleared together in
     * removeView, so a hash is on screen exactly when it is a key here.
     */
    private HashMap<Integer, View> m_visible_hash_view_map;
    private HashMap<View, Integer> m_visible_view_hash_map;

    /**
     * Either may be null, in which case hints appear and vanish with no animation.
     */
    private Animation m_animation_in;
    private Animation m_animation_out;

    /**
     * Set while a hide-all is pending and cleared once removeAllHints has run, so repeated touches
     * start only one removal.
     */
    private volatile boolean m_hide_hints_called;

    /**
     * Told after every removeAllHints pass.
     */
    private List<OnHintsRemovedListener> m_hints_removed_listeners;

    /**
     * Backed by an ArrayList, so registering the same listener twice makes it fire twice, and
     * unregistering removes one entry.
     */
    public final void registerOnHintsRemovedListener(OnHintsRemovedListener listener) { m_hints_removed_listeners.add(listener);    }
    public final void unregisterOnHintsRemovedListener(OnHintsRemovedListener listener) { m_hints_removed_listeners.remove(listener); }

    /**
     * Any colour other than Red selects the blue drawables.
     */
    public static enum BubbleColor  { Red, Blue }
    public static enum BubbleSize   { Big, Medium, Small }
    /**
     * None means no arrow image is added and the hint view takes the bubble's own size.
     */
    public static enum ArrowDirection { LeftTop, LeftBottom, RightTop, RightBottom, None  }

    /**
     * Carries the text ids, an optional image and the layout fields that handleGeneralHints or a
     * subclass sets before the view is built.
     */
    public static class Hint
    {
        public BubbleColor bubble_color;
        public BubbleSize bubble_size;

        public final int image_id;
        /**
         * One or more string resource ids; getText reads index 0, so it needs at least one entry.
         */
        private final int[] string_id;

        /**
         * Becomes true the first time match succeeds and is never cleared again.
         */
        private boolean handled;

        /**
         * Package-visible layout inputs; margins are in pixels, already converted by dpToPx.
         */
        ArrowDirection arrow_direction;
        int gravity;

        int margin_left;
        int margin_right;
        int margin_top;
        int margin_bottom;

        /**
         * In dp; positive values become a bottom margin on the text, negative ones a top margin.
         */
        int text_vertical_offset;

        /**
         * Clears placement only; colour, size and text offset stay, which matters when the same
         * Hint is laid out again by recreateHints.
         */
        protected void resetPosition()
        {
            gravity = 0;

            margin_left = margin_right = margin_top = margin_bottom = 0;

            arrow_direction = ArrowDirection.None;
        }

        /**
         * The array is kept as passed, not copied, so later changes to it change the text and
         * hash.
         */
        public Hint(int[] text)
        {
            bubble_color = BubbleColor.Red;
            bubble_size = BubbleSize.Big;

            this.arrow_direction = ArrowDirection.LeftTop;

            string_id = text;
            this.image_id = -1;

            handled = false;
        }

        /**
         * An image_id of -1, as the other constructors pass, means no image, since createBubble
         * only adds one for values above zero.
         */
        public Hint(int text, int image_id)
        {
            bubble_color = BubbleColor.Red;
            bubble_size = BubbleSize.Big;

            this.arrow_direction = ArrowDirection.LeftTop;

            string_id = new int[1];
            string_id[0] = text;
            this.image_id = image_id;

            handled = false;
        }

        public Hint(int string_id)
        {
            this(string_id, -1);
        }

        /**
         * Joins every string with a blank line between them, e.g. ids for "A" and "B" give
         * "A\n\nB"; if the first lookup is null, nothing is appended and null is returned.
         */
        public String getText(Resources resources)
        {
            String result = null;
            int count = string_id.length;

            result = (String)resources.getText(string_id[0]);
            for (int i = 1; i < count; ++i)
            {
                if (result != null)
                    result += "\n\n" + (String)(resources.getText(string_id[i]));
            }

            return result;
        }

        /**
         * A single id is its own hash; several ids are summed, e.g. ids 3 and 5 give 8, so
         * different sets with equal sums share a hash and thus one seen flag and one visible slot.
         */
        public Integer getHash()
        {
            if ( string_id.length == 1) return string_id[0];

            int result = 0;
            int count = string_id.length;

            for (int i = 0; i < count; ++i)
                result += string_id[i];

            return result;
        }

        /**
         * Has a side effect: the first successful match marks the hint handled for good, while
         * later calls just compare, so a chain of match calls can turn handled on but never off.
         */
        public boolean match(int hash)
        {
            if (handled)
                return getHash() == hash;
            else
                handled = getHash() == hash;

            return handled;
        }

        public boolean isHandled() { return handled; }
    };

    /**
     * Ids of the hints whose layout handleGeneralHints supplies; a single-id Hint built from one
     * of these has that id as its hash.
     */
    public static final int KZoomByDoubleTap = R.string.ios_zoom_your_photo_to_100_by_a_double_tapd_2_len43;

    public static final int KMarkColorsToApply = R.string.ios_mark_colors_to_apply_the_effect_tod_len35;

    public static final int KAdjustTheGradientWidth = R.string.ios_adjust_the_gradient_width_invert_the_effect_or_use_the_color_picking_moded_2_len80;

    public static final int KSmartApplicationMode = R.string.ios_adjust_the_gradient_width_invert_the_effect_or_use_the_smart_application_moded_2_len83;

    public static final int KSelectMode = R.string.ios_select_the_brush_or_eraser_mode_invert_the_effect_or_turn_on_off_the_maskd_2_len79;

    public static final int KUseMaskOrGradient = R.string.ios_use_one_of_the_following_modesc_linear_gradient_mask_elliptical_gradient_mask_or_masking_brush_2_len99;

    public static final int KWithoutFilter = R.string.ios_to_see_your_photo_without_the_filter_tap_the_filter_button_once_mored_len72;
    public static final int KWithoutTexture = R.string.ios_to_see_your_photo_without_the_texture_tap_the_texture_button_once_mored_len74;
    public static final int KWithoutFrame = R.string.ios_to_see_your_photo_without_the_frame_tap_the_frame_button_once_mored_len70;

    public static final int KAdjustFilter = R.string.ios_a_menu_to_adjust_the_filter_is_hidden_behind_this_buttond_len58;
    public static final int KAdjustTexture = R.string.ios_a_menu_to_adjust_the_texture_is_hidden_behind_this_buttond_2_len61;
    public static final int KAdjustFrame = R.string.ios_a_menu_to_adjust_the_frame_is_hidden_behind_this_buttond_2_len59;

    public static final int KAdjustFilterWithThisMenu = R.string.ios_adjust_the_filter_with_this_menu_2_len34;
    public static final int KAdjustTextureWithThisMenu = R.string.ios_adjust_the_texture_with_this_menu_2_len35;
    public static final int KAdjustFrameWithThisMenu = R.string.ios_adjust_the_frame_with_this_menu_2_len33;

    /**
     * Listing that decides which store holds a hint's seen flag.
     */
    private static final int[] GeneralHints =
    {
            KZoomByDoubleTap,
            KMarkColorsToApply,
            KAdjustTheGradientWidth,
            KSmartApplicationMode,
            KSelectMode,
            KUseMaskOrGradient,
            KWithoutFilter,
            KWithoutTexture,
            KWithoutFrame,
            KAdjustFilter,
            KAdjustTexture,
            KAdjustFrame,
            KAdjustFilterWithThisMenu,
            KAdjustTextureWithThisMenu,
            KAdjustFrameWithThisMenu
    };

    /**
     * Calls match for each entry, so a general hint is also left marked handled as a side effect.
     */
    private static boolean isGeneralHint(Hint hint)
    {
        final int count = GeneralHints.length;
        for (int i=0; i<count; ++i)
            if ( hint.match(GeneralHints[i]) ) return true;

        return false;
    }

    /**
     * Values returned by getOrientation.
     */
    protected final int KOrientationPortrait  = 0;
    protected final int KOrientationLandscape = 1;

    protected final boolean isTablet()
    {
        return ViewCommon.isThisATablet(m_root.getContext());
    }

    protected final boolean isSmallTablet()
    {
        if (!isTablet()) return false;

        return ViewCommon.isThisASmallTablet(m_root.getContext());
    }

    /**
     * Compares current display pixels, so a square display counts as portrait and the result
     * follows rotation.
     */
    protected final int getOrientation()
    {
        Context context = m_root.getContext();
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        boolean is_landscape = dm.widthPixels > dm.heightPixels;

        if ( is_landscape ) return KOrientationLandscape;

        return KOrientationPortrait;
    }

    /**
     * File name of the store shared by every tool.
     */
    private final String KGeneralPrefs = "ToolHintsPrefs";

    /**
     * Picks the left-menu offsets, e.g. 190 by 170 dp on a tablet without partial apply and 110 dp
     * both ways on a phone without it, converted to pixels at the current density.
     */
    @SuppressLint("UseSparseArrays")
    public ToolHints(Context context, ViewGroup root, Animation animation_in, Animation animation_out, boolean show_shutoff_button)
    {
        m_prefs = context.getSharedPreferences(this.getClass().getName(), Context.MODE_PRIVATE);
        m_general_prefs = context.getSharedPreferences(KGeneralPrefs, Context.MODE_PRIVATE);
        m_root = root;
        // Building the overlay here does not add it to the host; attachHint does that when the
        // first hint appears.
        m_hint_layout = createHintLayout(context, show_shutoff_button);
        m_visible_hash_view_map = new HashMap<>();
        m_visible_view_hash_map = new HashMap<>();

        m_animation_in = animation_in;
        m_animation_out = animation_out;

        if ( isTablet() )
        {
          if ( hasPartialApply() )
          {
            KLeftMenuHintX = KLeftMenuHintY = dpToPx(190.0f);
          }
          else
          {
            KLeftMenuHintX = dpToPx(190.0f);
            KLeftMenuHintY = dpToPx(170.0f);
          }
        }
        else
        {
          if ( hasPartialApply() )
            KLeftMenuHintX = KLeftMenuHintY = dpToPx(120.0f);
          else
            KLeftMenuHintX = KLeftMenuHintY = dpToPx(110.0f);
        }

        m_hints_removed_listeners = new ArrayList<>();
    }


    /**
     * Without animations, hints show at once and hideAllHints posts the removal instead of waiting
     * for an animation end.
     */
    public ToolHints(Context context, ViewGroup root, boolean show_shutoff_button)
    {
        this(context, root, null, null, show_shutoff_button);
    }

    /**
     * The overlay fills its parent, carries the shadow background and swallows every touch, since
     * onTouch returns true; any touch hides all hints instead of reaching the views below.
     */
    private ViewGroup createHintLayout(Context context, boolean show_shutoff_button)
    {
        final FrameLayout layout = new FrameLayout(context);
        layout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        layout.setBackgroundResource(R.drawable.shadow);

        if ( show_shutoff_button )
        {
          layout.addView( createDisableHintsButton(context, layout) );
        }

        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                hideAllHints();
                return true;
            }
        });

        return layout;
    }

    /**
     * Inflated with its layout params taken from the overlay but not attached; the caller adds it.
     */
    private View createDisableHintsButton(final Context context, ViewGroup root)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View btn = inflater.inflate(R.layout.view_disable_hints, root , false);

        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stores the setting and commits it before hiding, then removes the button itself,
                // after which removeView no longer has a button to leave out of its count.
                Settings.setDisableHints(context, true);
                Settings.commit();

                hideAllHints();
                m_hint_layout.removeView(btn);
            }
        });

        return btn;
    }


    protected final SharedPreferences getPreferences() { return m_prefs; }
    protected final ViewGroup getRoot() { return m_root; }

    /**
     * Only a hash not already on screen gets its view added, animated in and recorded as seen; the
     * view on screen stays mapped to it.
     */
    protected final void attachHint(Hint hint, View hint_view)
    {
        if ( !m_visible_hash_view_map.containsKey(hint.getHash()) )
        {
            m_visible_hash_view_map.put(hint.getHash(), hint_view);
            m_visible_view_hash_map.put(hint_view, hint.getHash());

            // Only the first hint after the overlay was taken off adds it back to the host; adding
            // it while it already has a parent would throw.
            if ( m_hint_layout.getParent() != m_root )
                m_root.addView(m_hint_layout);

            m_hint_layout.addView(hint_view);

            hint_view.requestLayout();
            hint_view.invalidate();

            // The seen flag is written right after the view is shown, whether or not the caller
            // asked for a seen check.
            if ( m_animation_in != null ) hint_view.startAnimation(m_animation_in);

            markHintAsSeen(hint);
        }
    }

    /**
     * The key is the hash in hex, e.g. a hash of 255 is stored under "ff"; commit writes
     * synchronously before returning.
     */
    private void markHintAsSeen(Hint hint)
    {
       final SharedPreferences.Editor editor = isGeneralHint(hint) ? m_general_prefs.edit() : m_prefs.edit() ;

       editor.putBoolean(Integer.toHexString(hint.getHash()), true);
       editor.commit();
    }

    private boolean hasBeenSeen(Hint hint)
    {
      final int hash = hint.getHash();

      // Filter, texture and frame variants of the same hint are grouped: seeing any one of the
      // three counts as seeing all, e.g. a seen KWithoutTexture stops a checked KWithoutFilter
      // from showing.
      if ( isGeneralHint(hint) )
      {
          if (hash == KWithoutFilter || hash == KWithoutTexture  || hash == KWithoutFrame)
              return   m_general_prefs.getBoolean(Integer.toHexString(KWithoutFilter), false)  ||
                       m_general_prefs.getBoolean(Integer.toHexString(KWithoutTexture), false) ||
                       m_general_prefs.getBoolean(Integer.toHexString(KWithoutFrame), false);
          else
          if (hash == KAdjustFilter  || hash == KAdjustTexture || hash == KAdjustFrame )
              return   m_general_prefs.getBoolean(Integer.toHexString(KAdjustFilter), false)   ||
                       m_general_prefs.getBoolean(Integer.toHexString(KAdjustTexture), false)  ||
                       m_general_prefs.getBoolean(Integer.toHexString(KAdjustFrame), false);
          else
          if ( hash == KAdjustFilterWithThisMenu || hash == KAdjustTextureWithThisMenu || hash == KAdjustFrameWithThisMenu)
              return   m_general_prefs.getBoolean(Integer.toHexString(KAdjustFilterWithThisMenu), false)   ||
                       m_general_prefs.getBoolean(Integer.toHexString(KAdjustTextureWithThisMenu), false)  ||
                       m_general_prefs.getBoolean(Integer.toHexString(KAdjustFrameWithThisMenu), false);
          else
              return  m_general_prefs.getBoolean(Integer.toHexString(hash), false);
      }
      else
        return m_prefs.getBoolean(Integer.toHexString(hash), false);
    }

    /**
     * Does nothing when the hash is not on screen.
     */
    protected final void detachHint(Integer hash)
    {
        final View hint_view = m_visible_hash_view_map.get(hash);

        if ( hint_view != null )
        {
            if ( m_animation_out != null )
            {
                // The listener is set on the shared animation object, replacing any listener
                // already on it, including the one hideAllHints installs.
                m_animation_out.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation) { removeView(hint_view); }
                });

                hint_view.startAnimation(m_animation_out);
            }
            else
            {
                removeView(hint_view);
            }
        }
    }

    /**
     * Keeps both maps in step by looking up the hash through the view before clearing either
     * entry.
     */
    private final void removeView(View view)
    {
        m_hint_layout.removeView(view);
        Integer hash = m_visible_view_hash_map.get(view);
        m_visible_view_hash_map.remove(view);
        m_visible_hash_view_map.remove(hash);

        // The shut-off button lives in the same overlay, so it is left out of the count; when no
        // hint views remain, the overlay is taken off the host.
        View shutoff_button = m_hint_layout.findViewById(R.id.btnDisableHints);
        int count = m_hint_layout.getChildCount();

        if ( shutoff_button != null ) --count;

        if ( count < 1 )
            m_root.removeView(m_hint_layout);
    }

    public final void hideHint(Hint hint)
    {
        detachHint(hint.getHash());
    }

    /**
     * Animates the whole overlay out, not each hint, and removes every hint when the animation
     * ends.
     */
    public final synchronized void hideAllHints()
    {
        if ( !m_hide_hints_called )
        {
            m_hide_hints_called = true;

            if ( m_animation_out != null )
            {
                m_animation_out.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation) { }

                    @Override
                    public void onAnimationRepeat(Animation animation) { }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        removeAllHints();
                        m_hide_hints_called = false;
                    }
                });

                m_hint_layout.startAnimation(m_animation_out);
            }
            else
            {
                // Without an animation, removal is posted to the overlay's queue and so runs after
                // the current touch dispatch returns rather than inside it.
                m_hint_layout.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeAllHints();
                        m_hide_hints_called = false;
                    }
                });
            }
        }
    }

    /**
     * Rebuilds every visible hint from the Hint stored as each view's tag, so layout is worked out
     * again for the current orientation and device; animations are switched off meanwhile so
     * removal and re-adding happen at once.
     */
    public void  recreateHints()
    {
        Object[] orig_array = m_visible_hash_view_map.values().toArray();
        final int size = orig_array.length;

        // Every map value is a view, so all slots are filled before the loop below reads them.
        Hint[] hints_temp = new Hint[size];

        int i = 0;
        for (Object a : orig_array)
        {
            if ( a instanceof View)
            {
                hints_temp[i++] = (Hint)(((View)a).getTag());
            }
        }

        Animation animation_in_temp = m_animation_in;
        Animation animation_out_temp = m_animation_out;

        m_animation_in = null;
        m_animation_out = null;

        // Also fires the removed listeners, even though the same hints come straight back.
        removeAllHints();

        // Shown without the seen check, so hints already seen return, and their seen flags are
        // written again.
        for (int j = 0; j < size; j++) showHint(hints_temp[j]);

        m_hint_layout.requestLayout();
        m_hint_layout.invalidate();

        m_animation_in = animation_in_temp;
        m_animation_out = animation_out_temp;
    }

    /**
     * Copies the map values first because removeView deletes entries from that map while this loop
     * runs; listeners are told even when nothing was visible.
     */
    private void removeAllHints()
    {
      Object[] orig_array = m_visible_hash_view_map.values().toArray();
      for (Object a : orig_array)
      {
        if ( a instanceof View)
          removeView((View)a);
      }

      for (OnHintsRemovedListener listener: m_hints_removed_listeners)
          listener.onHintsRemoved();
    }

    public final boolean showHint(Hint hint)
    {
        return showHint(hint, false);
    }

    public final boolean showHint(Hint hint, boolean check_seen_flag)
    {
        return showHint(hint, check_seen_flag, true);
    }

    /**
     * Returns true when disabled or already seen, so callers treat those as handled; false only
     * when createHintView yields no view, and true again when a hint with the same hash is already
     * on screen, which attachHint then leaves unchanged.
     */
    public final boolean showHint(Hint hint, boolean check_seen_flag, boolean enabled)
    {
        if (!enabled) return true;

        if ( check_seen_flag && hasBeenSeen(hint) ) return true;

        View hint_view = createHintView(hint);

        if ( hint_view != null ) { attachHint(hint, hint_view);  return true; }

        return false;
    }

    public final synchronized boolean areHintsVisible()
    {
        return m_visible_hash_view_map.isEmpty() != true;
    }



    /**
     * Branches are tried in order and the first match wins; each sets only the fields it needs, so
     * fields set earlier on the same Hint can stay.
     */
    private void handleGeneralHints(Hint hint)
    {
        if ( hint.match(KZoomByDoubleTap) )
        {
            hint.bubble_size = BubbleSize.Big;
            hint.bubble_color = BubbleColor.Blue;

            hint.arrow_direction = ArrowDirection.None;
            hint.gravity = Gravity.CENTER;
        }
        else
            if ( hint.match(KMarkColorsToApply) && hint.image_id > 0 )
            {
                hint.bubble_size = BubbleSize.Big;
                hint.bubble_color = BubbleColor.Blue;
                hint.arrow_direction = ArrowDirection.None;
                hint.gravity = Gravity.CENTER;
            }
            else
            if ( hint.match(KAdjustTheGradientWidth) || hint.match(KSmartApplicationMode) || hint.match(KSelectMode) )
            {
                hint.bubble_size = BubbleSize.Big;
                hint.bubble_color = BubbleColor.Red;
                hint.arrow_direction = ArrowDirection.RightTop;
                hint.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

                if (isTablet())
                {
                    hint. margin_right = dpToPx(90.0f);
                    hint. margin_top = dpToPx(25.0f);

                    // Small tablets move the bubble a further 25 dp down, 50 dp in all.
                    if (isSmallTablet()) hint.margin_top += dpToPx(25.0f);
                }
                else
                {
                    hint.margin_right = dpToPx(60.0f);
                    hint.margin_top = dpToPx(35.0f);
                }

                // German text gets 10 dp lifted off the bubble bottom through the text offset.
                if ( m_root.getContext().getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase(Locale.GERMAN.getLanguage()) )
                    hint.text_vertical_offset = 10;
            }
            else
            if ( hint.match(KUseMaskOrGradient) )
            {
                hint.bubble_size = BubbleSize.Big;
                hint.bubble_color = BubbleColor.Red;

                if (isTablet())
                {
                    hint.arrow_direction = ArrowDirection.LeftBottom;

                    hint.margin_left = KLeftMenuHintX;
                    hint.margin_bottom = KLeftMenuHintY;
                    hint.gravity = Gravity.LEFT | Gravity.BOTTOM;
                }
                else
                {
                    hint.arrow_direction = ArrowDirection.None;
                    hint.gravity = Gravity.CENTER;
                }
            }
            else
            if ( hint.match(KWithoutFilter) || hint.match(KWithoutTexture) || hint.match(KWithoutFrame) )
            {
                // Resetting first clears the top and left margins, since the two cases below set
                // only right and bottom.
                hint.resetPosition();
                hint.bubble_size = BubbleSize.Medium;
                hint.bubble_color = BubbleColor.Blue;

                hint.gravity = Gravity.RIGHT | Gravity.BOTTOM;

                // A small tablet in portrait points left from near the right edge; every other
                // case points right from 240 dp in.
                if ( isSmallTablet() && getOrientation() == KOrientationPortrait)
                {
                    hint.arrow_direction = ArrowDirection.LeftBottom;
                    hint.margin_right = dpToPx(20);
                    hint.margin_bottom = dpToPx(220);
                }
                else
                {
                    hint.arrow_direction = ArrowDirection.RightBottom;

                    hint.margin_right = dpToPx(240);
                    hint.margin_bottom = dpToPx(240);
                }
            }
            else
            if ( hint.match(KAdjustFilter) || hint.match(KAdjustTexture) || hint.match(KAdjustFrame) )
            {
                 hint.bubble_size = BubbleSize.Medium;
                 hint.bubble_color = BubbleColor.Red;

                 hint.arrow_direction = ArrowDirection.LeftBottom;
                 hint.gravity = Gravity.LEFT | Gravity.BOTTOM;

                if (isTablet())
                {
                    hint.margin_left = dpToPx(80);
                    hint.margin_bottom = dpToPx(60);
                }
                else
                {
                    hint.margin_left = dpToPx(50);
                    hint.margin_bottom = dpToPx(30);
                }
            }
            else
            if ( hint.match(KAdjustFilterWithThisMenu) || hint.match(KAdjustTextureWithThisMenu) || hint.match(KAdjustFrameWithThisMenu) )
            {
                if (isTablet())
                {
                    hint.bubble_size = BubbleSize.Big;
                }
                else
                {
                    hint.bubble_size = BubbleSize.Small;
                }

                hint.bubble_color = BubbleColor.Red;

                hint.arrow_direction = ArrowDirection.LeftBottom;
                hint.gravity = Gravity.LEFT | Gravity.BOTTOM;

                // Offsets from the left-menu anchors, e.g. a tablet without partial apply gets 190
                // + 25 = 215 dp left and 170 - 20 = 150 dp bottom, a phone with it 135 dp and 80
                // dp.
                if ( isTablet() )
                {
                   hint.margin_left = KLeftMenuHintX + dpToPx(25);
                   hint.margin_bottom = KLeftMenuHintY - dpToPx(20);
                }
                else
                {
                   hint.margin_left = KLeftMenuHintX + dpToPx(15);
                   hint.margin_bottom = KLeftMenuHintY - dpToPx(40);
                }
            }


    }

    /**
     * Returns null for any hint that no match has marked handled, which makes showHint return
     * false; subclasses can override it to lay out their own hints.
     */
    protected View createHintView(ToolHints.Hint hint)
    {
        handleGeneralHints(hint);

        if ( !hint.isHandled() ) return null;

        Context context = m_root.getContext();
        FrameLayout hint_view = new FrameLayout(context);

        // Out-parameters filled by createBubble and createArrow, which must run before the layout
        // params are sized from them.
        Point bgSize = new Point();
        Point arSize = new Point();

        hint_view.addView( createBubble(hint, bgSize) );

        // Added after the bubble, so the arrow is drawn on top of it.
        if (hint.arrow_direction != ArrowDirection.None)
            hint_view.addView(createArrow(hint, arSize));

        hint_view.setLayoutParams(createHintViewLayoutParams(hint, bgSize, arSize));
        hint_view.setTag(hint);

        return hint_view;
    }

    /**
     * With an arrow, width is half the bubble plus the arrow minus 6.5 dp and height is bubble
     * plus arrow minus 20 dp, e.g. at density 2 a 400 by 200 px bubble and 60 by 40 px arrow give
     * 200 + 60 - 13 = 247 by 200 + 40 - 40 = 200, then 180 on a tablet.
     */
    private FrameLayout.LayoutParams createHintViewLayoutParams(ToolHints.Hint hint, Point background_size, Point size)
    {
        FrameLayout.LayoutParams params = null;

        if ( hint.arrow_direction == ArrowDirection.LeftTop     ||
             hint.arrow_direction == ArrowDirection.LeftBottom  ||
             hint.arrow_direction == ArrowDirection.RightTop    ||
             hint.arrow_direction == ArrowDirection.RightBottom )
        {
            int w_shift = dpToPx(6.5f);
            int h_shift = dpToPx(20.0f);

            int width  = background_size.x / 2 + size.x - w_shift;
            int height = background_size.y + size.y - h_shift;

            if ( isTablet() ) height -= dpToPx(10.0f);

            params = new FrameLayout.LayoutParams(width, height);
        }
        else
        if ( hint.arrow_direction == ArrowDirection.None )
            params = new FrameLayout.LayoutParams(background_size.x, background_size.y);

        params.leftMargin = hint.margin_left;
        params.rightMargin = hint.margin_right;
        params.topMargin = hint.margin_top;
        params.bottomMargin = hint.margin_bottom;
        params.gravity = hint.gravity;

        return params;
    }

    private View createArrow(Hint hint, Point size)
    {
        Context context = m_root.getContext();
        ImageView image = new ImageView(context);

        FrameLayout.LayoutParams layout_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        int resource_id = 0;

        if (hint.arrow_direction == ArrowDirection.LeftTop)
        {
            resource_id = R.drawable.tip_top_left_arrow;
            layout_params.gravity = Gravity.LEFT | Gravity.TOP;
        }
        else
        if (hint.arrow_direction == ArrowDirection.LeftBottom)
        {
            resource_id = R.drawable.tip_bottom_left_arrow;
            layout_params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        }
        else
        if (hint.arrow_direction == ArrowDirection.RightTop)
        {
            resource_id = R.drawable.tip_top_right_arrow;
            layout_params.gravity = Gravity.RIGHT | Gravity.TOP;
        }
        else
        if (hint.arrow_direction == ArrowDirection.RightBottom)
        {
            resource_id = R.drawable.tip_bottom_right_arrow;
            layout_params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        }

        image.setImageResource(resource_id);

        // Size is half the decoded bitmap's pixels times the display density, e.g. 100 px at
        // density 3 gives 150; the halving is integer, so an odd 101 also gives 50 before scaling.
        Point tmp_size = getDrawableResourceSize(resource_id);
        float scale = context.getResources().getDisplayMetrics().density;

        size.x = (int)((float)(tmp_size.x / 2) * scale);
        size.y = (int)((float)(tmp_size.y / 2) * scale);

        image.setLayoutParams(layout_params);

        return image;
    }

    private View createBubble(Hint hint, Point bubble_size)
    {
        Context context = m_root.getContext();
        FrameLayout bubble = new FrameLayout(context);

        int resource_id = getBubbleBgResource(hint);
        Point tmp_size = getDrawableResourceSize(resource_id);
        float scale = context.getResources().getDisplayMetrics().density;

        bubble_size.x = (int)((float)(tmp_size.x / 2) * scale);
        bubble_size.y = (int)((float)(tmp_size.y / 2) * scale);

        bubble.setBackgroundResource( resource_id );
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        // The bubble sits in the corner diagonal to the arrow, so the arrow sticks out at the
        // opposite corner; with no arrow no gravity is set.
        if (hint.arrow_direction == ArrowDirection.LeftTop)
            params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        else
        if (hint.arrow_direction == ArrowDirection.LeftBottom)
            params.gravity = Gravity.RIGHT | Gravity.TOP;
        else
        if (hint.arrow_direction == ArrowDirection.RightTop)
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        else
        if (hint.arrow_direction == ArrowDirection.RightBottom)
            params.gravity = Gravity.LEFT | Gravity.TOP;

        if ( hint.image_id > 0)
        {
            // With an image, image and text stack vertically in a column as wide as the bubble,
            // lifted 10 dp from its bottom.
            LinearLayout image_and_text_layout = new LinearLayout(context);
            image_and_text_layout.setOrientation(LinearLayout.VERTICAL);

            FrameLayout.LayoutParams image_and_text_params = new FrameLayout.LayoutParams(bubble_size.x, FrameLayout.LayoutParams.WRAP_CONTENT);
            image_and_text_params.gravity = Gravity.CENTER;
            image_and_text_params.bottomMargin = dpToPx(10.0f);
            image_and_text_layout.setLayoutParams(image_and_text_params);

            image_and_text_layout.addView( createBubbleImage(hint) );
            image_and_text_layout.addView( createBubbleText(hint, image_and_text_layout, bubble_size) );

            bubble.addView(image_and_text_layout);
        }
        else
        {
            bubble.addView(createBubbleText(hint, bubble, bubble_size));
        }

        // The view id is the hint hash, so hints whose ids sum to the same value get the same view
        // id.
        bubble.setId(hint.getHash());
        bubble.setLayoutParams(params);

        return bubble;
    }

    /**
     * Stays 0 only if the size is not one of the three enum values.
     */
    private int getBubbleBgResource(Hint hint)
    {
        int resource_id = 0;

        if ( hint.bubble_color == BubbleColor.Red )
        {
            if ( hint.bubble_size == BubbleSize.Small )
                resource_id = R.drawable.red_bubble_small;
            else if ( hint.bubble_size == BubbleSize.Medium )
                resource_id = R.drawable.red_bubble_medium;
            else if ( hint.bubble_size == BubbleSize.Big )
                resource_id = R.drawable.red_bubble_big;
        }
        else
        {
            if ( hint.bubble_size == BubbleSize.Small )
                resource_id = R.drawable.blue_bubble_small;
            else if ( hint.bubble_size == BubbleSize.Medium )
                resource_id = R.drawable.blue_bubble_medium;
            else if ( hint.bubble_size == BubbleSize.Big )
                resource_id = R.drawable.blue_bubble_big;
        }

        return resource_id;
    }

    private View createBubbleImage(Hint hint)
    {
        ImageView img = new ImageView(m_root.getContext());

        LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        text_params.gravity = Gravity.CENTER;

        text_params.bottomMargin = dpToPx(10.0f);

        img.setLayoutParams(text_params);
        img.setImageResource(hint.image_id);

        return img;
    }

    /**
     * Text is the bubble width minus 10 dp on each side, e.g. a 300 px bubble at density 2 leaves
     * 260 px; the params class must match the parent, hence the two branches.
     */
    private View createBubbleText(Hint hint, View parent, Point bubble_size)
    {
        Context context = m_root.getContext();
        TextView text = new TextView(context);

        final int h_margin = dpToPx(10.0f);
        final int width = bubble_size.x - (h_margin * 2);

        ViewGroup.MarginLayoutParams text_params = null;

        if (parent instanceof FrameLayout)
        {
            text_params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
            ((FrameLayout.LayoutParams)text_params).gravity = Gravity.CENTER;

            ((FrameLayout.LayoutParams)text_params).rightMargin = h_margin;
            ((FrameLayout.LayoutParams)text_params).leftMargin = h_margin;

        }
        else
        if ( parent instanceof LinearLayout)
        {
            text_params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            ((LinearLayout.LayoutParams)text_params).gravity = Gravity.CENTER;

            ((LinearLayout.LayoutParams)text_params).rightMargin = h_margin;
            ((LinearLayout.LayoutParams)text_params).leftMargin = h_margin;
        }

        // the vertical offset is stored in dp
        if ( hint.text_vertical_offset > 0 ) text_params.bottomMargin = dpToPx(hint.text_vertical_offset);
        else
        if (hint.text_vertical_offset < 0 ) text_params.topMargin = dpToPx(hint.text_vertical_offset);

        text.setLayoutParams(text_params);
        text.setGravity(Gravity.CENTER);
        text.setTypeface(Fonts.get(context, "fonts/Roboto-Medium.ttf"));
        // Sized in dip rather than sp, so the system font scale does not change it.
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isTablet() ? (14) : (12));
        text.setTextColor(Color.WHITE);

        text.setText(hint.getText(getRoot().getResources()));

        return text;
    }


    /**
     * Only bounds are decoded, so no pixel memory is allocated; the result feeds the bubble and
     * arrow sizes.
     */
    protected final Point getDrawableResourceSize(int resource_id)
    {
        Resources r = m_root.getResources();

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(r, resource_id, o);

        int width = o.outWidth;
        int height = o.outHeight;

        return new Point(width, height);
    }

    /**
     * The float result is truncated, e.g. 6.5 dp at density 1.5 is 9.75 and becomes 9 px.
     */
    protected final int dpToPx(float dp)
    {
        Resources resources = m_root.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
