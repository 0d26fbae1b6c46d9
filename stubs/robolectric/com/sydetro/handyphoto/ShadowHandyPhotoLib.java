// Robolectric stand-in for the native library "handyphoto" behind HandyPhotoLib: it draws nothing and
// applies no effect, it keeps the image opened, its history, the menu and the save state so that the
// Java side runs, and makes the up-call SetUndoRedoEnabled on the activity handed to init after each change
// of its history. Natives not implemented here answer 0/false/null.
package com.sydetro.handyphoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.sydetro.handyphoto.enums.PEAction;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

// Not instrumented, though its package is: its own static initializer would clash with __staticInitializer__.
@DoNotInstrument
@Implements(HandyPhotoLib.class)
public class ShadowHandyPhotoLib {
    /** Names of the start natives called (init, initResources, OnChangeOrientation, SetScreenSize, SetMargins, step, setShaderBinData, destroyResources) and hideHistoryButton. */
    public static final List<String> calls = new CopyOnWriteArrayList<>();
    public static Bitmap image;
    public static boolean needToSave;
    public static boolean temporaryChanges;
    public static int activeMenu;
    /** Ids (EGLMenuIdentifier) of the GL menus and panels shown. */
    public static final Set<Integer> visibleMenus = new HashSet<>();
    public static boolean originalShown;
    public static int lastAction = -1;
    public static double lastArg1, lastArg2;
    /** Answer to KIsExpansionFilesExist. */
    public static double expansionFilesExist = 1;
    /** History entry texts, and the current entry. */
    public static final List<String> history = new ArrayList<>();
    public static int current = -1;

    private static final int THUMB_SIZE = 64;
    private static final List<Bitmap> thumbs = new ArrayList<>();
    private static final List<int[]> textures = new ArrayList<>();
    private static int loaded;
    private static String sessionDir;
    private static ViewCommon editor;

    public static synchronized void reset() {
        calls.clear();
        image = null;
        needToSave = temporaryChanges = originalShown = false;
        activeMenu = 0;
        visibleMenus.clear();
        lastAction = -1;
        lastArg1 = lastArg2 = 0;
        expansionFilesExist = 1;
        history.clear();
        thumbs.clear();
        textures.clear();
        current = -1;
        loaded = 0;
        sessionDir = null;
        editor = null;
    }

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static int init(Context context, int width, int height, float density, int smallScreen, String langCode) {
        calls.add("init");
        editor = (ViewCommon) context;
        return 0;
    }

    @Implementation
    protected static void initResources(int glVersion) { calls.add("initResources"); }

    @Implementation
    protected static void OnChangeOrientation() { calls.add("OnChangeOrientation"); }

    @Implementation
    protected static void SetScreenSize(int width, int height) { calls.add("SetScreenSize"); }

    @Implementation
    protected static void SetMargins(int left, int top, int right, int bottom) { calls.add("SetMargins"); }

    @Implementation
    protected static void step(float timestamp) { calls.add("step"); }

    @Implementation
    protected static void destroyResources() { calls.add("destroyResources"); }

    @Implementation
    protected static void setShaderBinData(String shaderName, byte[] data, int shaderType) { calls.add("setShaderBinData"); }

    @Implementation
    protected static void hideHistoryButton() { calls.add("hideHistoryButton"); }

    @Implementation
    protected static void SwitchMenu(int idMenu, boolean bShow) { activeMenu = idMenu; }

    @Implementation
    protected static int getActiveMenu() { return activeMenu; }

    @Implementation
    protected static boolean getMenuVisibility(int menuId) { return visibleMenus.contains(menuId); }

    @Implementation
    protected static void switchOriginalImage(boolean pick) { originalShown = pick; }

    @Implementation
    protected static boolean needToSave() { return needToSave; }

    @Implementation
    protected static boolean hasTemporaryChanges() { return temporaryChanges; }

    @Implementation
    protected static int getImageWidth() { return image == null ? 0 : image.getWidth(); }

    @Implementation
    protected static int getImageHeight() { return image == null ? 0 : image.getHeight(); }

    @Implementation
    protected static void getImageSize(String imagePath, BitmapFactory.Options options) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);
        options.outWidth = bounds.outWidth;
        options.outHeight = bounds.outHeight;
        options.outMimeType = bounds.outMimeType;
    }

    @Implementation
    protected static Bitmap getBitmap(String imagePath) { return BitmapFactory.decodeFile(imagePath); }

    /** The scale asked is taken as 1/inSampleSize; the image is not rotated. */
    @Implementation
    protected static Bitmap buildThumbnail(String imagePath, int width, int height,
            float scale, int rotation, int imageType, ImageOptions info) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inSampleSize = Math.max(1, Math.round(1 / scale));
        return BitmapFactory.decodeFile(imagePath, o);
    }

    /** Called with the scale, the rotation in quarter turns, the image type, "new layer" and "opaque layer". */
    @Implementation
    protected static synchronized void splitImage(String filePath, float scale, int rotation, int imageType, boolean newLayer, boolean opaque) throws Exception {
        Bitmap b = new File(filePath).isFile() ? BitmapFactory.decodeFile(filePath) : null;
        if (b == null) {
            throw new Exception("Cannot open " + filePath);
        }
        Matrix m = new Matrix();
        if (scale > 0 && scale < 1) {
            m.postScale(scale, scale);
        }
        m.postRotate(90 * rotation);
        opened(Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true), newLayer);
    }

    @Implementation
    protected static synchronized int createTexture(int[] pixels, int width, int height) {
        textures.add(pixels.clone());
        return textures.size();
    }

    /** Called with the ids of tiles from createTexture, the image size, the tile columns and rows, the tile size. */
    @Implementation
    protected static synchronized void splitBitmap(int[] textureIds, int width, int height, int columns, int rows, int textureSize, boolean newLayer, boolean opaque) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int step = textureSize - 1;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int x = c * step, y = r * step;
                b.setPixels(textures.get(textureIds[r * columns + c] - 1), 0, textureSize, x, y,
                        Math.min(textureSize, width - x), Math.min(textureSize, height - y));
            }
        }
        textures.clear();
        opened(b, newLayer);
    }

    private static void opened(Bitmap b, boolean newLayer) {
        if (newLayer && image != null) {
            addHistory("Layer");
            return;
        }
        image = b;
        history.clear();
        thumbs.clear();
        current = -1;
        Context context = RuntimeEnvironment.getApplication();
        sessionDir = UndoDataManager.setActiveSession(context, UndoDataManager.getLastActiveSession(context) + 1);
        try (OutputStream out = new FileOutputStream(new File(sessionDir, "image.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            sessionDir = null;
        }
        addHistory("Open");
    }

    /** Drops the entries after the current one, adds one with a thumbnail of the image, writes one "undo<i>" file per entry. */
    private static void addHistory(String text) {
        while (history.size() > current + 1) {
            history.remove(history.size() - 1);
            thumbs.remove(thumbs.size() - 1);
        }
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(image.getWidth(), image.getHeight()));
        history.add(text);
        thumbs.add(Bitmap.createScaledBitmap(image, Math.max(1, Math.round(image.getWidth() * scale)),
                Math.max(1, Math.round(image.getHeight() * scale)), true));
        current = history.size() - 1;
        needToSave = true;
        saveSession();
        historyChanged();
    }

    /** The engine's up-call after each change of its history. */
    private static void historyChanged() {
        if (editor != null) {
            editor.SetUndoRedoEnabled(current > 0, current < history.size() - 1);
        }
    }

    private static void saveSession() {
        if (sessionDir == null) {
            return;
        }
        for (int i = history.size(); new File(sessionDir, "undo" + i).delete(); i++) {
        }
        try {
            for (int i = 0; i < history.size(); i++) {
                Files.write(new File(sessionDir, "undo" + i).toPath(), history.get(i).getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            sessionDir = null;
        }
    }

    /** Reopens the image and history written for the last active session. */
    @Implementation
    protected static synchronized void restoreLastSession() {
        Context context = RuntimeEnvironment.getApplication();
        String dir = UndoDataManager.getSessionDirectory(context, UndoDataManager.getLastActiveSession(context));
        Bitmap b = BitmapFactory.decodeFile(dir + "/image.png");
        if (b == null) {
            return;
        }
        List<String> texts = new ArrayList<>();
        try {
            for (File f = new File(dir, "undo0"); f.exists(); f = new File(dir, "undo" + texts.size())) {
                texts.add(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            return;
        }
        image = b;
        history.clear();
        thumbs.clear();
        current = -1;
        sessionDir = null;
        for (String text : texts) {
            addHistory(text);
        }
        sessionDir = dir;
        needToSave = true;
    }

    @Implementation
    protected static synchronized int getHistoryItemsCount() { return history.size(); }

    @Implementation
    protected static synchronized int getCurrentHistoryItemIndex() { return current; }

    @Implementation
    protected static synchronized void loadHistoryItem(int index) { loaded = index; }

    @Implementation
    protected static synchronized String getHistoryItemText() { return history.get(loaded); }

    /** Pixels with red and blue swapped, as the Java side swaps them back. */
    @Implementation
    protected static synchronized int[] getHistoryItemImage() {
        Bitmap t = thumbs.get(loaded);
        int[] p = new int[t.getWidth() * t.getHeight()];
        t.getPixels(p, 0, t.getWidth(), 0, 0, t.getWidth(), t.getHeight());
        for (int i = 0; i < p.length; i++) {
            p[i] = (p[i] & 0xff00ff00) | ((p[i] >> 16) & 0xff) | ((p[i] & 0xff) << 16);
        }
        return p;
    }

    @Implementation
    protected static synchronized int getHistoryItemWidth() { return thumbs.get(loaded).getWidth(); }

    @Implementation
    protected static synchronized int getHistoryItemHeight() { return thumbs.get(loaded).getHeight(); }

    @Implementation
    protected static synchronized void revertToHistoryItem(int index) {
        if (index >= 0 && index < history.size()) {
            current = index;
            needToSave = true;
            historyChanged();
        }
    }

    @Implementation
    protected static void OnUndoSelected() { revertToHistoryItem(current - 1); }

    @Implementation
    protected static void OnRedoSelected() { revertToHistoryItem(current + 1); }

    /** Keeps only the current entry. */
    @Implementation
    protected static synchronized void cleanHistory() {
        if (current < 0) {
            return;
        }
        String text = history.get(current);
        Bitmap thumb = thumbs.get(current);
        history.clear();
        thumbs.clear();
        history.add(text);
        thumbs.add(thumb);
        current = 0;
        saveSession();
        historyChanged();
    }

    @Implementation
    protected static synchronized double doAction(int actionId, double arg1, double arg2) {
        if (actionId == PEAction.KAutoHideWaitCursorEnabled.getId() || actionId == PEAction.KGetHasSelection.getId()) {
            return 0;
        }
        if (actionId == PEAction.KIsExpansionFilesExist.getId()) {
            return expansionFilesExist;
        }
        if (actionId == PEAction.KGetHistorySize.getId()) {
            return image == null ? 0 : 4.0 * image.getWidth() * image.getHeight() * history.size();
        }
        lastAction = actionId;
        lastArg1 = arg1;
        lastArg2 = arg2;
        if (actionId == PEAction.KTextureSelected.getId()) {
            temporaryChanges = true;
        } else if (actionId == PEAction.KApplyChanges.getId() && temporaryChanges && image != null) {
            temporaryChanges = false;
            addHistory("Texture");
        }
        return 0;
    }

    @Implementation
    protected static void postponeAction(int actionId, double arg1, double arg2) { doAction(actionId, arg1, arg2); }

    /** JPEG for 401, PNG otherwise; a width or height of -1 keeps the image's size. */
    @Implementation
    protected static synchronized void saveImage(String filePath, int jpeg_save, int width, int height) {
        if (image == null) {
            return;
        }
        Bitmap out = width > 0 && height > 0 ? Bitmap.createScaledBitmap(image, width, height, true) : image;
        try (OutputStream s = new FileOutputStream(filePath)) {
            out.compress(jpeg_save == ImageOptions.KPixTypeJPG ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 95, s);
            needToSave = false;
        } catch (IOException e) {
            // needToSave stays set
        }
    }
}
