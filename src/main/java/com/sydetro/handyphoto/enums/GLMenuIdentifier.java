/*
 * A closed set of menu and panel identifiers with the same names and order as EGLMenuIdentifier,
 * and therefore the same ids. It is a separate type, so its instances are never equal to those.
 * Each constant draws its id from the counter in declaration order, so KGLMainMenu is 0 and
 * KGLRetouchSelectionPanel is 20.
 */
package com.sydetro.handyphoto.enums;

public final class GLMenuIdentifier {

    private static int counter = 0;
    public static final GLMenuIdentifier KGLMainMenu = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLLeftMenu = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLRightMenu = new GLMenuIdentifier();

    public static final GLMenuIdentifier KGLPAMenu = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLPAColorSelectionPanel = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLPACirclePanel = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLPALinearPanel = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLPABrushPanel = new GLMenuIdentifier();

    public static final GLMenuIdentifier KGLBrushPanel = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLEraserPanel = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLCSBrushPanel = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLCSEraserPanel = new GLMenuIdentifier();

    public static final GLMenuIdentifier KGLMMSelectionPanel = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLMMObjectPanel = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLTexturesPanel = new GLMenuIdentifier();

    public static final GLMenuIdentifier KGLRetouchBrushButtonActive = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLRetouchEraserButtonActive = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLRetouchLassoButtonActive = new GLMenuIdentifier();


    public static final GLMenuIdentifier KGLMMLeftMenuSelect = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLMMLeftMenuObject = new GLMenuIdentifier();
    public static final GLMenuIdentifier KGLRetouchSelectionPanel = new GLMenuIdentifier();



    /**
     * Id 21. Because it is created after all other identifiers, its id equals their number, and it
     * serves as that count only while it stays last.
     */
    public static final GLMenuIdentifier KNumGLMenu = new GLMenuIdentifier();

    private final int id;

    private GLMenuIdentifier() {
        // Post-increment hands out 0, 1, 2 and so on, and after class initialization the counter
        // holds 22.
        id = counter++;
    }

    public int getId() {
        return id;
    }
}
