/*
 * A closed set of menu and panel identifiers. The private constructor means only the constants
 * declared here exist. Each constant takes the next integer from a shared counter as it is created
 * during class initialization. Ids therefore follow declaration order, starting at 0 for
 * KGLMainMenu, and comparing by reference works because each name has exactly one instance.
 */
package com.sydetro.handyphoto.enums;

public final class EGLMenuIdentifier {

    private static int counter = 0;
    public static final EGLMenuIdentifier KGLMainMenu = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLLeftMenu = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLRightMenu = new EGLMenuIdentifier();

    public static final EGLMenuIdentifier KGLPAMenu = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLPAColorSelectionPanel = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLPACirclePanel = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLPALinearPanel = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLPABrushPanel = new EGLMenuIdentifier();

    public static final EGLMenuIdentifier KGLBrushPanel = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLEraserPanel = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLCSBrushPanel = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLCSEraserPanel = new EGLMenuIdentifier();

    public static final EGLMenuIdentifier KGLMMSelectionPanel = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLMMObjectPanel = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLTexturesPanel = new EGLMenuIdentifier();

    public static final EGLMenuIdentifier KGLRetouchBrushButtonActive = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLRetouchEraserButtonActive = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLRetouchLassoButtonActive = new EGLMenuIdentifier();


    public static final EGLMenuIdentifier KGLMMLeftMenuSelect = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLMMLeftMenuObject = new EGLMenuIdentifier();
    public static final EGLMenuIdentifier KGLRetouchSelectionPanel = new EGLMenuIdentifier();



    /**
     * Created last, so its id is 21, the number of identifiers above it. It stays a count only
     * while every new identifier is declared before it.
     */
    public static final EGLMenuIdentifier KNumGLMenu = new EGLMenuIdentifier();

    private final int id;

    private EGLMenuIdentifier() {
        // Class initialization runs once, so each constant gets a distinct value. Inserting a
        // constant mid-list renumbers every one after it.
        id = counter++;
    }

    public int getId() {
        return id;
    }
}
