/*
 * Decides which help hints to show for the active editor tool, using menu, panel, tab and tool
 * state read from HandyPhotoLib. showHintAccordingToState is the entry point: it checks the
 * settings and visibility gates, then builds a ToolHints subclass for the active menu through
 * createToolHints, which also stores it in the static m_hints. It then hands that object the
 * listeners registered here and calls one per-tool method, which calls showHint for each hint
 * whose conditions hold. A general zoom hint is the fallback. The other public methods act on
 * whatever hints object was created most recently.
 */
package com.sydetro.handyphoto.help;

import android.content.Context;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.sydetro.handyphoto.HandyPhotoLib;
import com.sydetro.handyphoto.R;
import com.sydetro.handyphoto.Settings;
import com.sydetro.handyphoto.SystemOperations;
import com.sydetro.handyphoto.enums.EActiveMenu;
import com.sydetro.handyphoto.enums.EEditTool;
import com.sydetro.handyphoto.enums.EGLMenuIdentifier;
import com.sydetro.handyphoto.enums.PEAction;

import java.util.ArrayList;
import java.util.List;

public class ToolHintsManager
{
	/**
	 * Most recent hints object built by createToolHints; the query and hide methods act on it. An
	 * unknown menu id leaves it unchanged, so it can still refer to a hints object for an earlier
	 * menu.
	 */
	private static ToolHints m_hints;
	/**
	 * Listeners are handed to each hints object that showHintAccordingToState creates. The list is
	 * a plain ArrayList, and add, remove and iteration are not synchronized.
	 */
	private static List<OnHintsRemovedListener>	m_hints_removed_listeners;

	static
	{
		m_hints_removed_listeners = new ArrayList<OnHintsRemovedListener>();
	}
	
	public static final void registerOnHintsRemovedListener(OnHintsRemovedListener listener)
	{
		m_hints_removed_listeners.add(listener);
	}

	public static final void unregisterOnHintsRemovedListener(OnHintsRemovedListener listener)
	{
		m_hints_removed_listeners.remove(listener);
	}
	
	/**
	 * Loads fade-in and fade-out animations, then creates the hints subclass that matches the menu
	 * id and records it in m_hints. Any id outside these cases returns null without touching
	 * m_hints. Listeners are not attached here, so direct callers must register them on the result
	 * themselves.
	 */
	public static ToolHints createToolHints(int menu_id, ViewGroup group, boolean auto_resize) 
	{
		Context context = group.getContext();
		Animation show_anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		// Forces 300 ms regardless of the duration declared in the animation resource; fresh
		// Animation objects are loaded on every call.
		show_anim.setDuration(300);
		Animation hide_anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		hide_anim.setDuration(300);
		// menu_id is the active menu id reported by the native library
		switch (menu_id)
		{
		case EActiveMenu.KRetouchMenu:
			m_hints = new RetouchHints(context, group, show_anim, hide_anim, auto_resize);
			return m_hints;
		case EActiveMenu.KAdjustMenu:
			m_hints = new ToneAndColorHints(context, group, show_anim, hide_anim, auto_resize);
			return m_hints;
		case EActiveMenu.KClonestampMenu:
			m_hints = new CloneStampHints(context, group, show_anim, hide_anim, auto_resize);
			return m_hints;
		case EActiveMenu.KColorMenu:
			m_hints = new FiltersHints(context, group, show_anim, hide_anim, auto_resize);
			return m_hints;
		case EActiveMenu.KGeometryMenu:
			m_hints = new MagicCropHints(context, group, show_anim, hide_anim, auto_resize);
			return m_hints;
		case EActiveMenu.KMoveMenu:
			m_hints = new MoveMeHints(context, group, show_anim, hide_anim, auto_resize);
			return m_hints;
		case EActiveMenu.KTexturesMenu:
			m_hints = new TexturesHints(context, group, show_anim, hide_anim, auto_resize);
			return m_hints;
		case EActiveMenu.KBordersMenu:
			m_hints = new FramesHints(context, group, show_anim, hide_anim, auto_resize);
			return m_hints;
		case EActiveMenu.KMainMenu:
			m_hints = new MainMenuHints(context, group, show_anim, hide_anim, auto_resize);
			return m_hints;
		default:
			return null;
		}
	}
	
	/**
	 * Synchronized on the class, but it is the only synchronized member; the other methods read
	 * and replace m_hints without that lock.
	 */
	public synchronized static boolean areHintsVisible()
	{
		if (m_hints == null) return false;
		return m_hints.areHintsVisible();
	}
	
	/**
	 * Returns false until a hints object has been created; otherwise it forwards the answer of the
	 * current one.
	 */
	public static boolean needToUpdateOnOrientationChange()
	{
		if (m_hints == null) return false;
		return m_hints.needToUpdateOnOrientationChange();
	}
	
	/**
	 * Rebuilds the current hints through recreateHints; does nothing before any hints exist.
	 */
	public static void updateHints()
	{
		if (m_hints == null) return;
		m_hints.recreateHints();
	}
	
	/**
	 * Hides whatever the current hints object shows; a null m_hints makes this a no-op.
	 */
	public static void hideAllHints()
	{
		if (m_hints != null) m_hints.hideAllHints();
	}
	
	/**
	 * Runs the full selection path with auto_resize false and show false, so the disable-hints
	 * setting is skipped and every showHint receives show false. It still creates a new hints
	 * object, replaces m_hints and attaches the listeners.
	 */
	public static boolean checkIfHintsEnabled(ViewGroup group)
	{
		return showHintAccordingToState(group, false, false);
	}
	
	/**
	 * Manual request: auto_resize false, show true.
	 */
	public static boolean showHintAccordingToState(ViewGroup group)
	{
		return showHintAccordingToState(group, false);
	}
	
	/**
	 * Same as the three-argument form with show true.
	 */
	public static boolean showHintAccordingToState(ViewGroup group, boolean auto_resize)
	{
		return showHintAccordingToState(group, auto_resize, true);
	}

	/**
	 * Gates are checked in order, and any one of them returns false before a hints object is
	 * built: the disabled setting, hints already visible, then the main menu open.
	 */
	public static boolean showHintAccordingToState(ViewGroup group, boolean auto_resize, boolean show)
	{
		// The user's disable-hints setting is only consulted when auto_resize is true, so calls
		// with auto_resize false show hints even when they are disabled.
		if (auto_resize && Settings.getDisableHints(group.getContext(), false)) {
			return false;
		}
		
		// Prevents building a second hints object over one that is still on screen.
		if (areHintsVisible()) {
			return false;
		}
		
		if (HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLMainMenu)) {
			return false;
		}

		// Every call that passes the gates builds a new hints object for the active menu and
		// replaces m_hints.
		ToolHints hints = createToolHints(HandyPhotoLib.getActiveMenu(), group, auto_resize);
		// A menu with no hints of its own shows none.
		if (hints == null) return false;
		
		// Listeners are copied in before any hint is shown, so removal callbacks from this object
		// reach them.
		for (OnHintsRemovedListener listener : m_hints_removed_listeners) {
			hints.registerOnHintsRemovedListener(listener);
		}
		
		boolean hint_shown = false;
		// Exactly one per-tool method runs, chosen by the class createToolHints picked for the
		// active menu.
		if (hints instanceof ToneAndColorHints) hint_shown = showToneAndColorHints(hints, auto_resize, show);
		else if (hints instanceof RetouchHints) hint_shown = showRetouchHints(hints, auto_resize, show);
		else if (hints instanceof CloneStampHints) hint_shown = showCloneStampHints(hints, auto_resize, show);
		else if (hints instanceof MoveMeHints) hint_shown = showMoveMeHints(hints, auto_resize, show);
		else if (hints instanceof FiltersHints) hint_shown = showFiltersHints(hints, auto_resize, show);
		else if (hints instanceof TexturesHints) hint_shown = showTexturesHints(hints, auto_resize, show);
		else if (hints instanceof MagicCropHints) hint_shown = showMagicCropHints(hints, auto_resize, show);
		else if (hints instanceof FramesHints) hint_shown = showFramesHints(hints, auto_resize, show);
		else if (hints instanceof MainMenuHints) hint_shown = showMainMenuHints(hints, auto_resize, show);
		// Falls back to the zoom hint only when the tool method reported nothing shown;
		// showMagicCropHints always returns true, so crop never reaches this fallback.
		if (!hint_shown) hint_shown = showGeneralHints(hints, auto_resize, show);
		
		return hint_shown;
	}

	/**
	 * Panel hints come first. If any of them reports true, the method returns at once and the
	 * left-menu hints are skipped; with the linear panel open and its hint shown, the result is
	 * true and tab hints are never tried.
	 */
	private static boolean showToneAndColorHints(ToolHints hints, boolean auto_resize, boolean show)
	{
		boolean status = false;
		boolean left_menu_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLLeftMenu);
		int tab = HandyPhotoLib.getLastSelectedTab();
		boolean linear_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLPALinearPanel);
		boolean circle_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLPACirclePanel);
		boolean brush_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLPABrushPanel);
		if (linear_panel_visible) {
			status |= hints.showHint(new ToolHints.Hint(ToneAndColorHints.KAdjustTheGradientWidth), auto_resize, show);
		}
		if (circle_panel_visible) {
			status |= hints.showHint(new ToolHints.Hint(ToneAndColorHints.KSmartApplicationMode), auto_resize, show);
		}
		if (brush_panel_visible) {
			status |= hints.showHint(new ToolHints.Hint(ToneAndColorHints.KSelectMode), auto_resize, show);
		}
		// Reaching this point with a panel visible means its showHint call returned false, so tab
		// hints may still appear.
		if (status) return true; // hint is shown, do not show others
		if (left_menu_visible) {
			// Tab 1 shows the adjust hint and, on tablets with no panel open, the swipe hint; tab
			// 0 shows the mask or gradient hint. Other tabs show nothing here.
			if (tab == 1) {
				status |= hints.showHint(new ToolHints.Hint(ToneAndColorHints.KAdjustYourPhoto), auto_resize, show);
				if (hints.isTablet() && !linear_panel_visible && !circle_panel_visible && !brush_panel_visible) {
					status |= hints.showHint(new ToolHints.Hint(ToneAndColorHints.KSwipeToSetParam, R.drawable.help_hint_swipe_2), auto_resize, show);
				}
			} else if (tab == 0) {
				status |= hints.showHint(new ToolHints.Hint(ToneAndColorHints.KUseMaskOrGradient), auto_resize, show);
			}
		}
		return status;
	}
		
	/**
	 * Several hints can be shown in one call; status ORs their results, so true means at least one
	 * showHint returned true.
	 */
	private static boolean showRetouchHints(ToolHints hints, boolean auto_resize, boolean show)
	{
		boolean status = false;
		boolean left_menu_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLLeftMenu);
		boolean brush_button_active = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLRetouchBrushButtonActive);
		boolean eraser_button_active = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLRetouchEraserButtonActive);
		boolean brush_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLBrushPanel);
		boolean eraser_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLEraserPanel);
		// doAction returns a number, and a value above 0.5 is taken as meaning a selection exists.
		boolean has_selection = HandyPhotoLib.doAction(PEAction.KGetHasSelection) > 0.5;
		// The mark hint needs the left menu, no selection and the eraser inactive; once something
		// is selected, the tap-to-remove hint applies instead.
		if (left_menu_visible && !has_selection && !eraser_button_active) {
			status |= hints.showHint(new ToolHints.Hint(RetouchHints.KMarkUnwantedObject), auto_resize, show);
		}
		if (has_selection && !eraser_button_active) {
			status |= hints.showHint(new ToolHints.Hint(RetouchHints.KTapToRemove, R.drawable.help_hint_tap_2), auto_resize, show);
		}
		// Radius hints are tablet-only and need an open brush or eraser panel with nothing
		// selected; the brush and eraser radius hints can both show if both buttons report active.
		if (!has_selection && hints.isTablet() && (brush_panel_visible || eraser_panel_visible)) {
			if (brush_button_active) {
				status |= hints.showHint(new ToolHints.Hint(RetouchHints.KSwipeToSetBrushRadius), auto_resize, show);
			}
			if (eraser_button_active) {
				status |= hints.showHint(new ToolHints.Hint(RetouchHints.KSwipeToSetEraserRadius), auto_resize, show);
			}
		}
		// The unmark hint depends only on the left menu and the eraser button, independent of the
		// selection.
		if (left_menu_visible && eraser_button_active) {
			status |= hints.showHint(new ToolHints.Hint(RetouchHints.KUnmarkArea), auto_resize, show);
		}
		return status;
	}
	
	/**
	 * The clone menu hint depends only on the left menu, and the pointer hint only on the clone
	 * stamp tool being selected. Both can show together with a radius hint.
	 */
	private static boolean showCloneStampHints(ToolHints hints, boolean auto_resize, boolean show)
	{
		boolean status = false;
		boolean left_menu_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLLeftMenu);
		boolean brush_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLCSBrushPanel);
		boolean eraser_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLCSEraserPanel);
		int tool = HandyPhotoLib.getLastSelectedEditTool();
		if (left_menu_visible) {
			status |= hints.showHint(new ToolHints.Hint(CloneStampHints.KCloneMenu), auto_resize, show);
		}
		if (tool == EEditTool.KCloneStampTool) {
			status |= hints.showHint(new ToolHints.Hint(CloneStampHints.KDragThePointer, R.drawable.help_cursor), auto_resize, show);
		}
		// Any tool other than the eraser gets the stamp radius hint while a brush or eraser panel
		// is open on a tablet.
		if (hints.isTablet() && (brush_panel_visible || eraser_panel_visible)) {
			if (tool == EEditTool.KEraserTool) {
				status |= hints.showHint(new ToolHints.Hint(CloneStampHints.KEraserRadiusAndSmoothness), auto_resize, show);
			} else {
				status |= hints.showHint(new ToolHints.Hint(CloneStampHints.KStampRadiusAndSmoothness), auto_resize, show);
			}
		}
		return status;
	}

	/**
	 * The eraser tool splits the hints. Without it, the mark hint shows when the select menu is
	 * open and its selection panel is closed; with it, the unmark hint always shows. The radius
	 * hint for the matching tool needs a tablet with a brush or eraser panel open.
	 */
	private static boolean showMoveMeHints(ToolHints hints, boolean auto_resize, boolean show)
	{
		boolean status = false;
		boolean left_menu_select_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLMMLeftMenuSelect);
		boolean selection_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLMMSelectionPanel);
		boolean eraser_selected = HandyPhotoLib.getLastSelectedEditTool() == EEditTool.KEraserTool;
		boolean brush_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLBrushPanel);
		boolean eraser_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLEraserPanel);
		boolean left_menu_object_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLMMLeftMenuObject);
		boolean object_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLMMObjectPanel);
		boolean tablet = hints.isTablet();
		if (!eraser_selected) {
			if (left_menu_select_visible && !selection_panel_visible) {
				status |= hints.showHint(new ToolHints.Hint(MoveMeHints.KMarkUnmarkObject), auto_resize, show);
			}
			if (tablet && (brush_panel_visible || eraser_panel_visible)) {
				status |= hints.showHint(new ToolHints.Hint(MoveMeHints.KBrushRadius), auto_resize, show);
			}
		} else {
			status |= hints.showHint(new ToolHints.Hint(MoveMeHints.KUnmarkArea), auto_resize, show);
			if (tablet && (eraser_panel_visible || brush_panel_visible)) {
				status |= hints.showHint(new ToolHints.Hint(MoveMeHints.KEraserRadius), auto_resize, show);
			}
		}
		// With the selection panel open, small tablets get shrink and copy-or-move in one combined
		// Hint, larger tablets get two separate hints, and phones get only copy-or-move. The
		// fine-tune hint is tablet-only.
		if (tablet) {
			if (selection_panel_visible) {
				if (hints.isSmallTablet()) {
					status |= hints.showHint(new ToolHints.Hint(new int[] {MoveMeHints.KShrinkArea, MoveMeHints.KCopyOrMove}), auto_resize, show);
				} else {
					status |= hints.showHint(new ToolHints.Hint(MoveMeHints.KShrinkArea), auto_resize, show);
					status |= hints.showHint(new ToolHints.Hint(MoveMeHints.KCopyOrMove), auto_resize, show);
				}
			}
			if (left_menu_object_visible) {
				status |= hints.showHint(new ToolHints.Hint(MoveMeHints.KFineTuneTheObject), auto_resize, show);
			}
		} else if (selection_panel_visible) {
			status |= hints.showHint(new ToolHints.Hint(MoveMeHints.KCopyOrMove), auto_resize, show);
		}
		// The duplicate, merge and move hint depends only on the object panel, on every device.
		if (object_panel_visible) {
			status |= hints.showHint(new ToolHints.Hint(MoveMeHints.KDuplicateMergeMove), auto_resize, show);
		}
		return status;
	}
	
	/**
	 * Only one panel hint can show, with the priority linear, then circle, then brush. On phones a
	 * shown panel hint ends the method; tablets go on to the menu and category hints as well.
	 */
	private static boolean showFiltersHints(ToolHints hints, boolean auto_resize, boolean show)
	{
		boolean status = false;
		boolean left_menu_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLLeftMenu);
		boolean right_menu_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLRightMenu);
		int tab = HandyPhotoLib.getLastSelectedTab();
		int category = HandyPhotoLib.getLastSelectedCategory();
		boolean linear_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLPALinearPanel);
		boolean circle_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLPACirclePanel);
		boolean brush_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLPABrushPanel);
		boolean tablet = hints.isTablet();
		if (linear_panel_visible) {
			status |= hints.showHint(new ToolHints.Hint(FiltersHints.KAdjustTheGradientWidth), auto_resize, show);
		} else if (circle_panel_visible) {
			status |= hints.showHint(new ToolHints.Hint(FiltersHints.KSmartApplicationMode), auto_resize, show);
		} else if (brush_panel_visible) {
			status |= hints.showHint(new ToolHints.Hint(FiltersHints.KSelectMode), auto_resize, show);
		}
		if (!tablet && status) return true; // hint is shown, do not show others
		// The without-filter hint needs a tablet, the right menu open and a category value above
		// zero.
		if (tablet && right_menu_visible && category > 0) {
			status |= hints.showHint(new ToolHints.Hint(FiltersHints.KWithoutFilter), auto_resize, show);
		}
		if (!left_menu_visible && (category > 0)) {
			status |= hints.showHint(new ToolHints.Hint(FiltersHints.KAdjustFilter), auto_resize, show);
		}
		// The mask or gradient hint needs tab 0 with no panel and no right menu open, so it never
		// appears together with a panel hint.
		if (left_menu_visible && (tab == 0) && !linear_panel_visible && !circle_panel_visible && !brush_panel_visible && !right_menu_visible) {
			status |= hints.showHint(new ToolHints.Hint(FiltersHints.KUseMaskOrGradient), auto_resize, show);
		}
		if (left_menu_visible && (tab == 1)) {
			status |= hints.showHint(new ToolHints.Hint(FiltersHints.KAdjustFilterWithThisMenu), auto_resize, show);
		}
		return status;
	}
	
	/**
	 * Same decision structure as showFiltersHints, using the texture hint constants.
	 */
	private static boolean showTexturesHints(ToolHints hints, boolean auto_resize, boolean show)
	{
		boolean status = false;
		boolean left_menu_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLLeftMenu);
		boolean right_menu_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLRightMenu);
		int tab = HandyPhotoLib.getLastSelectedTab();
		int category = HandyPhotoLib.getLastSelectedCategory();
		boolean linear_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLPALinearPanel);
		boolean circle_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLPACirclePanel);
		boolean brush_panel_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLPABrushPanel);
		boolean tablet = hints.isTablet();
		if (linear_panel_visible) {
			status |= hints.showHint(new ToolHints.Hint(TexturesHints.KAdjustTheGradientWidth), auto_resize, show);
		} else if (circle_panel_visible) {
			status |= hints.showHint(new ToolHints.Hint(TexturesHints.KSmartApplicationMode), auto_resize, show);
		} else if (brush_panel_visible) {
			status |= hints.showHint(new ToolHints.Hint(TexturesHints.KSelectMode), auto_resize, show);
		}
		// Phones stop after a shown panel hint; tablets keep going.
		if (!tablet && status) return true; // hint is shown, do not show others
		if (tablet && right_menu_visible && category > 0) {
			status |= hints.showHint(new ToolHints.Hint(TexturesHints.KWithoutTexture), auto_resize, show);
		}
		if (!left_menu_visible && (category > 0)) {
			status |= hints.showHint(new ToolHints.Hint(TexturesHints.KAdjustTexture), auto_resize, show);
		}
		if (left_menu_visible && (tab == 0) && !linear_panel_visible && !circle_panel_visible && !brush_panel_visible && !right_menu_visible) {
			status |= hints.showHint(new ToolHints.Hint(TexturesHints.KUseMaskOrGradient), auto_resize, show);
		}
		if (left_menu_visible && (tab == 1)) {
			status |= hints.showHint(new ToolHints.Hint(TexturesHints.KAdjustTextureWithThisMenu), auto_resize, show);
		}
		return status;
	}
	
	/**
	 * Tablets may get the orientation and drag-to-crop hints as well. Every device gets the
	 * straighten swipe hint.
	 */
	private static boolean showMagicCropHints(ToolHints hints, boolean auto_resize, boolean show)
	{
		boolean tablet = hints.isTablet();
		boolean left_menu_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLLeftMenu);
		if (tablet) {
			if (left_menu_visible) {
				hints.showHint(new ToolHints.Hint(MagicCropHints.KChangeOrientation), auto_resize, show);
			}
			hints.showHint(new ToolHints.Hint(MagicCropHints.KDragToCrop, R.drawable.help_hint_drag_border_2), auto_resize, show);
		}
		hints.showHint(new ToolHints.Hint(MagicCropHints.KSwipeToStraighten, R.drawable.help_hint_swipe_2), auto_resize, show);
		// Returns true no matter what the showHint calls returned, which keeps the zoom fallback
		// from running for this tool.
		return true;
	}

	/**
	 * The without-frame hint is tablet-only and needs the right menu with a category value above
	 * zero. The adjust-frame hint needs a category value above zero with the left menu closed, and
	 * the left-menu hint needs only that menu open.
	 */
	private static boolean showFramesHints(ToolHints hints, boolean auto_resize, boolean show)
	{
		boolean left_menu_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLLeftMenu);
		boolean right_menu_visible = HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLRightMenu);
		int category = HandyPhotoLib.getLastSelectedCategory();
		// Debug logging of the category and left menu state.
		SystemOperations.d("!!!!! category = " + category);
		SystemOperations.d("!!!!! leftMenu = " + left_menu_visible);
		boolean status = false;
		boolean tablet = hints.isTablet();
		if (tablet && right_menu_visible && (category > 0)) {
			status |= hints.showHint(new ToolHints.Hint(FramesHints.KWithoutFrame), auto_resize, show);
		}
		if (!left_menu_visible && (category > 0)) {
			status |= hints.showHint(new ToolHints.Hint(FramesHints.KAdjustFrame), auto_resize, show);
		}
		if (left_menu_visible) {
			status |= hints.showHint(new ToolHints.Hint(FramesHints.KAdjustFrameWithThisMenu), auto_resize, show);
		}
		return status;
	}
	
	private static boolean showMainMenuHints(ToolHints hints, boolean auto_resize, boolean show)
	{
		// Re-queries the main menu. When this is reached through showHintAccordingToState, it was
		// found hidden just before.
		if (!HandyPhotoLib.getMenuVisibility(EGLMenuIdentifier.KGLMainMenu)) {
			return hints.showHint(new ToolHints.Hint(MainMenuHints.KTapMainButton), auto_resize, show);
		}
		return false;
	}

	/**
	 * Returns false without showing anything for the main menu hints and for every auto_resize
	 * call, so the double-tap zoom hint only appears on manual requests.
	 */
	private static boolean showGeneralHints(ToolHints hints, boolean auto_resize, boolean show)
	{
		if (hints instanceof MainMenuHints || auto_resize) {
			return false;
		}
		return hints.showHint(new ToolHints.Hint(ToolHints.KZoomByDoubleTap, R.drawable.help_hint_double_tap_2), auto_resize, show);
	}
}
