package com.sydetro.handyphoto;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.sydetro.handyphoto.help.OnHintsRemovedListener;
import com.sydetro.handyphoto.utils.Fonts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Activity base that shows transient zoom, caption and crop overlays in the info panel, and maps
 * names to drawable, raw and localized string resources.
 */
public class ViewCommon extends AppCompatActivity implements GLSurfaceView.Renderer, View.OnClickListener,
        View.OnTouchListener, ImagePickerInterface, OnHintsRemovedListener {
    
    /**
     * Auto-hide delay for captions and crop info, in milliseconds.
     */
    private static int KShowCaptionDuration = 2000;

    private boolean m_finish_zoom_waiting_thread_running;
    private long m_show_caption_time;
    private long m_zoom_started_time;

    private View m_info_panel_layout;

    protected byte[] readFileFromResources(int resourcesID) {
        InputStream inputStream = getResources().openRawResource(resourcesID);
        try {
            // The buffer is sized from available(), and a single read fills it. Returns null if
            // reading throws.
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes, 0, bytes.length);
            inputStream.close();
            return bytes;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any old copy is deleted first, so the file always holds the bundled list. The path is
     * returned even when copying failed.
     */
    public String getPathToSupportedCamerasList() {
        Resources res = getResources();
        InputStream in = res.openRawResource(R.raw.supported_cameras);
        File file = new File(SystemOperations.getShareFolderPath() + "/supported_cameras.txt");
        if (file.exists()) {
            file.delete();
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            byte buff[] = new byte[1024];
            int read = 0;
            try {
                do {
                    read = in.read(buff, 0, buff.length);
                    if (read > 0) {
                        out.write(buff, 0, read);
                    }
                } while (read > 0);
                out.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
        return file.getAbsolutePath();
    }

    public void loadShadersFromResources() {
        Resources resources = getResources();
        Context context = getApplicationContext();

        final int[] KShadersRawResourcesID = {R.raw.programs_data, R.raw.programs_inf, R.raw.dynamic_programs_data,
                R.raw.dynamic_programs_inf};

        // The resource entry name (e.g. "programs_data") is the key passed with each shader blob.
        for (int shaderRawResourceID : KShadersRawResourcesID) {
            String shaderName = resources.getResourceEntryName(shaderRawResourceID);
            byte[] shaderData = SystemOperations.GetByteArayForResource(shaderRawResourceID, context);

            HandyPhotoLib.setShaderBinData(shaderName, shaderData, shaderData.length);
        }
    }

    protected void drawZoomValue(final float zoom) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnStartZoom();

                View layout = m_info_panel_layout;
                layout.findViewById(R.id.filtersCaption).setVisibility(View.GONE);
                layout.findViewById(R.id.CropInfoPanel).setVisibility(View.GONE);
                layout.findViewById(R.id.zoomView).setVisibility(View.VISIBLE);
                TextView zoomView = (TextView) layout.findViewById(R.id.zoomValue);
                // A zoom of 1.25 shows "125". This runs on the UI thread because the caller may be
                // on another thread.
                zoomView.setText(String.valueOf(Math.round(zoom * 100)));
            }
        });
    }

    public void OnStartZoom() {
        m_zoom_started_time = System.currentTimeMillis();
        showInfoPanel();
    }

    /**
     * Only one waiter thread runs at a time, guarded by the flag. Each zoom step calls
     * OnStartZoom, which refreshes the start time, so the panel hides only once a full second
     * passes with no zoom step.
     */
    public void OnFinishZoom() {
        if (m_finish_zoom_waiting_thread_running) {
            return;
        }
        m_finish_zoom_waiting_thread_running = true;

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Waits until a zoom has started and no zoom step came for a second
                while (m_zoom_started_time < 0 || m_zoom_started_time + 1000 > System.currentTimeMillis()) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (findViewById(R.id.zoomView).getVisibility() == View.VISIBLE) {
                            hideInfoPanel();
                        }
                        m_finish_zoom_waiting_thread_running = false;
                        // -1 marks "no zoom running". The next waiter then blocks until
                        // OnStartZoom sets a real timestamp.
                        m_zoom_started_time = -1;
                    }
                });
            }
        };
        thread.start();
    }

    protected void showCaptionOnTheUIThread(int captionStringId) {
        showCaptionOnTheUIThread(getResources().getString(captionStringId));
    }

    protected void showCaptionOnTheUIThread(final String caption) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showCaption(caption);
            }
        });
    }

    private void showCaption(final String caption) {
        showCaption(caption, true);
    }

    private void showCaption(final String caption, boolean hide) {
        SystemOperations.d("## Caption = " + caption);
        View layout = m_info_panel_layout;
        layout.findViewById(R.id.zoomView).setVisibility(View.GONE);
        layout.findViewById(R.id.CropInfoPanel).setVisibility(View.GONE);

        String resourceString = null;
        if (caption.endsWith("Move Me")) {
            // The len8 resource name is tried first, and len7 only when that lookup throws.
            try {
                resourceString = getResources().getString(R.string.ios_move_me__len8);
            } catch (Resources.NotFoundException e) {
                resourceString = getResources().getString(R.string.ios_move_me_len7);
            }
        } else {
            resourceString = getStringFromResources(caption);
        }

        final String resString = resourceString;
        final TextView filter_caption = (TextView) findViewById(R.id.filtersCaption);
        filter_caption.setText(resString);
        filter_caption.setVisibility(View.VISIBLE);

        m_show_caption_time = System.currentTimeMillis();
        showInfoPanel();

        if (!hide) {
            return;
        }

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A newer caption or crop panel moves m_show_caption_time forward, so only the
                // last one's callback hides the panel. For example, a caption at t=0 and another
                // at t=1500 ms: the first callback runs at 2000, sees 500 < 2000 and returns; the
                // second hides at 3500.
                if (System.currentTimeMillis() - m_show_caption_time < KShowCaptionDuration) {
                    return;
                }

                if (filter_caption.getVisibility() == View.VISIBLE) {
                    hideInfoPanel();
                }
            }
        }, KShowCaptionDuration);
    }

    void showCropRatio(final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View layout = m_info_panel_layout;
                View crop_ratio_panel = layout.findViewById(R.id.CropRatioPanel);
                TextView crop_ratio_text = (TextView) crop_ratio_panel.findViewById(R.id.CropRatioText);
                crop_ratio_text.setText(String.format("%dx%d", width, height));

                crop_ratio_panel.setVisibility(View.VISIBLE);
                showCropInfoPanel();
            }
        });
    }

    void showCropAngle(final int angle, final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View layout = m_info_panel_layout;

                // The ratio is shown only when both sides are positive. Otherwise only the angle
                // changes.
                if (width > 0 && height > 0) {
                    TextView crop_ratio_text = (TextView) findViewById(R.id.CropRatioText);
                    crop_ratio_text.setText(String.format("%dx%d", width, height));
                    layout.findViewById(R.id.CropRatioPanel).setVisibility(View.VISIBLE);
                }

                TextView crop_angle_text = (TextView) findViewById(R.id.CropAngleText);
                // Java's % keeps the sign: 450 shows "90°", -90 shows "-90°".
                crop_angle_text.setText(String.format("%d°", angle % 360));
                layout.findViewById(R.id.CropAnglePanel).setVisibility(View.VISIBLE);
                showCropInfoPanel();
            }
        });
    }

    void showCropInfoPanel() {
        View layout = m_info_panel_layout;
        layout.findViewById(R.id.zoomView).setVisibility(View.GONE);
        layout.findViewById(R.id.filtersCaption).setVisibility(View.GONE);

        final View panel = layout.findViewById(R.id.CropInfoPanel);
        panel.setVisibility(View.VISIBLE);

        showInfoPanel();

        // This shares the caption timestamp, so crop info and captions each hold off the other's
        // auto-hide.
        m_show_caption_time = System.currentTimeMillis();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - m_show_caption_time < KShowCaptionDuration) {
                    return;
                }

                if (panel.findViewById(R.id.CropInfoPanel).getVisibility() == View.VISIBLE) {
                    hideInfoPanel();
                }
            }
        }, KShowCaptionDuration);
    }

    private void showInfoPanelOnUIThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showInfoPanel();
            }
        });
    }

    private void showInfoPanel() {
        final View v = m_info_panel_layout;

        // The panel only animates in when it becomes visible, so repeated calls don't restart the
        // animation. The view's tag selects "slide" or "fade".
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);

            Animation animation = null;
            String animationType = v.getTag().toString();

            if (animationType.equals("slide")) {
                animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.show_info);
            } else if (animationType.equals("fade")) {
                animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_in);
            }

            v.startAnimation(animation);
        }
    }

    protected void hideInfoPanelOnUIThread() {
        // Started here and ended on the UI thread after hiding, so each start is matched by one
        // end.
        longOperationStarted();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideInfoPanel();
                longOperationEnded();
            }
        });
    }

    private void hideInfoPanel() {
        final View v = findViewById(R.id.infoPanelLayout);

        if (v != null && v.getVisibility() == View.VISIBLE) {
            Animation animation = null;
            String animationType = v.getTag().toString();

            if (animationType.equals("slide")) {
                animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.hide_info);
            } else if (animationType.equals("fade")) {
                animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_out);
            }

            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                // The sections are hidden only after the hide animation ends, so the content stays
                // visible while it plays. The next show then starts with every section gone.
                @Override
                public void onAnimationEnd(Animation animation) {
                    v.setVisibility(View.GONE);
                    v.findViewById(R.id.filtersCaption).setVisibility(View.GONE);
                    v.findViewById(R.id.zoomView).setVisibility(View.GONE);
                    v.findViewById(R.id.CropInfoPanel).setVisibility(View.GONE);
                    v.findViewById(R.id.CropRatioPanel).setVisibility(View.GONE);
                    v.findViewById(R.id.CropAnglePanel).setVisibility(View.GONE);
                }
            });

            v.startAnimation(animation);
        }
    }

    public boolean isThisATablet() {
        return isThisATablet(this);
    }

    public boolean isThisASmallTablet() {
        return isThisASmallTablet(this);
    }

    public static boolean isThisATablet(Context context) {
        return context.getResources().getDimension(R.dimen.is_tablet) > 0f;
    }

    public static boolean isThisASmallTablet(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        final float KSmallTabletDiagonal = 7.5f;
        final int kDefaultDensity = 160;
        int x = metrics.widthPixels;
        int y = metrics.heightPixels;

        // Screen diagonal in inches
        int displayDiagLength = (int) Math.ceil(Math.sqrt(x * x + y * y));
        float value = displayDiagLength / (kDefaultDensity * metrics.density);

        return value < KSmallTabletDiagonal;
    }

    private Point getDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * The coefficient scales both sides so that width*height comes out near maxSize. For example,
     * 4000x3000 = 12,000,000 with maxSize 3,000,000 gives 0.5, so 2000x1500.
     */
    public static float getScaleCoef(int width, int height, int maxSize) {
        int size = width * height;
        float coef = 1f;
        if (size > maxSize) {
            coef = (float) Math.sqrt((float) maxSize / size);
        }
        return coef;
    }

    /**
     * Integer division: 0–89 gives 0, 90 gives 1, 270 gives 3. Negative angles truncate toward
     * zero.
     */
    public static int getOrientation(int angle) {
        return angle / 90;
    }

    public Bitmap getBitmapFromResources(int textureid, boolean preserve) {
        return getBitmapFromResources(getResources(), textureid, preserve);
    }

    /**
     * 0 is what getIdentifier returns for an unknown name. With preserve, decodeResource applies
     * density scaling; otherwise the raw stream is decoded at its stored size. Returns null on any
     * decode failure.
     */
    public static Bitmap getBitmapFromResources(Resources res, int textureid, boolean preserve) {
        if (textureid == 0)
            return null;

        Bitmap bmp = null;
        if (preserve) {
            try {
                bmp = BitmapFactory.decodeResource(res, textureid, null);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                bmp = BitmapFactory.decodeStream(res.openRawResource(textureid));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bmp;
    }

    // Returns width and height followed by the pixels, or {-1, -1} when there is no bitmap
    public int[] getBitmapPixels(String textureName, boolean preserve) {
        SystemOperations.d(textureName);

        int cutPos = textureName.lastIndexOf(".");
        if (cutPos != -1) {
            textureName = textureName.substring(0, cutPos);
        }

        Bitmap bitmap = getBitmapFromResources(getResources(), getTextureIdByName(textureName), preserve);

        if (bitmap == null) {
            return new int[]{-1, -1};
        }

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        int[] lut = new int[width * height + 2];
        lut[0] = width;
        lut[1] = height;
        bitmap.getPixels(lut, 2, width, 0, 0, width, height);
        bitmap.recycle();
        return lut;
    }

    /**
     * Same layout as above. The caller's bitmap is recycled only when asked.
     */
    public int[] getBitmapPixels(Bitmap bitmap, boolean recycle) {
        if (bitmap == null) {
            return new int[]{-1, -1};
        }

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        int[] lut = new int[width * height + 2];
        lut[0] = width;
        lut[1] = height;
        bitmap.getPixels(lut, 2, width, 0, 0, width, height);

        if (recycle) {
            bitmap.recycle();
        }

        return lut;
    }

    public int getTextureIdByName(String texturename) {
        // Resource names are lowercase, so the lookup lowercases the given name.
        return getResources().getIdentifier(texturename.toLowerCase(), "drawable", getPackageName());
    }

    private int findDrawableResourceByName(String name, String extension) {
        return findDrawableResourceByName(this, name, extension);
    }

    public static int findDrawableResourceByName(Context context, String name, String extension) {
        // replace removes every occurrence of the extension, not just a trailing one.
        name = name.replace(extension, "");

        return context.getResources().getIdentifier(name.toLowerCase(Locale.getDefault()), "drawable",
                context.getPackageName());
    }

    public static int findDrawableResourceByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int findRawResourceByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    private int findStringResourceByName(String name) {
        return findStringResourceByName(this, name);
    }

    public static int findStringResourceByName(Context context, String name) {
        if (context.getResources() == null) {
            return 0;
        }

        name = formatLocalizableStringName(name);
        SystemOperations.d("RESOURCE_NAME = " + name);

        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    // Builds a resource name of the form "ios_<name>_len<length>"
    private static String formatLocalizableStringName(String name) {
        String outName = new String();
        name = name.toLowerCase(Locale.getDefault());
        int stringLength = name.length();
        int p = name.indexOf(".");

        if (p == -1) {
            p = stringLength;
        }

        for (int i = 0; i < p; ++i) {
            char nextChar = name.charAt(i);
            if (nextChar == ' ' || nextChar == '/') {
                outName += "_";
            }

            if (nextChar == '\n') {
                outName += "_";
                // Each newline adds one more to the length suffix, on top of its own character.
                stringLength++;
            } else if (Character.isLetter(nextChar) || Character.isDigit(nextChar)) {
                outName += nextChar;
            }
        }

        outName = "ios_" + outName + "_len" + stringLength;
        return outName;
    }

    protected String getLocalizedString(int resourceId) {
        Resources resources = getResources();
        String resourceString = resources.getString(resourceId);
        return resourceString;
    }

    /**
     * Falls back to the input string unchanged when no matching resource exists.
     */
    protected String getStringFromResources(String str) {
        int resourceId = findStringResourceByName(str);
        if (resourceId != 0) {
            return getResources().getString(resourceId);
        }
        return str;
    }

    protected static String getStringFromResources(Context context, String str) {
        int resourceId = findStringResourceByName(context, str);
        if (resourceId != 0) {
            return context.getResources().getString(resourceId);
        }
        return str;
    }

    final private Rect measureText(Paint paint, String string) {
        Rect bounds = new Rect();
        paint.getTextBounds(string, 0, string.length(), bounds);
        return bounds;
    }

    protected Bitmap createBitmapWithText(String str, int width, int height) {
        String caption = getStringFromResources(str);
        caption = caption.toUpperCase(Locale.getDefault());

        final float KFontSize = 18.0f;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int bw = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, KFontSize, metrics);
        final float KHorizontalInnerPadding = 5.0f;

        int inner_gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, KHorizontalInnerPadding, metrics);

        Paint paint = new Paint();
        paint.setColor(0xFFFFFFFF);
        paint.setTextSize(bw);
        paint.setTypeface(Fonts.get(this, "fonts/RobotoCondensed-Bold.ttf"));
        paint.setAntiAlias(true);

        // Only the first newline is considered, so at most two lines are sized. The second part
        // keeps the '\n'. For example, at density 2 the font is 36 px with a 10 px gap, so two
        // lines give a height of 92.
        int nlines = 1;
        int captionWidth = 0;

        int length = caption.length();
        for (int i = 0; i < length; i++) {
            if (caption.charAt(i) == '\n') {
                String str1 = caption.substring(0, i);
                String str2 = caption.substring(i, length);
                double width1 = measureText(paint, str1).width();
                double width2 = measureText(paint, str2).width();
                captionWidth = Math.max((int) width1, (int) width2);
                nlines++;
                break;
            }
        }

        if (captionWidth == 0) {
            captionWidth = measureText(paint, caption).width();
        }

        Bitmap bitmap = Bitmap.createBitmap(captionWidth + 2 * inner_gap, nlines * bw + 2 * inner_gap,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TextView captionTextView = new TextView(getApplicationContext());

        captionTextView.setText(caption);
        captionTextView.setBackgroundColor(0);
        captionTextView.setSingleLine(false);
        captionTextView.setTextColor(0xFFFFFFFF);
        captionTextView.setTypeface(Fonts.get(this, "fonts/RobotoCondensed-Bold.ttf"));
        captionTextView.setPadding(inner_gap, 0, 0, 0);
        captionTextView.setShadowLayer(2.0f, 0.0f, 0.0f, 0xFF000000);
        captionTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bw);
        // The TextView is laid out at the given width and height, while the bitmap is sized from
        // the measured text. Anything past the bitmap edge is clipped.
        captionTextView.layout(0, 0, width, height);
        captionTextView.draw(canvas);

        return bitmap;
    }

    /**
     * True if the string has a space, '&' or '-', the same characters splitString breaks on.
     */
    private boolean textCouldBeSplitted(String str) {
        int rate = 0;

        if (str.indexOf(' ') >= 0) {
            rate++;
        }

        String dividers = "&-";
        for (int i = 0; i < dividers.length(); i++) {
            if (str.contains(String.valueOf(dividers.charAt(i)))) {
                rate++;
            }
        }

        if (rate > 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns one element when there is no newline and the text either fits maxWidth or has no
     * space, '&' or '-'. Otherwise it returns two lines. An explicit newline splits at its first
     * occurrence and the newline itself is dropped.
     */
    private String[] splitString(String str, Paint p, int maxWidth) {
        float textWidth = p.measureText(str);
        int newLinePos = str.indexOf("\n");

        if (newLinePos < 0) {
            if (!textCouldBeSplitted(str) || textWidth < maxWidth) {
                return new String[]{str};
            }
        }

        String[] splitted_text = new String[2];

        int middle = newLinePos;
        int start_pos = newLinePos + 1;
        int length = str.length();

        if (newLinePos < 0) {
            middle = str.length() / 2;

            // Searches from the middle for a space or a delimiter, wrapping to the start
            while (true) {
                if (middle >= str.length()) {
                    middle = 0;
                }

                char letter = str.charAt(middle);

                if (letter == ' ') {
                    start_pos = middle + 1;
                    break;
                }

                String delimiters = "&-";
                if (delimiters.indexOf(letter) >= 0) {
                    // The delimiter stays at the end of the first line
                    middle++;
                    // A space after the delimiter is also dropped. For example, "Black & White"
                    // has middle 6 at '&', giving "Black &" and "White".
                    if (str.charAt(middle) == ' ') {
                        start_pos = middle + 1;
                    } else {
                        start_pos = middle;
                    }

                    break;
                }

                middle++;
            }
        }

        splitted_text[0] = str.substring(0, middle);
        splitted_text[1] = str.substring(start_pos, length);
        return splitted_text;
    }
}
