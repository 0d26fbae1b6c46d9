/*
 * A closed set of action identifiers, written as a class with a private constructor instead of an
 * enum. Each constant is a single instance created during class initialization, and the
 * constructor numbers it from a shared counter. Ids therefore follow declaration order, from 0 for
 * KNoAction to 162 for KGetMonitorHeight, 163 in all. Because the constants are objects rather
 * than compile-time ints, callers can compare them by reference or read getId. However, neither
 * the constants nor their ids can serve as switch case labels.
 */
package com.sydetro.handyphoto.enums;

public final class PEAction
{
    /**
     * Static fields initialize in textual order, so this zero is set before the first constant
     * below calls the constructor. Only the constructor changes it, and after initialization it
     * holds 163.
     */
    private static int counter = 0;
    /**
     * Id 0, the first value the counter hands out.
     */
    public static final PEAction KNoAction = new PEAction();
    public static final PEAction KChooseActiveMenu = new PEAction();
    public static final PEAction KChooseOpenMenu = new PEAction();
    public static final PEAction KChooseSaveMenu = new PEAction();
    public static final PEAction KChooseSettingsMenu = new PEAction();
    public static final PEAction KChooseAboutMenu = new PEAction();
    public static final PEAction KGetInterfaceParameter = new PEAction();
    public static final PEAction KSetMainMenuVisible = new PEAction();
    public static final PEAction KGetMainMenuRadius = new PEAction();
    /**
     * Id 9: the ten constants from KNoAction down to here take 0 through 9.
     */
    public static final PEAction KApplyChanges = new PEAction();

    /**
     * Blank lines do not affect numbering. This is id 10, and KAfterApplyChanges below is 11.
     */
    public static final PEAction KResetParams = new PEAction();

    public static final PEAction KAfterApplyChanges = new PEAction();

    /**
     * Id 12. From here on, every line adds one, so a constant n lines below this one has id 12
     * plus n.
     */
    public static final PEAction KSetApplyButtonVisible = new PEAction();
    public static final PEAction KShowResetButton = new PEAction();
    public static final PEAction KSetEditTool = new PEAction();
    public static final PEAction KSetBrushSize = new PEAction();
    public static final PEAction KSetBrushSmoothness = new PEAction();
    public static final PEAction KGetBrushSize = new PEAction();
    public static final PEAction KGetCloneStampMirror = new PEAction();
    public static final PEAction KGetCloneStampMask = new PEAction();
    public static final PEAction KSetCloneStampMask = new PEAction();
    public static final PEAction KSetCloneStampMirroring = new PEAction();
    public static final PEAction KClearBrushSelection = new PEAction();
    public static final PEAction KGetHasSelection = new PEAction();
    public static final PEAction KGetMaxBrushSize = new PEAction();
    public static final PEAction KEditToolChanged = new PEAction();
    public static final PEAction KSetRetouchMode = new PEAction();
    public static final PEAction KGetRetouchMode = new PEAction();
    public static final PEAction KProcessRetouch = new PEAction();
    public static final PEAction KImageProcessingDone = new PEAction();
    /**
     * Id 30, being 18 lines below KSetApplyButtonVisible.
     */
    public static final PEAction KProcessAnticropPrepareDataInBackground = new PEAction();
    public static final PEAction KProcessAnticropInBackground = new PEAction();
    public static final PEAction KAnticropUpdateTextures = new PEAction();
    public static final PEAction KStopAnticropThreads = new PEAction();
    public static final PEAction KRestoreOriginal = new PEAction();
    public static final PEAction KSetRenderMessageVisible = new PEAction();
    public static final PEAction KNotifyProgress = new PEAction();
    public static final PEAction KCroppingInAction = new PEAction();
    public static final PEAction KRotatingInAction = new PEAction();
    public static final PEAction KStartAnticropThreads = new PEAction();
    public static final PEAction KProportionChanged = new PEAction();
    public static final PEAction KSetExtractionMode = new PEAction();
    public static final PEAction KGetExtractionMode = new PEAction();
    public static final PEAction KOptimizeSelection = new PEAction();
    public static final PEAction KNewImageNeeded = new PEAction();
    /**
     * Id 45, being 33 lines below KSetApplyButtonVisible.
     */
    public static final PEAction KStartSavingImageCutout = new PEAction();
    public static final PEAction KSaveImageCutout = new PEAction();
    public static final PEAction KGetMovedObjectWidth = new PEAction();
    public static final PEAction KGetMovedObjectHeight = new PEAction();
    public static final PEAction KAddNewImage = new PEAction();
    public static final PEAction KCurrentImageChanged = new PEAction();
    public static final PEAction KUpdateOriginalImage = new PEAction();
    public static final PEAction KImagePositioningDone = new PEAction();
    public static final PEAction KUnfocusAllGLButtons = new PEAction();
    public static final PEAction KShowInfoWithBoolValue = new PEAction();
    public static final PEAction KShowInfoWithFloatValue = new PEAction();
    public static final PEAction KShowInfoWithFilterCaption = new PEAction();
    public static final PEAction KShowToolCaption = new PEAction();
    public static final PEAction KHideToolCaption = new PEAction();
    public static final PEAction KShowParametrCaption = new PEAction();
    public static final PEAction KHideParametrCaption = new PEAction();
    /**
     * Id 61, being 12 plus its 49-line distance from KSetApplyButtonVisible.
     */
    public static final PEAction KEffectsPreprocessNeeded = new PEAction();
    public static final PEAction KStartEffectsPreprocess = new PEAction();
    public static final PEAction KPreprocessPortionDone = new PEAction();
    public static final PEAction KStartHdrThread = new PEAction();
    public static final PEAction KPreprocessHdrInBackground = new PEAction();
    public static final PEAction KEffectsPreprocessDone = new PEAction();
    public static final PEAction KStartEffectsApply = new PEAction();
    public static final PEAction KEffectsApplyDone = new PEAction();
    public static final PEAction KCancelAllTouches = new PEAction();
    public static final PEAction KStartAnticropAlgorithm = new PEAction();
    public static final PEAction KStartAnticropApply = new PEAction();
    public static final PEAction KGetAnticropImageWidth = new PEAction();
    public static final PEAction KGetAnticropImageHeight = new PEAction();
    public static final PEAction KGetAnticropImageAngle = new PEAction();
    public static final PEAction KGetUncropState = new PEAction();
    public static final PEAction KShowMainMenu = new PEAction();
    public static final PEAction KAnticropRectangleChanged = new PEAction();
    /**
     * Id 78. Inserting any constant above this point would shift this id and every later one by
     * one.
     */
    public static final PEAction KFacebookPressed = new PEAction();
    public static final PEAction KTwitterPressed = new PEAction();
    public static final PEAction KEMailPressed = new PEAction();
    public static final PEAction KApplyVisible = new PEAction();
    public static final PEAction KResetVisible = new PEAction();
    public static final PEAction KAnticropCentrateImage = new PEAction();
    public static final PEAction KSetDefaultParameters = new PEAction();
    public static final PEAction KAnticropGetRectangleCoords = new PEAction();
    public static final PEAction KBeforeSave = new PEAction();
    public static final PEAction KAfterSave = new PEAction();
    public static final PEAction KGetMoveObjectState = new PEAction();
    public static final PEAction KNeedsBigMenu = new PEAction();
    public static final PEAction KNeedsSmallMenu = new PEAction();
    public static final PEAction KGetScreenWidth = new PEAction();
    public static final PEAction KGetScreenHeight = new PEAction();
    public static final PEAction KUpdateImageCenter = new PEAction();
    public static final PEAction KRotateScene = new PEAction();
    /**
     * Id 95, counted as 12 plus 83 lines.
     */
    public static final PEAction KShowMenuPopUp = new PEAction();
    public static final PEAction KHideMenuPopUp = new PEAction();
    public static final PEAction KShowRetouchMenu = new PEAction();
    public static final PEAction KShowObjectMenu = new PEAction();
    public static final PEAction KTransformObject = new PEAction();
    public static final PEAction KDuplicateObject = new PEAction();
    public static final PEAction KMoveMeMenuShowed = new PEAction();
    public static final PEAction KHideToolMenu = new PEAction();
    public static final PEAction KShowToolMenu = new PEAction();
    public static final PEAction KBrushSettingsShowed = new PEAction();
    public static final PEAction KActionWithWaitCursor = new PEAction();
    public static final PEAction KGetToolValue = new PEAction();
    public static final PEAction KGetDefaultToolValue = new PEAction();
    public static final PEAction KGetCloneStampMode = new PEAction();
    public static final PEAction KDisplaySettingsChanged = new PEAction();
    public static final PEAction KTexturePanelCreate = new PEAction();
    public static final PEAction KTexturePanelShow = new PEAction();
    public static final PEAction KTexturePanelHide = new PEAction();
    public static final PEAction KTexturePanelRemove = new PEAction();
    public static final PEAction KTextureSelected = new PEAction();
    /**
     * Id 115, counted as 12 plus 103 lines.
     */
    public static final PEAction KTexturePanelChangeTex = new PEAction();
    public static final PEAction KTexturePanelLock = new PEAction();
    public static final PEAction KTexturePanelUnlock = new PEAction();
    public static final PEAction KGetSettingsParam = new PEAction();
    public static final PEAction KUseTwitter = new PEAction();
    public static final PEAction KSetHintOffset = new PEAction();
    public static final PEAction KGetMaxUncropSize = new PEAction();
    public static final PEAction KGetMainMenuHidedCenterX = new PEAction();
    public static final PEAction KLoupePositionChanged = new PEAction();
    public static final PEAction KGetDrawShadowBackground = new PEAction();
    public static final PEAction KGetMaxOriginalSize = new PEAction();
    public static final PEAction KShouldReleaseOriginalImage = new PEAction();
    public static final PEAction KGetFrameLeftSideX = new PEAction();
    public static final PEAction KCloseAllComboboxes = new PEAction();
    public static final PEAction KCloseHistory = new PEAction();
    public static final PEAction KHideTooltip = new PEAction();
    public static final PEAction KToolShouldHandleTouch = new PEAction();
    public static final PEAction KGetHistorySize = new PEAction();
    public static final PEAction KIsHistoryExpanded = new PEAction();
    /**
     * Id 134, and the next two constants take 135 and 136.
     */
    public static final PEAction KDownloadExpansionFileDone = new PEAction();
    public static final PEAction KDownloadExpansionFileFailed = new PEAction();
    public static final PEAction KIsExpansionFilesExist = new PEAction();
    public static final PEAction KDialogResult = new PEAction();
    public static final PEAction KGetLocale = new PEAction();
    public static final PEAction KOnSingleTap = new PEAction();
    public static final PEAction KGetSelectedCategory = new PEAction();
    public static final PEAction KGetGLElementPosition = new PEAction();
    public static final PEAction KGetGLElementSize = new PEAction();
    public static final PEAction KGetGLElementVisible = new PEAction();
    public static final PEAction KGetGLMenuPosition = new PEAction();
    public static final PEAction KGetGLMenuSize = new PEAction();
    public static final PEAction KGetGLMenuVisible = new PEAction();
    public static final PEAction KStartMenuVisibilityChanging = new PEAction();
    public static final PEAction KGLMenuVisibilityChanged = new PEAction();
    /**
     * Id 149, counted as 12 plus 137 lines.
     */
    public static final PEAction KGLElementClicked = new PEAction();
    public static final PEAction KLeftMenuVisible = new PEAction();
    public static final PEAction KRightMenuVisible = new PEAction();
    public static final PEAction KStartPartialApplySwitching = new PEAction();
    public static final PEAction KEndPartialApplySwitching = new PEAction();
    public static final PEAction KInternalApplyChanges = new PEAction();
    public static final PEAction KInternalLoadObject = new PEAction();
    public static final PEAction KSetAnimationEnabled = new PEAction();
    public static final PEAction KSetTempMoveMode = new PEAction();
    public static final PEAction KGetTempMoveMode = new PEAction();
    public static final PEAction KUpdateMenu = new PEAction();
    public static final PEAction KAutoHideWaitCursorEnabled = new PEAction();
    public static final PEAction KGetMonitorWidth = new PEAction();
    /**
     * Last constant, id 162. A new action appended after it would receive 163 without disturbing
     * any existing id.
     */
    public static final PEAction KGetMonitorHeight = new PEAction();

    /**
     * Final, so the number cannot change after construction. The class defines no equals or
     * hashCode, so two instances are equal only when they are the same object, which holds because
     * each name has one instance.
     */
    private final int id;

    private PEAction()
    {
        // Takes the current counter value and then increments it. The JVM runs class
        // initialization once and under a lock, so no two constants share an id. The only calls
        // are the field initializers above, so numbering ends at 162.
        id = counter++;
    }

    public int getId()
    {
        // The id is fixed at construction and depends only on declaration position. It is stable
        // within one build but changes for any constant below a point where others are inserted or
        // reordered.
        return id;
    }
}
