package com.sydetro.handyphoto;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.sydetro.handyphoto.enums.PEAction;
import com.sydetro.handyphoto.help.OnHintsRemovedListener;
import com.sydetro.handyphoto.utils.Fonts;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.IntBuffer;
import java.util.Locale;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class ViewCommon extends AppCompatActivity implements
		GLSurfaceView.Renderer, View.OnClickListener, View.OnTouchListener, ImagePickerInterface, OnHintsRemovedListener {

    public static float m_pic_scale;
    private Paint m_rounded_text_paint;
	private static long m_last_time;
	public Session m_session;
	private static int m_orientation;

	private static boolean m_main_gl_menu_created;
	private HistoryMaker m_history_maker;
	private TexturePanelMaker m_textures_maker;
    GLSurfaceView m_gl_view;
	private ScreenCapturer m_screen_capturer;
    protected boolean m_is_picture_loaded;
    private String m_flurry_source;

    /**
     * Volatile because these flags are read on the GL thread and may be written from other
     * threads.
     */
    private volatile boolean m_is_new_layer;
    private volatile boolean m_layer_has_alpha;
    private volatile boolean m_need_to_delete_resources = false;
    private volatile boolean m_resources_deleted = false;
    private Thread m_gl_thread;
	private static long m_free_space;

	public interface ScreenCapturer{
		public void takeScreenShot(GL10 gl, int w, int h);
	}
	/**
	 * Swaps in place from both ends; with an odd length the middle element stays where it is.
	 */
	private void reverseOrder(Object[] arr) {
		int length = arr.length;
		int l = 0;
		int r = length - 1;
		for(int i = 0; i < length / 2; ++i, ++l, --r) {
			Object tmp = arr[l];
			arr[l] = arr[r];
			arr[r] = tmp;
		}
	}
	/**
	 * Returns 0 for an empty array.
	 */
	private float sum(float[] integers) {
		int count = integers.length;
		if (count == 1) {
			return integers[0];
		}
		float result = 0;
		for (int i = 0; i < count; ++i) {
			result += integers[i];
		}
		return result;
	}
	/**
	 * Throws for an empty array, because element 0 is read first.
	 */
	private float max(float[] integers) {
		int count = integers.length;
		if (count == 1) {
			return integers[0];
		}
		float result = integers[0];
		for (int i = 1; i < count; ++i) {
			if (integers[i] > result) {
				result = integers[i];
			}
		}
		return result;
	}

    /**
     * Created once and cached. Text size is 36 dp on tablets and 24 dp otherwise, and the shadow
     * offset is 2 dp truncated to whole pixels. At density 3 that gives 72 px text and a 6 px
     * shadow offset.
     */
    public Paint getRoundedTextPaint() {
        if (m_rounded_text_paint == null) {
            int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, isThisATablet() ? 36.f : 24.f, getResources().getDisplayMetrics());
            Paint text_paint = new Paint();
            text_paint.setColor(0xffffffff);
            text_paint.setAntiAlias(true);
            text_paint.setTextSize(textSize);
            float offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.f, getResources().getDisplayMetrics());
            text_paint.setShadowLayer(offset, offset, offset, 0x40000000);

            Typeface myTypeface = Fonts.get(this,"fonts/RobotoCondensed-Bold.ttf");
            text_paint.setTypeface(myTypeface);

            m_rounded_text_paint = text_paint;
        }

        return m_rounded_text_paint;
    }
    /**
     * Draws the text along concentric arcs and returns {Bitmap, Integer center_x, Integer
     * center_y}. splitString must return at least one line, because max() reads element 0 of its
     * array.
     */
    public Object[] createTextureWithRoundedText(String text, float radius, int maxWidth, boolean bClockwise, boolean bUpperCase) {
        text = getStringFromResources(text);

        String text2 = new String(text);
        if (bUpperCase) {
            text2 = text.toUpperCase(Locale.getDefault());
        }

        Paint paint = getRoundedTextPaint();
        int textSize = (int) paint.getTextSize();

        String[] lines = splitString(text2, paint, maxWidth);

        int length = lines.length;

        float drawPointsX[] = new float[length];
        float drawPointsY[] = new float[length];

        Path paths[] = new Path[length];
        RectF rectf[] = new RectF[length];
        float degrees[] = new float[length];
        float bitmapWidths[] = new float[length];
        float bitmapHeights[] = new float[length];


        float offsetMax[] = new float[length];
        float r2d[] = new float[length];

        int i;
        if (bClockwise) {
            i = 0;
        } else {
            i = lines.length - 1;
        }
        if (bClockwise) {
            // With bClockwise the lines are reversed in place and the loop runs upwards from index
            // 0; otherwise it runs downwards from the last index. Either way line i sits on radius
            // + i*textSize, plus one more textSize when counter-clockwise.
            reverseOrder(lines);
        }
        for ( ; i >= 0 && i < length; i += bClockwise ? 1 : -1) {

            String line = lines[i];

            float r = radius + i * textSize;
            if (!bClockwise) {
                r += textSize;
            }

            float lineWidth = paint.measureText(line);

            // r - radius
            // C - circumference
            // L - lineWidth
            // L/C*360
            float angle = lineWidth / (float) (2 * r * Math.PI) * 360;

            // Example: a 100 px line on r = 100 spans 100 / 628.3 * 360 ≈ 57.3 degrees. Starting
            // half of that before or after -180 centres the line on the 180 degree point, with the
            // sweep clockwise or counter-clockwise.
            degrees[i] = 0;
            if (bClockwise) {
                degrees[i] = -180 - angle / 2;
            } else {
                degrees[i] = -180 + angle / 2;
            }

            rectf[i] = new RectF(0, 0, (int) (r * 2), (int) (r * 2));
            paths[i] = new Path();
            paths[i].addArc(rectf[i], degrees[i], bClockwise ? 359 : -359);

            float offsetCur = (float) Math.cos(Math.toRadians( angle/2 )) * r;
            offsetMax[i] = (float) (Math.sin(Math.toRadians( angle/2 ))) * 2 * (r + (bClockwise ? textSize : 0) * 0);

            bitmapWidths[i] = (int) (r - offsetCur + textSize + paint.descent());
            bitmapHeights[i] = offsetMax[i] + (int) Math.ceil(2 * textSize * Math.cos( Math.toRadians( (180 - angle) / 2 ) ));

            drawPointsX[i] = drawPointsY[i] = (length - i - 1) * textSize;
            if (bClockwise) {
                drawPointsX[i] += textSize;
            } else {
                drawPointsX[i] += paint.descent();
            }

            r2d[i] = r;
        }

        for (i = 0; i < drawPointsY.length; i++) {
            drawPointsY[i] -= max(r2d) - max(offsetMax) / 2;
        }

        if (bClockwise) {
            float degree = -270 - degrees[drawPointsY.length - 1];
            for (i = 0; i < drawPointsY.length; i++) {
                drawPointsY[i] += textSize * Math.cos(Math.toRadians(degree));
            }
        }

        // Bitmap width is the sum of the per-line widths and height is the tallest line. With one
        // line the returned centre is the middle of the bitmap; with more lines it is textSize
        // plus descent from the left edge.
        Bitmap bitmap = Bitmap.createBitmap((int) sum(bitmapWidths), (int) max(bitmapHeights), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int center_x = 0;
        int center_y = (int) (bitmap.getHeight()/2.);
        if (length == 1) {
            center_x = (int) (bitmap.getWidth()/2.);
        } else {
            center_x = (int) (textSize + paint.descent());
        }

        for (i = 0; i < length; i++) {
            canvas.translate(drawPointsX[i], drawPointsY[i]);
            canvas.drawTextOnPath(lines[i], paths[i], 0, 0, paint);
            canvas.translate(-drawPointsX[i], -drawPointsY[i]);
        }

        Object[] result = new Object[] {bitmap, center_x, center_y};

        return result;
    }

    protected void startEffectsPreprocess() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                HandyPhotoLib.doAction(PEAction.KStartEffectsPreprocess);
            }
        };
        thread.start();
    }

	private void startAnticropAlgorithm()
	{
        Thread thread = new Thread() {
            @Override
            public void run() {
                HandyPhotoLib.doAction(PEAction.KStartAnticropAlgorithm);
            }
        };
        thread.start();
    }

	/**
	 * The preparation step runs synchronously on the calling thread before any worker starts. Then
	 * 9 worker threads get ids 0..8 with a count of 9.
	 */
	protected void startAnticropThreads() {
        SystemOperations.d("startAnticropThreads");
        SystemOperations.ShowLog("handyphoto","before HandyPhotoLib.doAction(PhotoEditorAction.KProcessAnticropPreparationInBackground)");
        HandyPhotoLib.doAction(PEAction.KProcessAnticropPrepareDataInBackground);
        Runtime.getRuntime().availableProcessors();
        int cores_count = 9;
        for (int i = 0; i < cores_count; i++) {
            SystemOperations.ShowLog("handyphoto", "processAnticropInBackground(" + i + ", " + cores_count + ")");
            processAnticropInBackground(i, cores_count);
        }
	}

    /**
     * Same sequence, but preparation runs on its own thread and the work is split into 2 parts.
     */
    private void processAnticropPreparationInBackground() {
        SystemOperations.d("processAnticropPreparationInBackground");

        Thread thread = new Thread() {
            @Override
            public void run() {
                HandyPhotoLib.doAction(PEAction.KProcessAnticropPrepareDataInBackground);
                processAnticropInBackground(0, 2);
                processAnticropInBackground(1, 2);
            }
        };
        thread.start();
    }

    private void processAnticropInBackground(final int thread_id, final int threads_count) {
        Thread thred = new Thread() {
            @Override
            public void run() {
                HandyPhotoLib.doAction(PEAction.KProcessAnticropInBackground, thread_id, threads_count);
            }
        };
        thred.start();
    }

    public long getFreeMemory() {
        ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        // MemoryInfo values are in bytes, and the result goes negative when availMem is below
        // threshold. Example: 900 MB available with a 300 MB threshold gives 600 MB, of which 400
        // MB is returned.
        long availableMegs = memInfo.availMem - memInfo.threshold;
        // give the program two thirds of the available memory
        availableMegs = (availableMegs/3)*2;

        return availableMegs;
    }

    /**
     * Parses the first line of /proc/meminfo, e.g. "MemTotal:  3882056 kB", taking everything from
     * the first digit to the last, here 3882056 in the file's unit. Returns 0 when the file cannot
     * be read or that span does not parse as an int.
     */
    public int getTotalRAM() {
        RandomAccessFile reader = null;
        String load = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            if (reader != null){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        int consts = load.length();
        int consta = -1;
        int constb = -1;
        for (int i = 0; i < consts; i++) {
            char ch = load.charAt(i);
            if (Character.isDigit(ch)) {
                if (consta < 0) {
                    consta = i;
                } else {
                    constb = i;
                }
            }
        }

        constb++;
        int ram = 0;
        try {
            ram = Integer.parseInt(load.substring(consta, constb));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return ram;
    }

	/**
	 * Stores the result in a static field read by getFreeSpace(), which returns 0 until this has
	 * run. The long-returning StatFs getters exist only from API 18, hence the version branch.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void getAvailableSpace()
	{
		File path = SystemOperations.getCacheDirectory(this);
		StatFs stat = new StatFs(path.getPath());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			long blockSize = stat.getBlockSize();
			@SuppressWarnings("deprecation")
			long availableBlocks = stat.getAvailableBlocks();
			m_free_space = availableBlocks * blockSize;
		} else {
			long blockSize = stat.getBlockSizeLong();
			long availableBlocks = stat.getAvailableBlocksLong();
			m_free_space = availableBlocks*blockSize;
		}
	}
	public static long getFreeSpace(){
		return m_free_space;
	}

	/**
	 * Both accessors work only in test builds. Elsewhere the setter ignores its argument and the
	 * getter returns null.
	 */
	public void setScreenCapturer(ScreenCapturer screenCapturer){
        if (SystemOperations.isTestVersion()) {
            m_screen_capturer = screenCapturer;
        }
	}
	public ScreenCapturer getScreenCapturer(){
        if (SystemOperations.isTestVersion()) {
            return m_screen_capturer;
        } else {
            return null;
        }
	}

    public PointF getGlElementPosition(String name) {
        return HandyPhotoLib.getGLElementCoordinates(name);
    }

    public PointF getGlElementSize (String name) {
        return HandyPhotoLib.getGLElementSize(name);
    }

    private RectF getGlElementRect(String name) {
        PointF pos = getGlElementPosition(name);
        PointF size = getGlElementSize(name);
        return new RectF(pos.x, pos.y, pos.x + size.x, pos.y + size.y);
    }

    /**
     * Records the GL thread for verifyGlThread(). The native side starts with ROTATION_0 and then
     * gets the real display rotation in initResources. checkDeviceRotation compares against
     * m_orientation to notice later turns.
     */
    @Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        m_gl_thread = Thread.currentThread();
        SystemOperations.ShowLog("handyphoto","Surface created");
        DisplayMetrics metrics = getDisplayMetrics();
        int WIDTH = metrics.widthPixels;
        int HEIGHT = metrics.heightPixels;
        m_orientation = Surface.ROTATION_0;
        HandyPhotoLib.init(this, WIDTH, HEIGHT, metrics.density, m_orientation, SystemOperations.getLogFile().getAbsolutePath());
        setObject();
        loadShadersFromResources();
		HandyPhotoLib.initResources(getWindowManager().getDefaultDisplay().getRotation());
        setGlSurfaceCreated(true);

        updateGLLayout();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideSplashScreen();
            }
        });
	}

    @Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		SystemOperations.d("orientation changed : w = " + w + " h = " + h);
		HandyPhotoLib.OnChangeOrientation();

		HandyPhotoLib.SetScreenSize(w, h);
		HandyPhotoLib.SetMargins(0, 0, 0, 0);
	}

    /**
     * Runs on the GL thread. Pending images are loaded before touches and other actions are
     * applied. Resource deletion is checked last, so nothing is drawn after destroyResources in
     * this frame.
     */
    @Override
	public void onDrawFrame(GL10 gl) {
        if (isAppStopped()){
            return;
        }

        checkOpenBitmapEvent(gl);
        checkOpenImageEvent(gl);
        CheckMotionEvents();
        checkOtherActions();
		GLRedraw();
		takeScreenShot(gl);
		checkDeleteResourcesEvent();
	}
	/**
	 * One-shot: the capturer is cleared after a single capture. It runs after GLRedraw, so it sees
	 * the frame just drawn.
	 */
	private void takeScreenShot(GL10 gl){
        if (!SystemOperations.isTestVersion())
            return;
		if (getScreenCapturer() != null){
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			getScreenCapturer().takeScreenShot(gl, metrics.widthPixels, metrics.heightPixels);
			setScreenCapturer(null);
		}
	}
	private void checkDeviceRotation(){
		int current_orientation = getWindowManager().getDefaultDisplay().getRotation();
		if(m_orientation != current_orientation){
			m_orientation = current_orientation;
			HandyPhotoLib.surfaceChanged(current_orientation);
		    HandyPhotoLib.setNeedRedraw();
		}
	}
	/**
	 * The flag is volatile, so a write from another thread is seen here. Tearing down on this
	 * thread keeps GL resource deletion with the context's owner before the activity finishes.
	 */
	private void checkDeleteResourcesEvent(){
		if(m_need_to_delete_resources){
			HandyPhotoLib.destroyResources();
			m_need_to_delete_resources = false;
			m_resources_deleted = true;
			finish();
		}
	}
	private void showToast(final CharSequence text, final int duration){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(ViewCommon.this, text, duration).show();
			}
		});
		
	}
	private void checkOpenBitmapEvent(GL10 gl){
		Bitmap bitmap = GetFromBitmapQueue();
		if(bitmap != null){
			if(!m_is_new_layer){
				HandyPhotoLib.SwitchMenu(1, true);
			}
			SystemOperations.d("isNewLayer = " + m_is_new_layer);

			ImageOptions options = m_session.options;
			int WIDTH  = options.outWidth;
			int HEIGHT  = options.outHeight;
			int imageType = options.imageType;
			String sImageType = "JPG";
			// 403 is a TIFF image, 402 a PNG image
			if (imageType == 403)
				sImageType = "TIFF";
			else
			if (imageType == 402)
				sImageType = "PNG";
			flurryOpenedImageEvent(m_flurry_source, sImageType, WIDTH, HEIGHT, m_pic_scale);

			// Bitmaps are uploaded in 512 px tiles. The bitmap is recycled right after SplitImage
			// and must not be used afterwards.
			int MAX_TEXTURE_SIZE = 512;
		
			SplitImage(gl, bitmap, MAX_TEXTURE_SIZE);
			bitmap.recycle();
			m_is_picture_loaded = true;
			m_session.save(this);
			showHandyPhotoMainView();
			unlockOrientationChanging();
			// Static flag, so the main GL menu action is sent once per process rather than once
			// per activity.
			if(!m_main_gl_menu_created) {
                HandyPhotoLib.doAction(PEAction.KShowMainMenu);
                m_main_gl_menu_created = true;
            }
            showHelpForTheFirstTime();
		}
	}
	private void checkOpenImageEvent(GL10 gl){
		String path = getFromImageQueue();
		if(path != null){
			if(!m_is_new_layer){
				HandyPhotoLib.SwitchMenu(1, true);
			}
			SystemOperations.d("isNewLayer = " + m_is_new_layer);
			ImageOptions options = m_session.options;
			int rotation = getOrientation(options.rotation);

			int WIDTH  = options.outWidth;
			int HEIGHT  = options.outHeight;
			int imageType = options.imageType;
			String sImageType = "JPG";
			// 403 is a TIFF image, 402 a PNG image
			if (imageType == 403)
				sImageType = "TIFF";
			else
				if (imageType == 402)
					sImageType = "PNG";
			flurryOpenedImageEvent(m_flurry_source, sImageType, WIDTH, HEIGHT, m_pic_scale);

			try {
				HandyPhotoLib.splitImage(path, m_pic_scale, rotation, options.getImageType(), m_is_new_layer, !m_layer_has_alpha);
			} catch (Exception e) {
				if(m_is_picture_loaded){
					hideProgress();
				} else {
					showMainMenuView();
				}
				showToast(e.getMessage(), Toast.LENGTH_SHORT);
				return;
			}

			m_is_picture_loaded = true;
			m_session.save(this);
			showHandyPhotoMainView();
			unlockOrientationChanging();
			if(!m_main_gl_menu_created) {
                HandyPhotoLib.doAction(PEAction.KShowMainMenu);
                m_main_gl_menu_created = true;
            }
            showHelpForTheFirstTime();
        }
	}
	
	
	
	/**
	 * A value of -1 means nothing is pending. Each request is reset after it is handled, so it
	 * runs only once.
	 */
	private void checkOtherActions() {
		if(m_history_maker != null && m_history_maker.getHistoryItemToRevert() > -1){
			showProgress();
			HandyPhotoLib.revertToHistoryItem(m_history_maker.getHistoryItemToRevert());
			m_history_maker.setHistoryItemToRevert(-1);
			hideProgress();
			makeUrPanelButtonsClickable(true);
		}
		if(m_textures_maker != null && m_textures_maker.getTextureIndexToApply() > -1){
			HandyPhotoLib.doAction(PEAction.KTextureSelected, m_textures_maker.getTextureIndexToApply());
			m_textures_maker.setTextureIndexToApply(-1);
		}
	}

	/**
	 * Passes the elapsed time in seconds, e.g. 16 ms gives 0.016.
	 */
	private void GLRedraw() {	
		long current_time = System.currentTimeMillis();
		long delta_time = (current_time - m_last_time);
		m_last_time = current_time;
		HandyPhotoLib.step((float) (delta_time / 1000.));
	}

	private void verifyGlThread(){
		if(Thread.currentThread() != m_gl_thread){
			throw new RuntimeException("This method must be executed on gl thread");
		}
	}
	/**
	 * The switch runs on the GL thread via queueEvent, while the caption and button state are
	 * updated directly, so call this from the UI thread.
	 */
	public void showOriginal(final boolean show_original) {
		m_gl_view.queueEvent(new Runnable() {
			@Override
			public void run() {
				HandyPhotoLib.switchOriginalImage(show_original);	
			}
		});

		if(show_original){
			showCaption(getResources().getString(R.string.ios_original_image_len14), false);
		} else {
			hideInfoPanel();
		}
		findViewById(R.id.BtnShowOriginal).setPressed(show_original);

	}
	
    /**
     * Drains the whole touch queue each frame. A move is dropped only when the next queued event
     * is also a move. The first event, every 15th event and the last move of a run are always
     * passed on. Example: 40 queued moves send events 1, 15, 30 and 40.
     */
    private void CheckMotionEvents() {
        TouchEvent event = getFromQueue(), next_event = null;
        for (int events = 0; event != null; event = next_event) {
            next_event = getFromQueue();
            events++;

            // skip intermediate move events while further moves are queued, keeping every 15th
            if (events >= 2 && events % 15 != 0
                    && event.action == MotionEvent.ACTION_MOVE && next_event != null && next_event.action == MotionEvent.ACTION_MOVE)
            {
                continue;
            }

            HandyPhotoLib.nativeTouch(event.x, event.y, event.action, event.id);
        }
    }
	/**
	 * Cuts the bitmap into square MAX_TEXTURE_SIZE textures whose neighbours share one pixel row
	 * or column, so the step is MAX_TEXTURE_SIZE-1. Example with 512 and a width of 1000: the step
	 * is 511 and 1000 % 511 = 489, so there are 2 columns. The last column starts at x = 511 and
	 * is 512 - (1022 - 1000 + 1) = 489 wide, ending exactly at 1000.
	 */
	public void SplitImage(GL10 gl, Bitmap bitmap, int MAX_TEXTURE_SIZE) {
		ImageOptions options = m_session.options;
		int WIDTH  = bitmap.getWidth();
		int HEIGHT = bitmap.getHeight();
		int columns = 0;
		if(WIDTH%(MAX_TEXTURE_SIZE-1) > 0){
			columns = WIDTH/(MAX_TEXTURE_SIZE-1) + 1;
		} else {
			columns = WIDTH/(MAX_TEXTURE_SIZE-1);
		}
		int rows = 0;
		if(HEIGHT%(MAX_TEXTURE_SIZE-1) > 0){
			rows = HEIGHT/(MAX_TEXTURE_SIZE-1) + 1;
		} else {
			rows = HEIGHT/(MAX_TEXTURE_SIZE-1);
		}
		int[] textures = new int[rows*columns];
		// One buffer is reused for every tile, and every texture is uploaded as a full
		// MAX_TEXTURE_SIZE square. clear() only resets the position, so pixels outside the copied
		// width x height keep whatever the previous tile left.
		IntBuffer buffer = IntBuffer.allocate(MAX_TEXTURE_SIZE*MAX_TEXTURE_SIZE);

		// For a 90 degree rotation the rows are walked bottom-up and textures are stored column by
		// column. splitBitmap then gets height and width, and rows and columns, in swapped order
		// compared with the other branch.
		if(options.rotation == 90){
			// Row 0 is the short tile here. Example with height 1000: last_y = 2*511 - 1000 + 1 =
			// 23 and last_height = 489, so row 1 starts at y = 488 and covers the remaining 512
			// pixels.
			int last_y = rows*(MAX_TEXTURE_SIZE-1) - HEIGHT + 1;
			int last_height = MAX_TEXTURE_SIZE - last_y;
			int tex_index = 0;
			for(int column=0; column < columns; column++){
				for(int row=rows-1; row >= 0; row--, tex_index++){
					int x = column*(MAX_TEXTURE_SIZE-1);
					int y = 0;
					if(row != 0){
						y = (row-1)*(MAX_TEXTURE_SIZE-1) + last_height - 1;
					}
					int dst_offset = 0;
					if(row == 0){
						// Skips the unused top rows so that the short row 0 sits at the bottom of
						// its texture.
						dst_offset = (MAX_TEXTURE_SIZE-last_height)*MAX_TEXTURE_SIZE;
					}
					int width = MAX_TEXTURE_SIZE;
					if((column+1)*(MAX_TEXTURE_SIZE-1) >= WIDTH){
						width = MAX_TEXTURE_SIZE-((column+1)*(MAX_TEXTURE_SIZE-1) - WIDTH + 1);
					}
					int height = MAX_TEXTURE_SIZE;
					if(row == 0){
						height = last_height;
					}
					
					// Here we first load the pixels into an array to be ready to process them
					buffer.clear();
					bitmap.getPixels(buffer.array(), 0, MAX_TEXTURE_SIZE, x, y, width, height);		
					buffer.clear();

					// Here we upload the pixels to GL
					bitmap.getPixels(buffer.array(), dst_offset, MAX_TEXTURE_SIZE, x, y, width, height);
					rotateArray(buffer, MAX_TEXTURE_SIZE);
					textures[tex_index] = HandyPhotoLib.createTexture(buffer.array(), MAX_TEXTURE_SIZE, MAX_TEXTURE_SIZE);
				}
			}
			HandyPhotoLib.splitBitmap(textures, HEIGHT, WIDTH, rows, columns, MAX_TEXTURE_SIZE, m_is_new_layer, !m_layer_has_alpha);
		} else {
			// Row-major order here: the texture index is row*columns + column.
			for (int row = 0; row < rows; row++) {
				for (int column = 0; column < columns; column++) {
					int x = column*(MAX_TEXTURE_SIZE-1);
					int y = row*(MAX_TEXTURE_SIZE-1);
					int width = MAX_TEXTURE_SIZE;
					if((column+1)*(MAX_TEXTURE_SIZE-1) >= WIDTH){
						width = MAX_TEXTURE_SIZE-((column+1)*(MAX_TEXTURE_SIZE-1) - WIDTH + 1);
					}
					int height = MAX_TEXTURE_SIZE;
					if((row+1)*(MAX_TEXTURE_SIZE-1) >= HEIGHT){
						height = MAX_TEXTURE_SIZE-((row+1)*(MAX_TEXTURE_SIZE-1) - HEIGHT + 1);
					}
					
					// Here we first load the pixels into an array to be ready to process them
					buffer.clear();
					bitmap.getPixels(buffer.array(), 0, MAX_TEXTURE_SIZE, x, y, width, height);		
					textures[row*columns + column] = HandyPhotoLib.createTexture(buffer.array(), MAX_TEXTURE_SIZE, MAX_TEXTURE_SIZE);
				}
			}
			
			HandyPhotoLib.splitBitmap(textures, WIDTH, HEIGHT, columns, rows, MAX_TEXTURE_SIZE, m_is_new_layer, !m_layer_has_alpha);
		}
	}

}
