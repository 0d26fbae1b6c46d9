/*
 * Hosts the photo editor's OpenGL surface and acts as its renderer. UI and worker threads put
 * touch events, decoded bitmaps and image paths into three synchronized queues, and onDrawFrame
 * drains them on the GL thread each frame before stepping HandyPhotoLib. Work on native state goes
 * to the GL thread through m_gl_view.queueEvent, and view updates come back through runOnUiThread;
 * verifyGlThread throws when a GL-only method runs on another thread. A long operation sets a flag
 * that swallows touches and back presses, locks the screen orientation and shows a progress
 * overlay until HIDE_PROGRESS undoes all of that. Dialogs are activities started for a result, and
 * onActivityResult routes their answers by the K-prefixed request codes, chaining need-to-save,
 * save-or-send, file name and file-exists. Closing takes two finish calls: the first asks the GL
 * thread to destroy native resources, and that thread calls finish again to end the process.
 */
package com.sydetro.handyphoto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.sydetro.handyphoto.downloadfile.DownloadFileActivity;
import com.sydetro.handyphoto.downloadfile.DownloadFileContentInf;
import com.sydetro.handyphoto.downloadfile.DownloadFileManager;
import com.sydetro.handyphoto.downloadfile.DownloadUrlQueue;
import com.sydetro.handyphoto.downloadfile.IDownloadFileManager;
import com.sydetro.handyphoto.enums.DialogResult;
import com.sydetro.handyphoto.enums.EActiveMenu;
import com.sydetro.handyphoto.enums.EInterfaceParams;
import com.sydetro.handyphoto.enums.PEAction;
import com.sydetro.handyphoto.expansionfile.ExpansionFileDownloaderActivity;
import com.sydetro.handyphoto.help.OnHintsRemovedListener;
import com.sydetro.handyphoto.help.ToolHints;
import com.sydetro.handyphoto.help.ToolHintsManager;
import com.sydetro.handyphoto.utils.ActivityResolver;
import com.sydetro.handyphoto.utils.ConfigChooser;
import com.sydetro.handyphoto.utils.Device;
import com.sydetro.handyphoto.utils.FileUtil;
import com.sydetro.handyphoto.utils.Fonts;
import com.sydetro.handyphoto.utils.PermissionManager;
import com.sydetro.handyphoto.utils.ResUtils;
import com.sydetro.handyphoto.utils.SingleMediaScanner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Main editing activity. It feeds touch events, bitmaps and image paths to the GL renderer through
 * locked queues, and drives the save, share, history and textures UI.
 * Activity base that shows transient zoom, caption and crop overlays in the info panel, and maps
 * names to drawable, raw and localized string resources.
 */
public class ViewCommon extends AppCompatActivity implements GLSurfaceView.Renderer, View.OnClickListener,
        View.OnTouchListener, ImagePickerInterface, OnHintsRemovedListener {
    /**
     * Stored in m_after_save_action while the need-to-save dialog is open, and run by
     * performAfterSaveAction once the user has saved or declined. KNoAction means nothing is
     * pending, and several entry points ask to save only in that state.
     */
    public enum NextAction {
        KNoAction, KCloseApp, KOpenNewImage, KOpenNewImageFromGallery, KOpenNewImageFromCamera,
    }

    /**
     * Passed straight to setRequestedOrientation by lockOrientationChanging, so 0 and 1 act as
     * ActivityInfo's fixed landscape and portrait values.
     */
    public final int ORIENTATION_LANDSCAPE = 0;
    public final int ORIENTATION_PORTRAIT = 1;
    public final int ORIENTATION_UNDEFINED = -1;
    public static final boolean KIsAdSupportedVersion = false;
    public static final boolean KIsContestVersion = false;

    /**
     * True while a progress overlay or a GL job is running. onTouch drops every touch and
     * onBackPressed shows a toast instead of navigating while it is set. Reads and writes go
     * through the synchronized helpers below.
     */
    private volatile boolean m_is_long_operation_started = false;
    /**
     * Monitor for m_ui_locked. The UI lock is separate from the long-operation flag: it only makes
     * onClick ignore the undo, redo, history and help buttons while a panel animates or hints are
     * shown.
     */
    private volatile Object m_ui_sync_object = new Object();
    private volatile boolean m_ui_locked;

    public ViewCommon() {
        m_main_gl_menu_created = false;
        m_last_time = System.currentTimeMillis();
    }

    /**
     * Set by showProgressOnMainThread and hideInfoPanelOnUIThread, and cleared by HIDE_PROGRESS,
     * setLongOperationFinished and the UNDO and REDO jobs.
     */
    private synchronized void longOperationStarted() {
        m_is_long_operation_started = true;
    }

    private synchronized void longOperationEnded() {
        m_is_long_operation_started = false;
    }

    private synchronized boolean isLongOperationStarted() {
        return m_is_long_operation_started;
    }

    /**
     * Called before the history panel slides in, before the undo-redo panel hides and before local
     * help shows; the matching unlock comes from the slider's state listener, onHintsRemoved or
     * onLocalHelpSelected.
     */
    protected void lockUi() {
        synchronized (m_ui_sync_object) {
            // index 3 of the stack trace is the caller of this method
            SystemOperations.d("UI locked " + Thread.currentThread().getStackTrace()[3].getMethodName());
            m_ui_locked = true;
        }
    }

    protected void unlockUi() {
        synchronized (m_ui_sync_object) {
            SystemOperations.d("UI unlocked" + Thread.currentThread().getStackTrace()[3].getMethodName());
            m_ui_locked = false;
        }
    }

    /**
     * Logs the caller's method name on every query, then returns the flag under the same monitor
     * that lockUi and unlockUi use.
     */
    protected boolean isUiLocked() {
        synchronized (m_ui_sync_object) {
            SystemOperations.d("isUilocked " + m_ui_locked + " " + Thread.currentThread().getStackTrace()[3].getMethodName());
            return m_ui_locked;
        }
    }

    /**
     * m_app_paused is set in onPause and cleared in onResume; onConfigurationChanged skips scene
     * rotation while it is true. m_app_stopped is set only by finish just before the process is
     * killed, and onDrawFrame returns at once while it is true.
     */
    private boolean m_app_paused;
    private boolean m_app_stopped;
    /**
     * Locale seen at creation. onConfigurationChanged compares each new configuration against it
     * and recreates the activity when the user switches language.
     */
    private Locale m_current_locale;

    /**
     * EGL context factory handed to the GLSurfaceView. It requests a client-version-2 context, and
     * its presence in m_context_factory also tells initGLView that the view has already been
     * built.
     */
    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        /**
         * EGL attribute key for the client API version; the attribute list pairs it with the value
         * 2 and ends with EGL_NONE.
         */
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            SystemOperations.ShowLog("handyphoto", "creating OpenGL ES 2.0 context");
            // Errors left over from earlier EGL calls are drained and logged first, so any error
            // logged after the call belongs to eglCreateContext.
            checkEglError("Before eglCreateContext", egl);
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
            checkEglError("After eglCreateContext", egl);
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {

            egl.eglDestroyContext(display, context);
        }
    }

    /**
     * Mobile-data consent for expansion downloads. The dialog-shown flag is set as soon as the
     * warning opens and cleared only when the dialog returns RESULT_FIRST_USER, so
     * downloadExpansionFile asks again only in that case.
     */
    private boolean m_allowed_to_use_mobile_network;
    private boolean m_use_mobile_dlg_shown;
    /**
     * Hand-off between finish on the UI thread and checkDeleteResourcesEvent on the GL thread.
     * volatile makes the request visible to the GL thread, and m_resources_deleted, set after the
     * native teardown, lets the second finish end the process.
     */
    private volatile boolean m_need_to_delete_resources = false;
    private volatile boolean m_resources_deleted = false;

    /**
     * Callbacks run by onRequestPermissionsResult when write-storage access is granted. Both run
     * on that grant; the camera one is set only by openPictureFromCamera while it waits for
     * storage access.
     */
    private IPermissionListener m_permission_camera;
    private IPermissionListener m_permission_storage;

    /**
     * Request codes for the dialog activities; onActivityResult chooses its branch by them.
     * KDialogSelectOpen is also the code for the open chooser and the social links.
     */
    static final int KDialogSaveOrSend = 502;
    static final int KDialogSelectOpen = 503;
    static final int KDialogNeedToSave = 504;
    static final int KDialogNeedToApplyChanges = 505;
    static final int KDialogDownloadExpansionFile = 506;
    static final int KDialogDownloadExpansionFileActive = 507;
    static final int KDialogDownloadFileYesNo = 508;
    static final int KDialogEnterFileName = 509;
    static final int KDialogFileExist = 510;
    static final int KDialogUseMobileNetwork = 511;

    /**
     * Millisecond timings: info panel animations, how long the zoom panel stays after the last
     * zoom step, and how long a caption or crop readout stays before it hides.
     */
    private static final long KDefaultAnimationDuration = 300L;
    private static final long KHideZoomPanelDelay = 1000L;
    private static int KShowCaptionDuration = 2000;

    /**
     * Static state. m_free_space is refreshed on each ACTION_DOWN and read through getFreeSpace;
     * m_last_time is the previous frame's timestamp for GLRedraw; m_orientation is the display
     * rotation last passed to the native code.
     */
    private static long m_free_space;
    private static long m_last_time;
    private static int m_orientation;

    /**
     * Linear scale from getScaleCoef that brings the image's pixel count under the max-resolution
     * setting. It is sent to the native splitter and used for the resolution text on the progress
     * overlay.
     */
    public static float m_pic_scale;
    private ImagePicker m_img_picker;

    /**
     * Null until initGLView runs, which can be after a permission grant; switchMenu and
     * updateGLLayout check for null, most other callers assume the view exists.
     */
    GLSurfaceView m_gl_view;
    /**
     * Replaced for every picked image in onPicturePicked and by restoreLastSession. Its name and
     * options decide the file name, format and rotation used when saving and splitting.
     */
    public Session m_session;

    public static float m_lastZoomValue;


    /**
     * Bitmap most recently decoded by processImagePath; the same object goes into the bitmap
     * queue, and checkOpenBitmapEvent recycles it after upload.
     */
    private Bitmap m_bm;
    private SlidingView m_textures_slider;
    private SlidingView m_history_slider;

    private Toast m_no_connection_toast;

    /**
     * Created here and again by fillHistory. checkOtherActions polls its revert index every frame,
     * so setting an index from the UI thread is how a history revert is requested.
     */
    private HistoryMaker m_history_maker = new HistoryMaker(this);
    /**
     * Built by createTexturesPanel; checkOtherActions polls its texture index each frame in the
     * same way as the history maker.
     */
    private TexturePanelMaker m_textures_maker;

    private FirstScreenMenu m_first_screen_menu;

    private View m_info_panel_layout;
    private View m_progress_layout;
    private View m_menu_view;
    private View m_textures_panel;

    View m_btn_help;
    View m_btn_history;
    View m_btn_redo;
    View m_btn_undo;

    private boolean m_is_tablet;

    /**
     * Static so it lasts across activity instances in the process: KShowMainMenu is sent only for
     * the first loaded image. The constructor and finish reset it.
     */
    private static boolean m_main_gl_menu_created;

    private ContextFactory m_context_factory;

    private ProgressView m_progress_view;

    private String m_flurry_source;
    private boolean m_gl_surface_created;
    /**
     * Recorded in onSurfaceCreated; verifyGlThread compares the current thread against it.
     */
    private Thread m_gl_thread;
    /**
     * Built lazily by getRoundedTextPaint and reused for every rounded-text texture.
     */
    private Paint m_rounded_text_paint;

    /**
     * One-shot hook for the test version: onDrawFrame hands it the GL context after drawing, then
     * clears it.
     */
    public abstract static interface ScreenCapturer {
        public void takeScreenShot(GL10 gl, int width, int height);
    }

    private ScreenCapturer m_screen_capturer;

    /**
     * Orientation captured by the first lockOrientationChanging; while the lock is on,
     * onConfigurationChanged requests it again so a rotation cannot change the layout.
     */
    private int mDeviceOrientation;
    private boolean mOrientationBlocked;

    /**
     * Side of the square tiles SplitImage uploads. Tiles step by KTexSize - 1 pixels, so
     * neighbouring tiles share one row or column.
     */
    private final static int KTexSize = 512;


    // delay before the splash screen is hidden
    private long SPLASH_DISPLAY_LENGTH = 3000L;
    /**
     * Time of the latest zoom step, or -1 when no zoom panel is pending. The UI thread writes it
     * and OnFinishZoom's waiter thread reads it, hence volatile.
     */
    private volatile long m_zoom_started_time = -1L;
    /**
     * The performed flag is set by performAfterSaveAction and consumed by
     * showNeedToApplyChangesDialog, which then skips asking about pending changes once.
     */
    private NextAction m_after_save_action = NextAction.KNoAction;
    private boolean m_after_save_action_performed = false;
    /**
     * True while the undo-redo panel is hidden for the main menu; hideHistory then leaves the tool
     * menu hidden, and updateUndoRedoPanel leaves the side pieces hidden.
     */
    private boolean m_main_menu_opened = false;

    /**
     * Undoes showProgressOnMainThread: hides the overlay, clears the long-operation flag, drops
     * the progress listener and releases the orientation lock. It must run on the UI thread, so
     * callers post it with runOnUiThread.
     */
    private Runnable HIDE_PROGRESS = new Runnable() {
        @Override
        public synchronized void run() {
            m_progress_layout.setVisibility(View.GONE);
            longOperationEnded();
            m_progress_view.setOnProgressListener(null);
            unlockOrientationChanging();
        }
    };

    /**
     * Keeps OnFinishZoom to one waiter thread at a time; the waiter clears it on the UI thread
     * when it finishes.
     */
    private boolean m_finish_zoom_waiting_thread_running = false;
    /**
     * Time the latest caption or crop readout was shown. A delayed hide compares against it, so a
     * newer caption extends the display time instead of being cut short.
     */
    private long m_show_caption_time = 0L;
    private Point m_undo_redo_panel_size = null;

    /**
     * Queued on the GL thread by onUndoSelected outside the main menu. It throws if run on another
     * thread, and it makes the buttons clickable again and clears the long-operation flag that
     * onUndoSelected left in place.
     */
    private final Runnable UNDO = new Runnable() {
        @Override
        public synchronized void run() {
            verifyGlThread();
            HandyPhotoLib.OnUndoSelected();
            makeUrPanelButtonsClickable(true);
            setLongOperationFinished();
        }
    };

    /**
     * Redo counterpart of UNDO, queued by onRedoSelected.
     */
    private final Runnable REDO = new Runnable() {
        @Override
        public synchronized void run() {
            verifyGlThread();
            HandyPhotoLib.OnRedoSelected();
            makeUrPanelButtonsClickable(true);
            setLongOperationFinished();
        }
    };

    /**
     * The download timer polls the expansion download state every 200 ms; the download manager is
     * created on first use by addFileInDownloadQueue and dropped by stopDownloadingExpansionFiles.
     * m_is_picture_loaded becomes true once an image has reached the native side.
     */
    private boolean m_is_download_process_active = false;
    private Timer m_download_exp_file_timer = null;
    private IDownloadFileManager m_download_file_manager = null;
    private boolean m_timer_started = false;
    protected boolean m_is_picture_loaded = false;
    /**
     * Set by openPictureFromLibrary before the picker opens and read on the GL thread when the
     * image arrives: a new layer keeps the current menu, and the alpha flag is passed inverted to
     * the native split calls.
     */
    private volatile boolean m_is_new_layer = false;
    private volatile boolean m_layer_has_alpha = false;
    private boolean m_gl_resources_released = false;

    /**
     * LinkedLists are not thread-safe, so every access goes through the synchronized methods on
     * this activity. onTouch and the picker threads produce, and onDrawFrame consumes on the GL
     * thread.
     */
    private Queue<TouchEvent> m_queue = new LinkedList<>();
    private Queue<Bitmap> m_bitmap_queue = new LinkedList<>();
    private Queue<String> m_image_queue = new LinkedList<>();

    /**
     * The layouts are inflated into their containers before initControls looks up views inside
     * them. The GL view is created later, in performPermissionDependentInitActions, once storage
     * access is settled.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_common);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            m_current_locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            m_current_locale = getResources().getConfiguration().locale;
        }

        // The splash covers the screen until a timer, an image load or onSurfaceCreated removes
        // it.
        showSplashScreen();

        inflateMenuView();
        inflateMainView();
        setFirstScreenCircleSize();
        initControls();
        // SCREEN_ORIENTATION_USER leaves rotation to the user's setting; lockOrientationChanging
        // and unlockOrientationChanging switch between this and a fixed orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        // Runs last because the init it triggers uses the first-screen menu and image picker
        // created by initControls.
        ensureStorageAccess();
    }

    /**
     * A shared image (ACTION_SEND) waits for write-storage access, requesting it through
     * checkPermission before init runs. Any other launch runs init at once, and init skips its
     * storage-dependent steps when access is missing.
     */
    private void ensureStorageAccess() {
        if (Intent.ACTION_SEND.equals(getIntent().getAction())) {
            checkPermission(new IPermissionListener() {
                @Override
                public void onPermissionGranted() {
                    performPermissionDependentInitActions();
                }
            });
        } else {
            showUseFlurryDialogIfNeeded();
            performPermissionDependentInitActions();
        }
    }

    /**
     * Runs the listener synchronously when access is already granted. Otherwise the listener is
     * stored, replacing any earlier one unless it is null, and the rationale, settings or request
     * flow starts; below API level M that flow does nothing.
     */
    protected void checkPermission(IPermissionListener permissionListener) {
        if (!PermissionManager.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (permissionListener != null) {
                m_permission_storage = permissionListener;
            }
            showDialogsOrRequestPermission();
        } else {
            if (permissionListener != null) {
                permissionListener.onPermissionGranted();
            }
        }
    }

    /**
     * With storage access: prunes old undo data and empty sessions, offers Continue only when the
     * last session still exists, deletes the OBB folder in the background and loads any image from
     * the launch intent. initGLView runs either way and does nothing when the view already exists.
     */
    private void performPermissionDependentInitActions() {
        if (PermissionManager.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            UndoDataManager.removeOldDataFiles(this);
            UndoDataManager.removeEmptySessions(this);

            if (shouldShowContinueButton()) {
                m_first_screen_menu.showContinueButton();
            }
            removeObbFiles();

            // When the intent carries no image the splash hides after SPLASH_DISPLAY_LENGTH;
            // otherwise the loading path decides when it goes.
            if (!processImageFromExtras(getIntent())) {
                autohideSplashScreen();
            }
        }
        initGLView();
    }

    /**
     * Empty result arrays come back when a request is interrupted; the same permission is then
     * requested again. A grant runs the waiting callbacks, and a denial is recorded in Settings so
     * the next attempt shows a settings dialog instead of the system prompt when no rationale is
     * due.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissions.length == 0 || grantResults.length == 0) {
            // Empty results: ask for the permission again
            if (requestCode == PermissionManager.WRITE_EXTERNAL_STORAGE_REQUEST) {
                PermissionManager.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionManager.WRITE_EXTERNAL_STORAGE_REQUEST);
            }
            if (requestCode == PermissionManager.CAMERA_REQUEST) {
                PermissionManager.requestPermission(this, Manifest.permission.CAMERA, PermissionManager.CAMERA_REQUEST);
            }
            return;
        }

        if (requestCode == PermissionManager.WRITE_EXTERNAL_STORAGE_REQUEST) {
            // Only the first entry is read because every request here asks for a single
            // permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (m_permission_storage != null) {
                    m_permission_storage.onPermissionGranted();
                }
                if (m_permission_camera != null) {
                    m_permission_camera.onPermissionGranted();
                }
            } else {
                // The recorded denial makes showDialogsOrRequestPermission choose the settings
                // dialog when the system no longer asks for a rationale.
                Settings.setDeniedWriteToExternalStorage(this, true);
                Settings.commit();
                showDialogsOrRequestPermission();
            }
        } else if (requestCode == PermissionManager.CAMERA_REQUEST) {
            // A camera grant re-enters openPictureFromCamera, which then checks storage access.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openPictureFromCamera();
            } else {
                Settings.setDeniedCameraUsage(this, true);
                Settings.commit();
                showDialogsOrRequestCameraPermission();
            }
        }
    }

    public interface IPermissionListener {
        void onPermissionGranted();
    }

    /**
     * A new image shared into the running activity goes through the same loading path;
     * processInputIntent closes the activity with RESULT_CANCELED when the intent holds no usable
     * image.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processInputIntent(intent);
    }

    protected void processInputIntent(Intent intent) {
        if (!processImageFromExtras(intent)) {
            hideProgress();
            Toast.makeText(this, getString(R.string.ios_error_len5), Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Takes the URI from the data string, or else from the EXTRA_STREAM extra, and returns false
     * when neither exists. The picker runs on a new thread and reports through onPicturePicked or
     * onErrorWhilePick, so true means the load has started, not that it succeeded. A non-Uri extra
     * fails the cast and also returns false.
     */
    private boolean processImageFromExtras(Intent intent) {
        String text = intent.getDataString();
        try {
            Uri uri;
            if (text == null) {
                Bundle extras = intent.getExtras();
                if (extras == null)
                    return false;
                uri = (Uri) extras.get(Intent.EXTRA_STREAM);
                if (uri == null)
                    return false;
            } else {
                uri = Uri.parse(text);
            }

            // With an image already open, a solid progress overlay with the resolution covers the
            // switch; on a fresh start the splash covers the load instead.
            if (m_is_picture_loaded) {
                showProgress(true, true);
                hideSplashScreen();
            } else {
                showSplashScreen();
            }
            final Uri entry_uri = uri;

            (new Thread() {
                public void run() {
                    m_img_picker.PickImageFromGallery(entry_uri);
                }
            }).start();
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Loads a local file through the same picker path as a gallery pick, with a solid progress
     * overlay shown first.
     */
    public void loadTestImage(final String path) {
        showProgress(true, true);
        (new Thread() {
            public void run() {
                Uri uri = Uri.fromFile(new File(path));

                m_img_picker.PickImageFromGallery(uri);

            }
        }).start();
    }

    /**
     * The first-screen menu is set up only after onCreate has inflated and wired its views.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        m_first_screen_menu.initMenu();
        super.onPostCreate(savedInstanceState);
    }


    public synchronized void setAppPausedState(boolean new_state) {
        m_app_paused = new_state;
    }

    public synchronized void setAppStoppedState(boolean new_state) {
        m_app_stopped = new_state;
    }

    public synchronized boolean isAppPaused() {
        return m_app_paused;
    }

    public synchronized boolean isAppStopped() {
        return m_app_stopped;
    }

    /**
     * Only the paused flag changes here; rendering and queues are left as they are.
     */
    @Override
    protected void onPause() {
        SystemOperations.d("## onPause before");
        super.onPause();
        setAppPausedState(true);
        SystemOperations.d("## onPause after");
    }

    /**
     * Lays out the textures panel for the current orientation and, while an image is being edited
     * rather than the first screen shown, resumes continuous rendering.
     */
    @Override
    protected void onResume() {
        SystemOperations.isAppInInternalStorage(this);
        setAppPausedState(false);
        setAppStoppedState(false);
        final Point display_size = getDisplaySize();

        updateTexturesPanel(display_size.x > display_size.y);

        if (!isMainMenuVisible()) {
            updateGLLayout();
            m_gl_view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        super.onResume();

        (new Thread() {
            @Override
            public void run() {
                ActivityResolver.getActivities(ViewCommon.this, ActivityResolver.ACTION_SEND_IMAGE, true);
            }
        }).start();
    }


    /**
     * Leaves the image loaded, shows the first screen with Continue and hides any zoom, caption or
     * crop readout. Rendering drops to on-demand because the GL view is covered.
     */
    protected void goHome() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_menu_view != null) {
                    m_menu_view.setVisibility(View.VISIBLE);
                    m_first_screen_menu.showContinueButton();
                    m_is_picture_loaded = true;

                    // Frames are then drawn only on requestRender, so queued GL jobs wait until
                    // something requests a frame.
                    m_gl_view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

                    findViewById(R.id.zoomView).setVisibility(View.GONE);
                    findViewById(R.id.filtersCaption).setVisibility(View.GONE);
                    findViewById(R.id.CropInfoPanel).setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Goes back to the first screen and discards the image: the menu shows at once, and the GL job
     * frees the image resources and marks no picture loaded after the switch.
     */
    void showMainMenuView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_menu_view != null) {
                    m_menu_view.setVisibility(View.VISIBLE);
                    m_progress_layout.setVisibility(View.GONE);
                }
            }
        });

        // Switches to no menu with saving, then frees the image resources and marks no picture as
        // loaded, all on the GL thread.
        switchMenu(EActiveMenu.KMenuNone, true, null, new Runnable() {
            @Override
            public void run() {
                releaseActiveResources();
                m_is_picture_loaded = false;
                m_gl_view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        });
    }

    /**
     * The render mode is set on the calling thread; only the visibility change is posted to the UI
     * thread.
     */
    private void hideMainMenuView() {
        if (m_menu_view == null)
            return;

        if (m_gl_view != null) {
            m_gl_view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_menu_view.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void switchMenu(final int menu, final boolean save) {
        switchMenu(menu, save, null, null);
    }

    /**
     * Runs the before action, the native switch and the after action as one GL job, in that order.
     * Nothing runs when the GL view has not been created yet.
     */
    private void switchMenu(final int menu, final boolean save, final Runnable before_switch_action, final Runnable after_switch_action) {
        if (m_gl_view != null) {
            m_gl_view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (before_switch_action != null) {
                        before_switch_action.run();
                    }

                    HandyPhotoLib.SwitchMenu(menu, save);

                    if (after_switch_action != null) {
                        after_switch_action.run();
                    }
                }
            });
        }
    }

    public void likeUsOnFacebook(View v) {
        HandyPhotoSocial.likeUsOnFacebook(this, KDialogSelectOpen);
    }

    public void followUsOnTwitter(View v) {
        HandyPhotoSocial.followUsOnTwitter(this, KDialogSelectOpen);
    }


    /**
     * Shows the editor: relayout, native redraw, continuous rendering, menu hidden. Everything
     * runs on the UI thread, so GL-thread callers may use it.
     */
    void showHandyPhotoMainView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_menu_view == null)
                    return;

                SystemOperations.d("!!! showHandyPhotoMainView");
                updateGLLayout();
                HandyPhotoLib.setNeedRedraw();
                m_gl_view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                // The native action answers 1.0 when the wait cursor hides by itself; the 0.5
                // tolerance turns the double into a boolean. When it answers otherwise, the
                // overlay is hidden here.
                boolean enabled = Math.abs(HandyPhotoLib.doAction(PEAction.KAutoHideWaitCursorEnabled) - 1.0d) < 0.5f;
                if (!enabled)
                    hideProgress();
                m_menu_view.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The session file and the native restore both run in one GL job, and the editor is shown only
     * after both finish.
     */
    void restoreLastSession() {
        showProgress(true, false);
        m_session = new Session();
        m_gl_view.queueEvent(new Runnable() {
            public void run() {
                m_session.load(ViewCommon.this);
                HandyPhotoLib.restoreLastSession();
                flurryManagerLogEvent("Restore_Session");
                m_is_picture_loaded = true;
                showHandyPhotoMainView();
            }
        });
    }

    /**
     * Paired with loadActiveImageResources through m_gl_resources_released, so resources are
     * reloaded only after a release. The native release is skipped when no picture is loaded, but
     * the flag is still set.
     */
    void releaseActiveResources() {
        if (m_is_picture_loaded) {
            HandyPhotoLib.releaseActiveResources();
        }
        m_gl_resources_released = true;
    }

    /**
     * Reloads only after releaseActiveResources, then clears the flag so a second call does
     * nothing.
     */
    void loadActiveImageResources() {
        if (m_gl_resources_released) {
            HandyPhotoLib.loadActiveImageResources();
        }
        m_gl_resources_released = false;

    }

    /**
     * A null menu view counts as not visible.
     */
    boolean isMainMenuVisible() {
        return (m_menu_view != null) && (m_menu_view.getVisibility() == View.VISIBLE);
    }

    /**
     * Back goes first to open hints, then to the first screen, which asks to save when there are
     * unsaved changes and no action is pending. From the editor it goes home when an image is
     * loaded, or to the first screen when not, unless a long operation is running.
     */
    @Override
    public void onBackPressed() {
        if (isLocalHelpVisible()) {
            hideLocalHelp();
        } else if (isMainMenuVisible()) {
            // A pending action means the save question was already answered, so back is handed to
            // the first-screen menu.
            if (!HandyPhotoLib.needToSave() || m_after_save_action != NextAction.KNoAction) {
                m_first_screen_menu.onBackPressed();
            } else {
                showHandyPhotoMainView();
                showNeedToSaveWarning(NextAction.KCloseApp);
            }
        } else if (!isLongOperationStarted()) {
            if (m_is_picture_loaded) {
                goHome();
            } else {
                showMainMenuView();
            }
        } else {
            Toast.makeText(this, getString(R.string.ios_processing_imageddd_len19), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Two-phase close. With a GL view, the first call forces continuous rendering so another frame
     * runs, stops downloads and asks the GL thread to destroy native resources;
     * checkDeleteResourcesEvent then calls finish again. With m_resources_deleted set, or without
     * a GL view, the activity finishes and the process is killed.
     */
    @Override
    public void finish() {
        SystemOperations.d("!!! finish");
        m_after_save_action = NextAction.KNoAction;
        // In on-demand mode no frame would run to handle the deletion request.
        if (m_gl_view != null) {
            if (m_gl_view.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
                m_gl_view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
        } else {
            m_resources_deleted = true;
        }
        if (m_resources_deleted) {
            m_main_gl_menu_created = false;
            m_context_factory = null;
            setAppStoppedState(true);
            super.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            // Downloads stop before the deletion request so nothing writes into resources that are
            // being torn down.
            stopDownloadingExpansionFiles();
            m_need_to_delete_resources = true;
        }
    }

    /**
     * Relayout, render request and invalidate are posted together, so this method may be called
     * from any thread.
     */
    private void updateGLLayout() {
        if (m_gl_view == null)
            return;

        runOnUiThread(new Runnable() {
            public void run() {
                m_gl_view.requestLayout();
                m_gl_view.requestRender();
                m_gl_view.invalidate();
            }
        });
    }

    /**
     * Nested calls don't stack: one unlockOrientationChanging releases every lock.
     * showProgressOnMainThread and processImage lock; HIDE_PROGRESS and the image-load handlers
     * unlock.
     */
    public synchronized void lockOrientationChanging() {
        SystemOperations.d("## lockOrientationChanging");

        // The orientation is captured and requested only on the first lock, so nested locks keep
        // the original one. A square display counts as portrait.
        if (!mOrientationBlocked) {
            Point p = getDisplaySize();

            mDeviceOrientation = p.x > p.y ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
            setRequestedOrientation(mDeviceOrientation);
        }

        mOrientationBlocked = true;
    }

    /**
     * Clears the lock and returns rotation to the user's setting in one synchronized step.
     */
    public synchronized void unlockOrientationChanging() {
        SystemOperations.d("## unlockOrientationChanging");
        mOrientationBlocked = false;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    public synchronized boolean isOrientationChangingLocked() {
        return mOrientationBlocked;
    }

    /**
     * A language change recreates the activity and kills the process. While paused or locked, the
     * layout is only refreshed and the locked orientation requested again; otherwise the native
     * scene is put into rotation mode around the layout update. The first-screen menu, undo-redo
     * panel, hints and textures panel are then updated for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		Locale userLocale = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			userLocale = newConfig.getLocales().get(0);
		} else{
			//noinspection deprecation
			userLocale = newConfig.locale;
		}
		// The process is killed right after recreate, so nothing below runs after a locale change.
		if (!m_current_locale.equals(userLocale)) {
			SystemOperations.d("onConfigurationChanged User changed locale to = " +
					userLocale +  " previous = " + m_current_locale);
			m_current_locale = userLocale;
			this.recreate();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		// Paused alone only refreshes the layout; locked and running also requests the captured
		// orientation again.
		if(isAppPaused() || isOrientationChangingLocked()) {
			if (!isAppPaused())
			{
				setRequestedOrientation(mDeviceOrientation);
				SystemOperations.d("## orient = " + mDeviceOrientation);
			}
			super.onConfigurationChanged(newConfig);
			updateGLLayout();
		}
		else {// app is not paused
			// KRotateScene 1 and then 0 are queued as separate GL jobs around the layout update,
			// so the GL thread sees them in that order.
			rotateScene(true);
			hideInfoPanel();
			super.onConfigurationChanged(newConfig);
			updateGLLayout();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			rotateScene(false);
		}
    	
    	// The rebuild reads stored sessions for the Continue button, so it runs only with storage
    	// access.
    	if (PermissionManager.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) )
    		updateMainMenu();

    	// Phones resize the undo-redo background for the new orientation, and hints are
    	// repositioned if they need it.
    	updateUndoRedoPanel();
    	updateHelpView();
    	updateTexturesPanel(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }
    /**
     * Continue is offered only when the last active session id is among the stored session ids; an
     * empty id list gives false.
     */
    private boolean shouldShowContinueButton() {
		int[] availableSessionIds = UndoDataManager.getAvailableSessionsIds(this);
		int lastActiveSessionId = UndoDataManager.getLastActiveSession(this);
		for (int sessionId: availableSessionIds) {
			if (sessionId == lastActiveSessionId) return true;
		}
		return false;
	}

    
    /**
     * Phones only: the first screen is inflated again for the new orientation, a new
     * FirstScreenMenu replaces the old one, and the open tell menu, the Continue button and the
     * fonts are restored on the new views.
     */
    private void updateMainMenu()
    {
    	if (!isThisATablet())
        {
	    	if (m_first_screen_menu != null)
	    	{
		    	// Read before the views are removed, because the new menu starts closed.
		    	boolean tell_menu_opened = m_first_screen_menu.isTellMenuOpened();
		    	
		    	FrameLayout menuLayout = (FrameLayout)m_menu_view;
				menuLayout.removeAllViews();
				inflateMenuView();
				setFirstScreenCircleSize();
				m_first_screen_menu = new FirstScreenMenu(this, m_img_picker);
				
				if (tell_menu_opened)
					m_first_screen_menu.openTellMenu();
				
				if (m_is_picture_loaded || shouldShowContinueButton())
					m_first_screen_menu.showContinueButton();
				
				setFonts();
	    	}
        }
    }

    /**
     * Sizes the first-screen circle as a square from the shorter screen side minus a margin, or
     * hides it when that side is 480 px or less.
     */
    private void setFirstScreenCircleSize() {
		View firstScreenCircle = findViewById(R.id.firstScreenCircle);
		if (firstScreenCircle == null) {
			return;
		}
		ViewGroup.LayoutParams lp = firstScreenCircle.getLayoutParams();
		Point size = getDisplaySize();

		boolean isLandscape = size.x > size.y;
		if (Math.min(size.x, size.y) <= 480) {
			firstScreenCircle.setVisibility(View.INVISIBLE);
			return;
		}
		if (isLandscape) {
			// In landscape the side is the height minus 180 dp. At 1920x1080 and density 2 that is
			// 1080 - 360 = 720.
			float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180f, getResources().getDisplayMetrics());
			lp.width = lp.height = size.y - (int) strokeWidth;
		} else {
			// In portrait the side is the width minus 140 dp: at 1080 px wide and density 3 that
			// is 1080 - 420 = 660.
			float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140f, getResources().getDisplayMetrics());
			lp.height = (lp.width = size.x - (int) strokeWidth);
		}
	}

    /**
     * Both jobs return without a native call until the GL surface exists, so a rotation before the
     * first frame is ignored.
     */
    private void rotateScene(final boolean rotate)
    {
    	if (rotate)
    	{
	    	m_gl_view.queueEvent(new Runnable(){
	            public void run() {
	            	if (!isGLSurfaceCreated())
	            		return;
	            	
	            	HandyPhotoLib.doAction (PEAction.KRotateScene, 1.0);
	            }});
    	}
    	else
    	{
	    	m_gl_view.queueEvent(new Runnable(){
	            public void run() {
	            	if (!isGLSurfaceCreated())
	            		return;
	            
	            	HandyPhotoLib.doAction (PEAction.KRotateScene, 0.0);
	            }});
    	}
    }

	/**
	 * The polling timer is cancelled here because its task refers to this activity.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		SystemOperations.d("onDestroy");
		if (m_download_exp_file_timer != null)
			m_download_exp_file_timer.cancel();
		
	}
	
    /** Instantiate the interface from XML */
    protected void initControls()
    {
    	// initVariables comes first so the picker, the first-screen menu and the info panel exist
    	// before buttons and the progress view are wired up.
    	initVariables();
    	initButtons();
    	initProgressView();
    	updateUndoRedoPanel();
    	
    	setFonts();

    }
    
    /**
     * Applies the default condensed face to both view trees, then the thin and light faces to the
     * welcome and caption texts. updateMainMenu calls it again because the rebuilt menu views
     * start with default fonts.
     */
    private void setFonts()
    {
    	ViewGroup menuGroup = (ViewGroup)findViewById(R.id.menuView);
    	ViewGroup main_view_group = (ViewGroup)findViewById(R.id.mainView);
    	Typeface default_font = Fonts.get(this, "fonts/RobotoCondensed-Regular.ttf");
    	Typeface roboto_thin = Fonts.get(this, "fonts/Roboto-Thin.ttf");
    	Typeface roboto_light = Fonts.get(this, "fonts/Roboto-Light.ttf");
    	Typeface roboto_medium = Fonts.get(this, "fonts/Roboto-Medium.ttf");
    	
    	
    	Fonts.applyFontToViewHierarchy( menuGroup, default_font );
    	Fonts.applyFontToViewHierarchy( main_view_group, default_font );
    	
    	TextView logo_txt = ((TextView)menuGroup.findViewById(R.id.tvWelcome));
    	logo_txt.setTypeface(roboto_thin);
    	logo_txt = ((TextView)menuGroup.findViewById(R.id.tvSelectPhotoCaption));
    	logo_txt.setTypeface(roboto_light);
    	
    	ViewGroup info_panel_layout = (ViewGroup)findViewById(R.id.infoPanelLayout);
    	if (info_panel_layout != null)
    		Fonts.applyFontToViewHierarchy(info_panel_layout, roboto_medium);
	}

	/**
	 * Called from the queue adders, which may run on worker threads; it posts initGLView only
	 * while no GL view exists, and initGLView repeats the check on the UI thread.
	 */
	private void initGLViewOnUIThread()
    {
    	if (m_context_factory != null)
    		return;
    	
    	runOnUiThread (new Runnable(){
            public void run() {
            	initGLView();
            }});
    }
    
    /**
     * Builds the GL view inside its container with a translucent surface, the ES 2.0 context
     * factory and this activity as renderer and touch listener. The renderer starts right away, so
     * onSurfaceCreated follows on the new GL thread.
     */
    private void initGLView()
    {
    	if (m_context_factory != null)
    		return;
    	
    	SystemOperations.d("initGLView");

		FrameLayout glViewContainer = (FrameLayout)findViewById(R.id.glViewContainer);
		m_gl_view = new GLViewWrapper(this);
		m_gl_view.setBackgroundColor(Color.TRANSPARENT);
		glViewContainer.addView(m_gl_view);
	    
		// A translucent pixel format lets transparent GL pixels show the views behind the surface.
		m_gl_view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		m_gl_view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


		// Create an OpenGL ES 2.0 context
	    m_context_factory = new ContextFactory();
		m_gl_view.setEGLContextFactory(m_context_factory);
		m_gl_view.setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, 0, 0));

		// From here this activity's onSurfaceCreated, onSurfaceChanged and onDrawFrame run on the
		// GL thread.
		m_gl_view.setRenderer(this);
		m_gl_view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		m_gl_view.setOnTouchListener(this);
    }
	
    /**
     * Skips repeating the maker when the model already starts with it: maker "Acme" with model
     * "Acme X1" gives "ACME X1", and with model "X1" also gives "ACME X1". The startsWith test is
     * case-sensitive.
     */
    public String getDeviceName() {
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      if (model.startsWith(manufacturer)) {
        return model.toUpperCase(Locale.getDefault());
      } else {
        return manufacturer.toUpperCase(Locale.getDefault()) + " " + model.toUpperCase();
      }
    }

	/**
	 * Returns 0 when this package's own info cannot be found.
	 */
	protected int getCodeVersion()
	{
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Also registers this activity as the picker's listener, so onPicturePicked and
	 * onErrorWhilePick arrive here.
	 */
	private void initVariables()
	{
		m_is_tablet = isThisATablet(this);
		m_img_picker = new ImagePicker();
		m_img_picker.SetImagePickerListener(this);
		m_first_screen_menu = new FirstScreenMenu(this, m_img_picker);
		
        m_menu_view = findViewById(R.id.menuView);
        m_info_panel_layout = findViewById(R.id.infoPanelLayout);
		
		Fonts.applyFontToViewHierarchy((ViewGroup)m_info_panel_layout, "fonts/Roboto-Medium.ttf");
	}
    
	
	/**
	 * Runs on the worker thread started by onPicturePicked. Options without a MIME type mean the
	 * image could not be read, and the user goes back to the first screen. KPixTypeOthers images
	 * are decoded here; all other types go to the native loader by path.
	 */
	private void processImagePath(String path, ImageOptions opt)
	{
		SystemOperations.d("ProcessImagePath : " + path);
		ShowMemoryInfo();
		// The toast and menu switch touch views, so they are posted to the UI thread.
		if (opt == null || opt.outMimeType == null)
		{
			runOnUiThread (new Runnable(){
		        public void run() {
		        	Toast.makeText(ViewCommon.this, getString(R.string.ios_error_len5), Toast.LENGTH_SHORT).show();
		        	showMainMenuView();
		        }});
			
			return;
		}
		
		// Type KPixTypeOthers is decoded here into a bitmap; every other type goes through the
		// image queue
		if (opt.getImageType() != ImageOptions.KPixTypeOthers)
		{
			processImage(path, opt);
			return;
		}
		
		// The options were filled by a bounds-only pass; this flag makes the next decode return
		// pixels.
		opt.inJustDecodeBounds = false;
		// Pixel budget in millions: with the default setting of 1 it is 1,048,576 pixels.
		int max_size = Settings.getMaxResolution(this, 1)*1024*1024;
		m_pic_scale = getScaleCoef(opt.outWidth, opt.outHeight, max_size);
		// With a 4000 x 3000 image and the default budget, the scale is sqrt(1048576 / 12000000) ≈
		// 0.296, 1 / 0.296 ≈ 3.38, so inSampleSize is 4 and the decode is about 1000 x 750.
		opt.inSampleSize = (int)Math.ceil(1.0f / m_pic_scale);
		
		m_bm = DecodeBitmapFile(path, opt);
        
		showProgress(true, true);
		hideMainMenuView();
		// Queued for the GL thread; checkOpenBitmapEvent splits it into tiles on a later frame.
		AddToBitmapQueue(m_bm);
	}
	
	/**
	 * Posts a long toast, so any thread may call it.
	 */
	protected void showMessage (final String message)
	{
		runOnUiThread (new Runnable() {
			public void run() {
                Toast.makeText(ViewCommon.this, message, Toast.LENGTH_LONG).show();
            }});
	}
	
	
	/**
	 * Editor preferences read from Settings, each defaulting to true.
	 */
	protected boolean getPrefAutoHideMenus()
	{
		return Settings.getAutoHideMenus (this, true);
	}
	
	protected boolean getPrefAllowPhotoUncropping()
	{
		return Settings.getAllowPhotoUncropping(this, true);
	}
	
	protected boolean getPrefAskForChanges()
	{
		return Settings.getAskForChanges(this, true);
	}
	
	protected boolean getPrefKeepHistory()
	{
		return Settings.getKeepHistory(this, true);
	}
	
	/**
	 * Only the scale is computed here; the native loader reads the file from the path on the GL
	 * thread.
	 */
	private void processImage(String path, ImageOptions opt)
	{
		int max_size = Settings.getMaxResolution(this, 1)*1024*1024;
		m_pic_scale = getScaleCoef(opt.outWidth, opt.outHeight, max_size);
		
		// The orientation is locked before the overlay shows, so a rotation cannot rebuild the
		// layout during the load.
		lockOrientationChanging();
		showProgress(true, true);
		hideMainMenuView();
		addToImageQueue(path);
	}
	
	/**
	 * On OutOfMemoryError the sample size doubles and the decode is retried, for example 4, then
	 * 8, then 16, until it succeeds. A decode that fails without that error returns null.
	 */
	private Bitmap DecodeBitmapFile(String path, BitmapFactory.Options opt)
	{
		Bitmap res = null;
		
		SystemOperations.d("trying to decode bitmap file " + opt.inSampleSize);
		try
		{
			res = BitmapFactory.decodeFile(path, opt);
		}
		catch (OutOfMemoryError ooerr)
		{
			SystemOperations.d("Out of memory error :(");
			
			// Doubling the sample size divides the pixel count by four.
			opt.inSampleSize *= 2;
			SystemOperations.d("Set it twice less with opt.inSampleSize " + opt.inSampleSize);
			
			res = DecodeBitmapFile(path, opt);
		}
		
		return res;
		
	}
	
	/**
	 * Needs camera access, then storage access. A missing camera grant requests it and returns;
	 * the grant comes back through onRequestPermissionsResult into this method. The actual pick is
	 * kept in m_permission_camera so the storage grant can start it.
	 */
	public void openPictureFromCamera()
	{
		// Without camera access nothing else happens on this call.
		if (!PermissionManager.checkPermission(this, Manifest.permission.CAMERA))
		{
			PermissionManager.requestPermission(this, Manifest.permission.CAMERA, PermissionManager.CAMERA_REQUEST);
			return;
		}
		
		// Asks to save first when there are unsaved changes and no action is pending; otherwise
		// starts the camera picker inside the first-screen menu's long-operation bracket.
		m_permission_camera = new IPermissionListener()
		{

			@Override
			public void onPermissionGranted()
			{
				if (HandyPhotoLib.needToSave() && getAfterSaveAction() == NextAction.KNoAction )
		    	{
		    		showHandyPhotoMainView();
		    		showNeedToSaveWarning(NextAction.KOpenNewImageFromCamera);
		    	}
		    	else
		    	{
		    		FirstScreenMenu.StartLongOperation();
		    		m_first_screen_menu.getImagePicker().StartPickFromCamera();
		    		FirstScreenMenu.FinishLongOperation();
		    	}
			}
			
		};
		
		// The stored listener runs from onRequestPermissionsResult once storage access is granted.
		if (!PermissionManager.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			PermissionManager.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, PermissionManager.WRITE_EXTERNAL_STORAGE_REQUEST);
			return;
		}

		m_permission_camera.onPermissionGranted();
	}
	
	/**
	 * Asks to save only while the first screen is showing; from the editor the gallery opens at
	 * once.
	 */
	public void openPictureFromLibrary()
	{	
		if (isMainMenuVisible() && HandyPhotoLib.needToSave() && getAfterSaveAction() == NextAction.KNoAction )
    	{
    		showHandyPhotoMainView();
    		showNeedToSaveWarning(NextAction.KOpenNewImageFromGallery);
    	}
    	else
    		openPictureFromLibrary(false, false);
	}
	
	/**
	 * The layer flags are set before the chooser opens because the GL thread reads them when the
	 * picked image arrives.
	 */
	public void openPictureFromLibrary(boolean is_new_layer, boolean layer_has_alpha)
	{	
		m_is_new_layer = is_new_layer;
		m_layer_has_alpha = layer_has_alpha;
		
	    Intent pick_image = new Intent(Intent.ACTION_GET_CONTENT);  
		pick_image.setType("image/*");
		pick_image.putExtra(DialogSaveOpen.KIntentRequestCode, ImagePicker.PICK_IMAGE_REQUEST);
	    // The dialog is launched with KDialogSelectOpen, and the real request code
	    // PICK_IMAGE_REQUEST travels in the extra. The KDialogSelectOpen branch later restarts the
	    // chosen intent with that stored code so its result lands in the PICK_IMAGE_REQUEST branch.
	    startActivityForResult(DialogSaveOpen.createDialog(this, pick_image, R.string.ios_gallery_len7, R.drawable.open_btn_2), KDialogSelectOpen);
	    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

	}

	/**
	 * Hops to the UI thread and then to a new worker, so the decode in processImagePath stays off
	 * both the UI and GL threads. The new session is named after the file without its extension.
	 */
	@Override
	public void onPicturePicked(final String path, final ImageOptions opt) 
	{
		runOnUiThread (new Runnable(){
        public void run() {
        	// The session is replaced before the image reaches the queues, so the GL thread reads
        	// the new options.
        	new Thread()
        	{ 
				 public void run() 
				 {
					 m_session = new Session ();
					 m_session.name = SystemOperations.stripExtension(new File(path).getName());
					 m_session.options = opt;
					 processImagePath(path, opt);
				 }
			}.start();
        }});
	}


	/**
	 * The GL view is created if it is missing so the first-screen switch in showMainMenuView has a
	 * view to queue on.
	 */
	@Override
	public void onErrorWhilePick(String error) 
	{
		SystemOperations.d("onErrorWhilePick(String error)");
		
		runOnUiThread (new Runnable(){
        public void run() {
        	initGLView();
        	showMainMenuView();
        	Toast.makeText(ViewCommon.this, getString(R.string.ios_error_len5), Toast.LENGTH_SHORT).show();
        }});
	}

	/**
	 * eglGetError reports and clears one error per call, so the loop logs every pending error.
	 */
	private static void checkEglError(String prompt, EGL10 egl) {
    	int error;
    	
    	while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
    		SystemOperations.ShowLog("handyphoto", String.format(
    				"%s: EGL error: 0x%x", prompt, error));
    	}
    }
	   
   
	/**
	 * Dispatches every dialog and picker result by request code. Several branches continue the
	 * chain: a picked image goes to a worker, a need-to-save answer leads to the save dialog or
	 * the pending action, and a save answer leads to the name dialogs or the GL save job.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		SystemOperations.d("onActivityResult main");
		
		// Picked images are handed to the picker on a worker thread with its own Looper, and its
		// callbacks continue the load.
		if (requestCode == ImagePicker.PICK_IMAGE_REQUEST) // image picked from the gallery
		{
			// Ends the first-screen long operation whatever the result.
			FirstScreenMenu.FinishLongOperation();
			if (resultCode == RESULT_OK)
			{
				new Thread()
		    	{  
					 public void run() 
					 {
						 Looper.prepare();
		           	  
						 m_flurry_source = "Gallery";
						 m_img_picker.PickImageFromGallery(data.getData());
						 flurryManagerLogEvent("Take_Image_From_Gallery");
					}
				}.start();
			}
			else
			{
				setLongOperationFinished();
			}
		}
		else if (requestCode == ImagePicker.PICK_IMAGE_CAMERA) // image taken with the camera
		{
			// A cancelled or failed camera capture only clears the long-operation flag.
			if (resultCode == RESULT_OK)
			{
				new Thread()
		    	{  
					 public void run() 
					 {
						 Looper.prepare();
						 
						 m_flurry_source = "Camera";
						 m_img_picker.PickImageFromCamera(data);
						 flurryManagerLogEvent("Take_Image_From_Camera");
					}
				}.start();
			}
			else
			{
				setLongOperationFinished();
			}
			
		}
		else if (requestCode == KDialogDownloadExpansionFileActive)
		{
			
		}
		else if (requestCode == KDialogNeedToApplyChanges)
		{
			// RESULT_FIRST_USER drops the native post-apply actions and stays in the tool; OK
			// applies the changes and leaves the menu; CANCELED leaves without saving.
			// showNeedToApplyChangesDialog also calls this branch directly with CANCELED.
			switch (resultCode)
			{
				case RESULT_FIRST_USER:
					HandyPhotoLib.clearPostApplyActionList();
					setLongOperationFinished();
					break;
				case RESULT_OK:
					applyChangesBeforeSwitchingMenu();
					break;
				case RESULT_CANCELED:
					switchMenu(EActiveMenu.KMenuNone, false);
					break;
			}
		}
		else if (requestCode == KDialogDownloadFileYesNo)
		{
			// The answer goes back to the native side; RESULT_FIRST_USER counts as cancel.
			switch (resultCode)
			{
				case RESULT_OK:
					HandyPhotoLib.setDialogResult(DialogResult.KDlgResOk);
					break;
				
				case RESULT_CANCELED:
					HandyPhotoLib.setDialogResult(DialogResult.KDlgResCancel);
					break;
				case RESULT_FIRST_USER:
					HandyPhotoLib.setDialogResult(DialogResult.KDlgResCancel);
					break;
			}
		}
		else if (requestCode == KDialogNeedToSave)
		{
			// OK opens the save dialog, whose save job runs the pending action afterwards;
			// CANCELED skips saving and runs the action now; any other result forgets the action.
			if (resultCode == RESULT_OK)
			{
				showSaveImageDialog();
			}
			else if (resultCode == RESULT_CANCELED)
			{
				performAfterSaveAction();
			}
			else
				m_after_save_action = NextAction.KNoAction;
		}
		else if (requestCode == KDialogEnterFileName) // file name entered before saving
		{
			// The extension comes from the chosen format. An existing file leads to the overwrite
			// warning, with the same bundle passed on so a retry keeps the format and size.
			if (resultCode == RESULT_OK)
			{
				Bundle b = data.getExtras();
				String fmt = getExtension(b.getInt("format"));
				String new_file_name = b.getString("Filename") + fmt;
				File f = new File(SystemOperations.getSaveFolderPath(), new_file_name);
				
				// Checked in the save folder only; the share folder is not checked here.
				if (f.exists())
				{
					showFileExistWarning(b);
				}
				else 
				{
					saveImage(f, b);
				}
			}
		}
		else if (requestCode == KDialogFileExist) // answer to the "file exists" warning
		{
			// OK overwrites the same name; CANCELED reopens the name dialog with the same options.
			if (resultCode == RESULT_OK)
			{
				Bundle b = data.getExtras();
				String fmt = getExtension(b.getInt("format"));
				String new_file_name = b.getString("Filename") + fmt;
				
				File new_f = new File(SystemOperations.getSaveFolderPath(), new_file_name);
				saveImage(new_f, b);
			}
			else if (resultCode == RESULT_CANCELED)
			{
				showEnterFileNameDialog(data.getExtras());
			}
		}
		else if (requestCode == KDialogSaveOrSend)
		{
			// The bundle's action is 0 for save and 1 for share; other values do nothing.
			if (resultCode == RESULT_OK)
			{
				Bundle b = data.getExtras();
				int res = b.getInt("action");
				if (res == 0) // Save
				{
					// With naming off, FileUtil.getUniqueFile picks a free name in the save folder
					// based on the session name.
					if (allowFileNaming())
						showEnterFileNameDialog(b);
					else {
						String fmt = getExtension(b.getInt("format"));
						File f = FileUtil.getUniqueFile(SystemOperations.getSaveFolderPath(), m_session.name + fmt);
						saveImage(f, b);
					}
				}
				else if (res == 1) // Share
					sendImage(data, b);
			}
		}
		else if (requestCode == KDialogSelectOpen) // target chosen in the open dialog
		{
			if (resultCode == RESULT_OK) {
				// The chooser activity leaves the intent the user picked in this static field.
				Intent resolved_intent = DialogSaveOpen.ResolvedIntent;
				
				if (resolved_intent.getExtras() == null) {
					startActivity(resolved_intent);
				} else {
					// A resolved intent with extras is started for result using its stored request
					// code, for example PICK_IMAGE_REQUEST for the gallery. Without extras it is
					// started with no result expected.
					int result_code = resolved_intent.getExtras().getInt(DialogSaveOpen.KIntentRequestCode);
					startActivityForResult(resolved_intent, result_code);
				}
			} else {
				setLongOperationFinished();
			}
		}
		else if (requestCode == KDialogUseMobileNetwork) {
			// OK allows mobile data for this and later downloads and queues the file the dialog
			// carried back.
			setUseMobileNetwork(resultCode == RESULT_OK);
			if (isAllowedToUseMobileNetwork())
				addFileInDownloadQueue(data.getStringExtra("FileName"));
			// Only RESULT_FIRST_USER clears the flag, so the next download asks again.
			m_use_mobile_dlg_shown = (resultCode != RESULT_FIRST_USER);
		}
		else if (requestCode == KDialogDownloadExpansionFile) {
			// Old expansion files are deleted before the download starts.
			if (resultCode == RESULT_OK) {
				APKExpansionFilesManager.deleteAPKExpansionFiles(this);
				startDownloadExpansionFile();
			} else if (m_download_exp_file_timer != null) {
				// Not accepted: nothing is downloaded, so the polling ends.
				m_download_exp_file_timer.cancel();
			}
		}
		else
		{
			// Any other request code only clears the long-operation flag.
			setLongOperationFinished();
		}
	}
	
	/**
	 * The apply and the switch run in one GL job with the apply first, so the switch sees the
	 * applied image.
	 */
	public void applyChangesBeforeSwitchingMenu() 
    {
    	// Changes are applied by the runnable handed to switchMenu when it switches to no menu.
    	switchMenu(EActiveMenu.KMenuNone, false, new Runnable()  {

			@Override
			public void run() 
			{
				applyChanges();
			}
    	}, null);
    }

	/**
	 * Called from GL jobs: the switchMenu job above and saveImage.
	 */
	public void applyChanges() {
		HandyPhotoLib.doAction (PEAction.KApplyChanges, 0.0, 1.0);
	}

    //----------------------------------
    //          activity events
    //----------------------------------

    public void onResetParameters() {
        showCaptionOnTheUIThread(R.string.ios_reset_len5);
        // The deselection touches views, so it is posted to the UI thread and runs only when the
        // textures menu is active and the slider exists.
        if(HandyPhotoLib.getActiveMenu() == EActiveMenu.KTexturesMenu && m_textures_slider!=null)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_textures_slider.deselectAllExceptOne(0);
                }
            });
        }

    }


    //touch screen events handler
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // During a long operation every touch is consumed and dropped, so the native side receives
        // no partial gestures.
        if (isLongOperationStarted())
        {
            return true;
        }

        // getActionMasked strips the pointer index, so multi-touch down and up compare equal to
        // the constants below.
        int action = event.getActionMasked();
        // Each new gesture refreshes the free-space figure, and a tap outside the open history
        // panel closes it and goes no further.
        if(action==MotionEvent.ACTION_DOWN) {
            getAvailableSpace();
            if(hideHistoryIfNeeded(event.getRawX(), event.getRawY()))return  true;
        }

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE ||
                action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_POINTER_UP) {

            // Down, move, up and cancel queue one event per pointer; pointer down and up queue
            // only the pointer that changed. A second finger landing gives action index 1, so one
            // event for pointer 1 is queued with a count of 2.
            int pointer_count = event.getPointerCount();
            int index = event.getActionIndex();

            for (int i = 0; i < pointer_count; ++i) {
                if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
                    if (i != index) continue;

                TouchEvent e = new TouchEvent(event.getPointerId(i), action, (int) event.getX(i), (int) event.getY(i), pointer_count);
                addToQueue(e);
                // Each lift starts the zoom-panel waiter, which hides the zoom readout once
                // zooming has been idle for KHideZoomPanelDelay.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) OnFinishZoom();
            }

        }
        // Returns true so the view keeps receiving the rest of the gesture.
        return true;
    }




    //------------------------------
    //           splash view
    //-----------------------------
    void showSplashScreen() {
        // Inflates only into an empty container, so repeated calls do not stack splash views.
        ViewGroup v = (ViewGroup)findViewById(R.id.splashView);
        if(v != null && v.getChildCount() == 0) {
            inflateSplashView();
        }
    }

    /**
     * The Handler is created inside the posted runnable so it binds to the main looper. The splash
     * fades out and is removed from the parent, which makes later hide calls find no view.
     */
    void autohideSplashScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Handler is created inside the UI runnable, so it binds to the main looper.
                // The splash is hidden after SPLASH_DISPLAY_LENGTH milliseconds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run(){
                        View v = findViewById(R.id.splashView);
                        if(v==null) return;
                        SystemOperations.d("!! hideSplashScreen");
                        v.startAnimation(getAnimation(R.anim.fade_out, KDefaultAnimationDuration));
                        v.setVisibility(View.GONE);
                        FrameLayout fl = (FrameLayout) findViewById(R.id.parentView);
                        fl.removeView(v);
                    }
                }, SPLASH_DISPLAY_LENGTH);
            }
        });
    }

    /**
     * Removes the splash at once without animation; it must run on the UI thread, which is why
     * onSurfaceCreated posts it.
     */
    void hideSplashScreen(){
        View v = findViewById(R.id.splashView);
        if(v==null) return;
        v.setVisibility(View.GONE);
        FrameLayout fl = (FrameLayout)findViewById(R.id.parentView);
        fl.removeView(v);
    }

    public void showSettings(){
        Intent intent = new Intent();
        intent.setClass(this, DialogSettings.class);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Each inflate empties its container first, so calling these again replaces the views.
     */
    private void inflateSplashView(){
        inflate(R.layout.view_splash, R.id.splashView, true);
    }
    //-------------------------------
    //          main menu
    //-------------------------------
    protected void inflateMenuView(){
        inflate(R.layout.view_first, R.id.menuView, true);
    }

    private void inflateMainView(){
        inflate(R.layout.view_main, R.id.mainView, true);
    }


    private View inflate(int layoutID, int parentID, boolean clearParent){
        return inflate(layoutID, (ViewGroup)findViewById(parentID), clearParent);
    }


    /**
     * Inflating with attachToRoot false and then adding the view lets the parent create the layout
     * params while the root view is returned.
     */
    private View inflate(int layoutID, ViewGroup parent, boolean clearParent){
        if(clearParent) parent.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutID, parent, false);
        parent.addView(view);

        return view;
    }

    // --------------------------------------------
    //                save image
    // -------------------------------------------


    protected void openImage() {
        // Posted to the UI thread because it may start dialog activities.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onOpenSelected();
            }
        });
    }

    /**
     * A pending action means this call came from performAfterSaveAction, so the save question is
     * not asked a second time.
     */
    private void onOpenSelected() {
        if (!HandyPhotoLib.needToSave() ||
                m_after_save_action != NextAction.KNoAction) {
            openPictureFromLibrary();
        }
        else
        {
            showNeedToSaveWarning(NextAction.KOpenNewImage);
        }
    }

    /**
     * The session's format is passed as the dialog's default; phones get the slide animation and
     * other devices fade in.
     */
    public void showSaveImageDialog(){
        Intent intent = new Intent(this, DialogSave.class);
        intent.putExtra("format", m_session.options.imageType);
        startActivityForResult(intent, KDialogSaveOrSend);
        // Phones get the save-dialog animation; every other type fades in.
        int animID = (Device.getType(this) == Device.PHONE)?R.anim.dialog_save_show:R.anim.fade_in;
        overridePendingTransition(animID, 0);
    }

    /**
     * The options bundle is copied into the intent so it comes back with the answer.
     */
    private void showFileExistWarning(Bundle options) {
        Intent intent = new Intent(this, DialogYesNo.class);
        intent.putExtra("Text", getString(R.string.dlg_warning_text));
        intent.putExtras(options);
        startActivityForResult(intent, KDialogFileExist);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private File getSaveImagePath(String path) {
        String ext = getExtension(m_session.options.imageType);
        return FileUtil.getUniqueFile(path, m_session.name + ext);
    }

    /**
     * File naming is off unless the user turns it on in Settings.
     */
    private boolean allowFileNaming() {
        return Settings.getShowFileNameDialog(this, false);
    }

    /**
     * Suggests a free name in the save folder without its extension; the bundle is forwarded so
     * format and size survive the round trip.
     */
    private void showEnterFileNameDialog(Bundle options) {
        File file = getSaveImagePath(SystemOperations.getSaveFolderPath());
        String fileName = file.getName();
        Intent intent = new Intent(this, DialogEnterFileName.class);
        intent.putExtras(options);
        intent.putExtra("Filename", SystemOperations.stripExtension(fileName));
        startActivityForResult(intent, KDialogEnterFileName);
    }

    /**
     * Other components read it to decide whether to ask about saving.
     */
    public NextAction getAfterSaveAction(){
        return m_after_save_action;
    }

    /**
     * The action is cleared only after it runs, so the method it calls still sees a pending action
     * and does not ask to save again. The performed flag tells showNeedToApplyChangesDialog to
     * skip its question once.
     */
    private void performAfterSaveAction(){
        if (m_after_save_action == NextAction.KCloseApp){
            m_first_screen_menu.onBackPressed();
        }
        else if (m_after_save_action == NextAction.KOpenNewImage){
            this.onOpenSelected();
        } else if (m_after_save_action == NextAction.KOpenNewImageFromGallery){
            this.openPictureFromLibrary();
        } else if (m_after_save_action == NextAction.KOpenNewImageFromCamera){
            this.openPictureFromCamera();
        }
        m_after_save_action_performed = true;
        m_after_save_action = NextAction.KNoAction;
    }


    /**
     * The action is stored before the dialog starts because onActivityResult reads it when the
     * answer arrives.
     */
    public void showNeedToSaveWarning(NextAction action){
        Intent intent = new Intent();
        intent.setClass(this, DialogYesNo.class);
        intent.putExtra("Text", getString(R.string.ios_do_you_want_to_save_the_changes_len32));

        m_after_save_action = action;
        m_after_save_action_performed = false;

        startActivityForResult(intent, KDialogNeedToSave);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Right after a save-and-continue, pending changes are dropped without asking. On the first
     * screen they are discarded at once; in the editor the user is asked.
     */
    protected void showNeedToApplyChangesDialog(){
        if (m_after_save_action_performed) {
            HandyPhotoLib.clearPostApplyActionList();
            setLongOperationFinished();
            m_after_save_action_performed = false;
        }
        else {
            // Calls the cancel branch directly, with no dialog shown.
            if (isMainMenuVisible()){
                onActivityResult(KDialogNeedToApplyChanges, RESULT_CANCELED, null);
            }
            else{
                Intent intent = new Intent();
                intent.setClass(this, DialogYesNo.class);
                intent.putExtra("Text", getString(R.string.ios_would_you_like_to_apply_the_changes_len36));
                startActivityForResult(intent, KDialogNeedToApplyChanges);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }
    }

    /**
     * Must run on the GL thread because it reads the native image size.
     */
    private ResUtils.Size resolveImageSize(int sizeType) {

        verifyGlThread();

        int w = HandyPhotoLib.getImageWidth();
        int h = HandyPhotoLib.getImageHeight();

        // Size types 1, 2 and 3 halve, quarter and eighth both sides, with integer division: 4000
        // x 3000 with type 2 gives 1000 x 750. Any other value keeps full size.
        switch (sizeType) {
            case 1:
                return new ResUtils.Size(w / 2, h / 2);
            case 2:
                return new ResUtils.Size(w / 4, h / 4);
            case 3:
                return new ResUtils.Size(w / 8, h / 8);
            default:
                return new ResUtils.Size(w, h);
        }
    }

    /**
     * The whole save, including the pending action that follows, runs as one GL job; the progress
     * overlay is posted to the UI thread from there.
     */
    public void saveImage(final  File file, final Bundle options){
        m_gl_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                showProgress();
                int imageType  = options.getInt("format");
                int sizeType    = options.getInt("size");
                saveImage(file, imageType, sizeType);
                setLongOperationFinished();

                hideProgress();
                performAfterSaveAction();
            }
        });
    }

    /**
     * Same flow as the save job, ending in the share intent instead of a toast.
     */
    public void sendImage(final Intent intent, final Bundle options){
        m_gl_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                showProgress();
                int imageType  = options.getInt("format");
                int sizeType    = options.getInt("size");
                sendImage(intent, imageType, sizeType);
                setLongOperationFinished();

                hideProgress();
                performAfterSaveAction();
            }
        });

    }

    // performs the whole saving on the GL thread
    public void saveImage(File file, int imageType, int sizeType){
        // Throws unless called on the GL thread, as the two queued jobs do.
        verifyGlThread();

        // Temporary changes are applied first so the file matches what is on screen.
        if (HandyPhotoLib.hasTemporaryChanges()) {
            applyChanges();
        }
        ResUtils.Size size = resolveImageSize(sizeType);
        HandyPhotoLib.saveImage(file.getAbsolutePath(), imageType, size.width, size.height);

        // The media scanner makes the saved file visible to gallery apps.
        new SingleMediaScanner(this, file);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFileSaved();
            }
        });
        flurrySavedImageEvent("Gallery");
    }

    /**
     * Saves into the share folder under a free name, then starts the share target with the file as
     * EXTRA_STREAM. A null intent does nothing.
     */
    public void sendImage(Intent intent, int imageType, int sizeType){
        verifyGlThread();

        if(intent==null)return;

        File file = FileUtil.getUniqueFile(SystemOperations.getShareFolderPath(), m_session.name + getExtension(imageType));
        saveImage(file, imageType, sizeType);
        Uri uri;
        // From Android N on, file URIs cannot be passed to other apps, so a FileProvider content
        // URI with a read grant is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(this, "com.csqianyu.blocks.photo.fileprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ios_save_share_len10));

        // share image
        startActivity(intent);

        flurrySavedImageEvent(intent.getComponent().getClassName());

    }

    //--------------------------------------------------------
    //                  Thread-safe global operations
    //---------------------------------------------------------


    public synchronized void addToQueue(TouchEvent e){
        // Touch events from onTouch; CheckMotionEvents drains them each frame.
        m_queue.add(e);
    }

    public synchronized TouchEvent getFromQueue(){
        return m_queue.poll();
    }


    /**
     * Also ensures a GL view exists so that a renderer will drain the queue.
     */
    public synchronized void AddToBitmapQueue(Bitmap bitmap){
        m_bitmap_queue.add(bitmap);
        initGLViewOnUIThread();
    }

    public synchronized Bitmap GetFromBitmapQueue(){
        return m_bitmap_queue.poll();
    }

    public synchronized void addToImageQueue(String image_path){
        m_image_queue.add(image_path);
        initGLViewOnUIThread();
    }

    public synchronized String getFromImageQueue(){
        return m_image_queue.poll();
    }

    /**
     * True when neither a bitmap nor an image path is waiting for the GL thread.
     */
    public synchronized boolean isLoadQueueEmpty(){
        return m_image_queue.isEmpty()&&m_bitmap_queue.isEmpty();
    }



    //------------------------------------------------------------------------
    //                                   History
    //------------------------------------------------------------------------

    private void onHistorySelected(){
        // Toggles the history panel. It opens only while the undo-redo panel is visible, and the
        // UI stays locked until the slider reports it has expanded.
        if(m_history_slider!=null&&m_history_slider.isOpened()){
            hideHistory();
        } else{
            int vis = findViewById(R.id.UndoRedoPanel).getVisibility();
            SystemOperations.d("Visibility "+(vis==View.VISIBLE));
            if(vis!=View.VISIBLE)return;
            lockUi();
            fillHistory();

            showHistory();
        }
    }

    private void showHistory(){
        // The native tool menu is hidden on the GL thread while the history panel is open.
        m_gl_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                HandyPhotoLib.doAction(PEAction.KHideToolMenu);
            }
        });
        m_history_slider.showItemsWithAnimation();
        // Either slide direction unlocks the UI that onHistorySelected locked.
        m_history_slider.setStateListener(new SlidingView.OnStateChangedListener() {
            @Override
            public void onExpand(View view) {
                unlockUi();
            }

            @Override
            public void onCollapse(View view) {
                unlockUi();
            }
        });
    }

    private void hideHistory(){
        if(m_history_slider!=null)
        m_history_slider.hideWithAnimation();
        // The tool menu comes back only when the main menu is not open.
        if(!m_main_menu_opened)
        m_gl_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                HandyPhotoLib.doAction(PEAction.KShowToolMenu);
            }
        });
    }

    protected void showHistoryButton(){
        // Tablets switch the panel background between the long and short images to fit the history
        // button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_btn_history.setVisibility(View.VISIBLE);
                if(isThisATablet()){

                    findViewById(R.id.UndoRedoPanel).setBackgroundResource(R.drawable.ur_panel);
                }
            }
        });
    }

    protected void hideHistoryButton(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_btn_history.setVisibility(View.GONE);
                if(isThisATablet()){

                    findViewById(R.id.UndoRedoPanel).setBackgroundResource(R.drawable.ur_panel_short);
                }
            }
        });
    }

    private void fillHistory(){


        // A new slider and maker are built on every open, so the list matches the current native
        // history.
        m_history_slider = new SlidingView(getApplicationContext());
        m_history_maker = new HistoryMaker(this);
        m_history_maker.fillHistory(m_history_slider);
    }


    /**
     * Returns true and closes the panel when the touch lies beyond any edge of the history panel;
     * a touch exactly on an edge counts as inside.
     */
    private boolean hideHistoryIfNeeded(float x, float y) {
        if (m_history_slider == null)return false;
        if (m_history_slider.getVisibility() != View.VISIBLE) return false;
        if (findViewById(R.id.UndoRedoPanel).getVisibility() != View.VISIBLE) return false;
        View v = findViewById(R.id.HistoryPanel);

        if (x > v.getRight()) {
            hideHistory();
            return true;
        }

        if (y > v.getBottom()) {
            hideHistory();
            return true;
        }

        if (x < v.getLeft()) {
            hideHistory();
            return true;
        }

        if (y < v.getTop()) {
            hideHistory();
            return true;
        }

        return false;
    }

    //--------------------------------------------------------------
    //                       textures panel
    //--------------------------------------------------------------

    protected void createTexturesPanel(final String [] bgs, final int currentIndex){
        // The old maker is recycled, the slider is looked up once and refilled, and the current
        // texture selected. While the native side reports no expansion files, the items show wait
        // cursors.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(m_textures_maker!=null)m_textures_maker.recycle();
                m_textures_maker = new TexturePanelMaker(ViewCommon.this);
                if(m_textures_panel == null){
                    m_textures_panel = findViewById(R.id.TexturesPanel);
                }

                if(m_textures_slider==null) m_textures_slider = (SlidingView) m_textures_panel.findViewById(R.id.texturesList);
                m_textures_maker.fillTexturesPanel(m_textures_slider, 1, bgs);
                m_textures_slider.deselectAllExceptOne(currentIndex);

                if (HandyPhotoLib.doAction(PEAction.KIsExpansionFilesExist) == 0.0) {
                    disableTextures(m_textures_slider);
                }

            }
        });
    }

    /**
     * Wait cursors mark textures that cannot be used yet; these helpers switch them off or on.
     */
    protected void enableTextures(SlidingView textures_slider){
        if(textures_slider!=null)m_textures_maker.hideWaitCursors(textures_slider);
    }

    protected void disableTextures(SlidingView textures_slider){
        if(textures_slider!=null)m_textures_maker.showWaitCursors(textures_slider);
    }

    protected void enableTextures(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableTextures(m_textures_slider);
            }
        });
    }

    protected void disableTextures(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disableTextures(m_textures_slider);
            }
        });
    }


    /**
     * Large tablets show 4 textures; small tablets and phones show 3 in landscape and 4 in
     * portrait.
     */
    private int getVisibleTexturesCount(boolean isLandscapeMode){

        boolean isTablet = isThisATablet();
        boolean isSmallTablet  =  isThisASmallTablet();
        return (isTablet && !isSmallTablet )? 4: isLandscapeMode?3:4;

    }



    //shows the textures panel with the given texture selected
    protected    void    showTexturesPanel (final int currentIndex)
    {
        // When the panel is already visible it only scrolls to the selection; otherwise it is
        // configured for the orientation, animated in and the current texture selected.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Point size = getDisplaySize();
                if (m_textures_panel.getVisibility() == View.VISIBLE) {
                    m_textures_slider.scrollToSelectedItem();
                } else {
                    boolean isLandscapeMode = size.x > size.y;
                    int visibleItems  = getVisibleTexturesCount(isLandscapeMode);
                    m_textures_maker.setVisibleItemsCount(visibleItems);
                    m_textures_maker.changeOrientation(m_textures_slider, 1);
                    TexturePanelMaker.showWithAnimation(m_textures_panel, 1);
                    m_textures_slider.deselectAllExceptOne(currentIndex);
                    m_textures_slider.scrollToSelectedItem();

                }
            }
        });
    }

    /**
     * Does nothing before createTexturesPanel has run; called from onResume and on configuration
     * changes.
     */
    protected void updateTexturesPanel(boolean isLandscapeMode){
        if(m_textures_slider!=null) {
            final int visibleItems  = getVisibleTexturesCount(isLandscapeMode);
            m_textures_maker.setVisibleItemsCount(visibleItems);
            m_textures_maker.changeOrientation(m_textures_slider, 1);
            m_textures_slider.scrollToSelectedItem();
        }
    }

    //hides the textures panel if it is visible
    protected  void    hideTexturesPanel ()
    {
        // The visibility check runs on the calling thread and only the animation is posted.
        if(m_textures_panel==null || (m_textures_panel.getVisibility()!=View.VISIBLE)) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TexturePanelMaker.hideWithAnimation(m_textures_panel, 1);
            }
        });
    }

    //removes all items from the textures panel
    protected void clearTexturesPanel(){
        // Clears at once on the main thread and posts from any other thread.
        if(m_textures_slider==null)return;
        if(Thread.currentThread() == getMainLooper().getThread()){
            m_textures_slider.removeAllViews();
        }else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_textures_slider.removeAllViews();
                }
            });
        }
    }
	
	protected void hideUndoRedoPanelIfNeeded(int right)
	{
		// The UI stays locked after the panel hides, and the main-menu flag keeps
		// updateUndoRedoPanel and hideHistory from bringing pieces back.
		lockUi();
		m_main_menu_opened = true;
		// Phones hide the left part; in portrait the right part also hides and the buttons stop
		// taking clicks, while in landscape the right part is left as it is.
		final Runnable run_phone = new Runnable() {
			public void run()
			{
				final View ur_l = findViewById(R.id.ur_left);
				View ur_r = findViewById(R.id.rest_ur_right);
				if(ur_l.getVisibility() == View.INVISIBLE) return;
				ur_l.setVisibility(View.INVISIBLE);
				ur_l.startAnimation(getAnimation(R.anim.hide_left_panel));

                final Point display_size = getDisplaySize();
                if(display_size.x > display_size.y) return;
                ur_r.setVisibility(View.INVISIBLE);
				ur_r.startAnimation(getAnimation(R.anim.hide_right_panel));
                makeUrPanelButtonsClickable(false);
			}
		};
		// Tablets hide the whole panel in one piece.
		final Runnable run_tablet = new Runnable() {
			public void run()
			{
				final View ur_panel = findViewById(R.id.UndoRedoPanel);
				if(ur_panel.getVisibility() == View.INVISIBLE) return;
				Animation hide_anim = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.hide_left_panel);
                ur_panel.setVisibility(View.INVISIBLE);
				ur_panel.startAnimation(hide_anim);
                makeUrPanelButtonsClickable(false);
			}
		};
		runOnUiThread(isThisATablet() ? run_tablet : run_phone);
	}

	protected void showUndoRedoPanel()
	{
		// Cleared before the posted animation so updateUndoRedoPanel and hideHistory behave as for
		// the editor again.
		m_main_menu_opened = false;
		Runnable run_tablet = new Runnable() {

            public void run()
			{
				final View ur_panel = findViewById(R.id.UndoRedoPanel);
				if(ur_panel.getVisibility() == View.VISIBLE) return;
				ur_panel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.show_left_panel));
                ur_panel.setVisibility(View.VISIBLE);
			}
		};
		// In portrait the phone path also restores rest_ur_left, which updateUndoRedoPanel may
		// have hidden in landscape.
		Runnable run_phone = new Runnable() {
            public void run()
			{
				final View ur_l = findViewById(R.id.ur_left);
				View ur_r = findViewById(R.id.rest_ur_right);
				if(ur_l.getVisibility() == View.VISIBLE) return;
				ur_l.startAnimation(getAnimation(R.anim.show_left_panel));
                ur_l.setVisibility(View.VISIBLE);
                final Point display_size = getDisplaySize();
                if(display_size.x > display_size.y) return;
                findViewById(R.id.rest_ur_left).setVisibility(View.VISIBLE);
                ur_r.startAnimation(getAnimation(R.anim.show_right_panel));
                ur_r.setVisibility(View.VISIBLE);
			}
		};
        runOnUiThread(isThisATablet() ? run_tablet : run_phone);
        // Buttons become clickable on the calling thread, before the posted animation runs.
        makeUrPanelButtonsClickable(true);
	}
	
	// Fades the undo/redo panel out while a hint overlaps it and back in otherwise;
	// a hint with zero right and bottom means no hint is shown.
	protected void onHintPosChanged(
			final int left, final int top, final int right, final int bottom)
	{
		Runnable on_hints_pos_changed = new Runnable()
		{
            public void run()
			{
				final View ur_panel = findViewById(R.id.UndoRedoPanel);
				int visibility = ur_panel.getVisibility();
				
				// The panel hides when the hint's top is above the panel's bottom and its left is
				// left of the panel's right: with the panel's right at 300 and bottom at 120, a
				// hint at left 50, top 80 hides it. A hid panel returns when the hint's top passes
				// 120 or its left passes 300.
				if(right != 0 || bottom != 0)
				{
					if(visibility == View.VISIBLE)
					{
						if(
								top < ur_panel.getBottom() &&
								left < ur_panel.getRight())
						{
							ur_panel.setVisibility(View.INVISIBLE);
							ur_panel.startAnimation(getAnimation(R.anim.fade_out, KDefaultAnimationDuration));	
						}
					}
					else
					{
						if(
								top > ur_panel.getBottom() ||
								left > ur_panel.getRight())
						{	
							ur_panel.startAnimation(getAnimation(R.anim.fade_in, KDefaultAnimationDuration));
							ur_panel.setVisibility(View.VISIBLE);
						}
					}
				}
				else if(visibility != View.VISIBLE)
				{
					ur_panel.startAnimation(getAnimation(R.anim.fade_in, KDefaultAnimationDuration));
					ur_panel.setVisibility(View.VISIBLE);
				}
			
			}
		};
		runOnUiThread(on_hints_pos_changed);
	}
	
	/**
	 * Phones only. Portrait sizes the background to the width minus both menu offsets and 61 dp:
	 * 1080 px wide, offsets of 30 px and density 3 give 1080 - 60 - 183 = 837. Landscape uses a
	 * fixed 240 dp and hides the side pieces.
	 */
	protected void updateUndoRedoPanel()
	{
		SystemOperations.d("updateUndoRedoPanel");
		if(isThisATablet()) return;
		
		Point display_size = getDisplaySize();
		ViewGroup ur_panel = (ViewGroup)findViewById(R.id.UndoRedoPanel);
		View ur_bg = ur_panel.findViewById(R.id.ur_background);
		ViewGroup.LayoutParams lp = ur_bg.getLayoutParams();
		
        if(display_size.x < display_size.y)
        {
			final int L = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				61,
				getResources().getDisplayMetrics());
        	lp.width = display_size.x - getResources().getDimensionPixelSize(
        		R.dimen.menu_icon_offset_horizontal)*2 - L;
    		ur_bg.setLayoutParams(lp);
    		
            // While the main menu has the panel hidden, the side pieces stay hidden.
            if(m_main_menu_opened) return;
            
            findViewById(R.id.rest_ur_left).setVisibility(View.VISIBLE);
            findViewById(R.id.rest_ur_right).setVisibility(View.VISIBLE);
        }
        else
        {
			final int L = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				240,
				getResources().getDisplayMetrics());
        	lp.width = L;
            ur_bg.setLayoutParams(lp);
            findViewById(R.id.rest_ur_left).setVisibility(View.INVISIBLE);
            findViewById(R.id.rest_ur_right).setVisibility(View.INVISIBLE);
        }
	}
	
	/**
	 * Posted to the UI thread, so the native side may call it from the GL thread.
	 */
	public void SetUndoRedoEnabled(final boolean en_undo, final boolean en_redo)
	{
		runOnUiThread(new Runnable() {
			public void run()
			{
				m_btn_undo.setEnabled(en_undo);
				m_btn_redo.setEnabled(en_redo);
			}
		});	
	}
	
    /**
     * For a Japanese device locale a fixed Japanese message replaces the string resource.
     */
    public void	showFileSaved()
    {
    	String msg = getString(R.string.text_save_file_successfully);
    	
    	boolean is_ja = this.getDeviceLocale(this).getLanguage().toString().equals("ja"); 
    	if(is_ja)
    		msg = "ライブラリに保存しました";
    	
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

	/**
	 * The flag clears on the calling thread at once; closing the history panel is posted to the UI
	 * thread.
	 */
	public void setLongOperationFinished()
	{
		longOperationEnded();
		runOnUiThread(new Runnable() {
			public void run()
			{
				if(m_history_slider != null) hideHistory();
			}
		});
	}
	
    /**
     * getLocales replaced the locale field in API level N, hence the version branch.
     */
    public static Locale getDeviceLocale(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }
    
    /**
     * Guards the scene-rotation jobs against running before onSurfaceCreated has initialized the
     * native side.
     */
    private synchronized boolean isGLSurfaceCreated()
    {
    	return m_gl_surface_created;
    }
    
    private synchronized void setGlSurfaceCreated(boolean created)
    {
    	m_gl_surface_created = created;
    }
	
	/**
	 * Runs the native action on a new plain thread, not on the GL thread.
	 */
	public void performActionInBackground(final int action, final double value1, final double value2)
	{
		new Thread(
			new Runnable(){
				public void run() {
					SystemOperations.d("performActionInBackground 1");
					HandyPhotoLib.doAction(action, value1, value2);
					SystemOperations.d("performActionInBackground 2");
				}
				
		}).start();
	}
	
	/**
	 * Both actions run in one GL job; the finish action runs on the GL thread right after the
	 * first one.
	 */
	public void performOpenGLActionInBackground
		(
				final int open_gl_action,
				final double value1,
				final double value2,
				
				final int main_thread_finish_action,
				final double fin_param1,
				final double fin_param2)
	{
		m_gl_view.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				HandyPhotoLib.doAction(open_gl_action,value1, value2);
				HandyPhotoLib.doAction(main_thread_finish_action,fin_param1, fin_param2);	
			}
		});
	}
	
	private void initProgressView()
	{
		m_progress_view = (ProgressView)findViewById(R.id.progressView);
		m_progress_layout = findViewById(R.id.progressLayout);
		// A click listener makes the overlay clickable, so it consumes taps meant for the views
		// beneath; onClick ignores its id.
		m_progress_layout.setOnClickListener(this);
		
		// The instanceof test passes for any non-null view found under that id.
		if(m_progress_view instanceof ProgressView)
		{
			m_progress_view.setTypeFace(Fonts.get(this, "fonts/Roboto-Medium.ttf"));
			m_progress_view.setPercentCaptionTypeFace(Fonts.get(this, "fonts/Roboto-Light.ttf"));
		}
	}
	
	private void setListenerForButton(View v, boolean vis)
	{
		v.setOnClickListener(this);
		if(!vis) v.setVisibility(View.GONE );
		else	 v.setVisibility(View.VISIBLE);
	}
	
	private void setButtonsListeners()
	{
		setListenerForButton(m_btn_undo, true);
		setListenerForButton(m_btn_redo, true);
		setListenerForButton(m_btn_history, true);
        setListenerForButton(m_btn_help, true);
		// Pressing shows the unedited image and lifting shows the edited one again; other actions
		// return false.
		findViewById(R.id.BtnShowOriginal).setOnTouchListener(
			new View.OnTouchListener() 
			{                                  
				public boolean onTouch(View v, MotionEvent event)
				{  
					switch (event.getAction())
					{  
					case MotionEvent.ACTION_DOWN:  
						showOriginal(true);
						return true;
					case MotionEvent.ACTION_UP:  
						showOriginal(false);  
						return true;  
					}  
					return false;  
				}  
			}  
		);
	}
	
	private void initButtons()
	{
		m_btn_history = findViewById(R.id.BtnHistory);
	    m_btn_undo = findViewById(R.id.BtnUndo);
	    m_btn_redo = findViewById(R.id.BtnRedo);
        m_btn_help = findViewById(R.id.BtnLocalHelp);
	    setButtonsListeners();

		// History is kept by default, so the history button shows unless the user turned history
		// off.
		boolean keepHistory = Settings.getKeepHistory(this, true);
		if (keepHistory) {
			showHistoryButton();
		} else {
			hideHistoryButton();
		}
	}
	/**
	 * In the main menu the index is moved here instead of natively: with 5 items and current index
	 * 2, the next is 3, that item is selected and handed to the history maker, and
	 * checkOtherActions reverts to it on the GL thread. Reaching the last index, 4, disables redo.
	 * Outside the main menu REDO is queued.
	 */
	private void onRedoSelected()
	{
		makeUrPanelButtonsClickable(false);
		// In the main menu, undo and redo step through history items through the
		// history maker. Otherwise REDO or UNDO is queued on the GL thread.
		if(HandyPhotoLib.getActiveMenu() == EActiveMenu.KMainMenu)
		{
			int items_count = HandyPhotoLib.getHistoryItemsCount();
			int curr_index = HandyPhotoLib.getCurrentHistoryItemIndex();
			// A negative index with items present counts as the first item.
			if(curr_index < 0 && items_count > 0) curr_index = 0;
			curr_index++;
			if(curr_index > items_count - 1)
			{
				m_btn_redo.setEnabled(false);	
			}
			else
			{
				if(curr_index == items_count - 1) m_btn_redo.setEnabled(false);
				
				if(m_history_slider != null)
				{
					View selected_view = m_history_slider.getChildView(curr_index);
					m_history_slider.deselectAllExceptOne(selected_view);
				}
				m_history_maker.setHistoryItemToRevert(curr_index);
			}
		}
		else
		{
			m_gl_view.queueEvent(REDO);
		}
	}
	
	/**
	 * Mirror of onRedoSelected: from index 2 it moves to 1, and reaching 0 disables undo.
	 */
	private void onUndoSelected()
	{	
		makeUrPanelButtonsClickable(false);
		if(HandyPhotoLib.getActiveMenu() == EActiveMenu.KMainMenu)
		{
			int items_count = HandyPhotoLib.getHistoryItemsCount();
			
			int curr_index = HandyPhotoLib.getCurrentHistoryItemIndex();
			if(curr_index < 0 && items_count > 0) curr_index = 0;
			curr_index--;
			if(curr_index < 0)
			{
				m_btn_undo.setEnabled(false);
			}
			else
			{
				if(curr_index == 0) m_btn_undo.setEnabled(false);
				
				if(m_history_slider != null)
				{
					View selected_view = m_history_slider.getChildView(curr_index);
					m_history_slider.deselectAllExceptOne(selected_view);
				}
				m_history_maker.setHistoryItemToRevert(curr_index);
			}
		}
		else
		{
			m_gl_view.queueEvent(UNDO);
		}
	}
	
    public Animation getAnimation(int id)
    {
        return AnimationUtils.loadAnimation(this, id);
    }
    
    /**
     * Loads the animation with an overridden duration, as the info panel fades use.
     */
    public Animation getAnimation(int id, long duration)
    {
        Animation anim = AnimationUtils.loadAnimation(this, id);
        anim.setDuration(duration);
        return anim;
    }

	/**
	 * The per-button clickable tag is checked first, then the UI lock; only the four panel buttons
	 * are handled.
	 */
	public synchronized void onClick(View v)
	{
		if(!isClickable(v)) return;
		if(isUiLocked()) return;
	    int vId = v.getId();
	    
	    if(vId == R.id.BtnHistory)
	    {
    		onHistorySelected();
	    }
	    else if(vId == R.id.BtnUndo)
	    {
	    	onUndoSelected();
	    }
	    else if(vId == R.id.BtnRedo)
	    {
	    	onRedoSelected();
	    }
        else if(vId == R.id.BtnLocalHelp)
        {
            onLocalHelpSelected();
        }
	}

    /**
     * Stored as a tag that isClickable reads in onClick; the views themselves keep their enabled
     * and clickable state.
     */
    private void makeUrPanelButtonsClickable(boolean clickable)
    {
        SystemOperations.d("makeUrPanelButtonsClickable " + clickable);
        m_btn_history.setTag(R.id.ClickableTag, clickable);
        m_btn_undo.setTag(R.id.ClickableTag, clickable);
        m_btn_redo.setTag(R.id.ClickableTag, clickable);
        m_btn_help.setTag(R.id.ClickableTag, clickable);
    }

    // The ClickableTag overrides the view's own clickable state when it is set.
    private boolean isClickable(View view)
    {
        Boolean clickable = (Boolean) view.getTag(R.id.ClickableTag);
        // Without a tag the view's own clickable state decides.
        if(clickable == null) return view.isClickable();
        else {
            return clickable;
        }
    }

    /**
     * Locks the UI, closes history and asks the hints manager to show hints for the current state.
     */
    private void onLocalHelpSelected()
    {
        lockUi();
        if(m_history_slider != null && m_history_slider.isOpened())
        {
            hideHistory();
        }
        ToolHintsManager.registerOnHintsRemovedListener(this);
        ViewGroup root = (ViewGroup) findViewById(R.id.parentView);
        // The UI stays locked until onHintsRemoved unlocks it. When no hint is shown, it is
        // unlocked and the listener let go here instead.
        if(!ToolHintsManager.showHintAccordingToState(root))
        {
            ToolHintsManager.unregisterOnHintsRemovedListener(this);
            unlockUi();
        }
    }

    /**
     * Called after each image load from the GL thread, so the hint display is posted to the UI
     * thread.
     */
    protected void showHelpForTheFirstTime()
    {
        ViewCommon.this.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                ViewGroup root = (ViewGroup) ViewCommon.this.findViewById(R.id.parentView);
                ToolHintsManager.showHintAccordingToState(root, true);
            }
        });
    }

    protected void showHint(int hintType)
    {
        showHint(hintType, -1);
    }

    /**
     * Hints can be disabled in Settings. They are built for the current native menu, and no hints
     * for that menu means nothing is shown. An option of -1 is used when the caller gives none.
     */
    protected void showHint(int hintType, int option)
    {
        if(Settings.getDisableHints(this, false)) return;
        int menuType = HandyPhotoLib.getActiveMenu();
        ViewGroup root = (ViewGroup) this.findViewById(R.id.parentView);
        final ToolHints hints = ToolHintsManager.createToolHints(menuType, root, true);
        if(hints == null) return;
        final ToolHints.Hint hint = new ToolHints.Hint(hintType, option);
        ViewCommon.this.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                hints.showHint(hint, true);
            }
        });
    }

	private boolean isLocalHelpVisible() {
		return ToolHintsManager.areHintsVisible();
	}

	private void hideLocalHelp() {
		ToolHintsManager.hideAllHints();
	}
	
	/**
	 * Hints are refreshed on rotation only when they are showing and the manager says they depend
	 * on orientation.
	 */
	private void updateHelpView() {
		if(ToolHintsManager.areHintsVisible()) {
			if(ToolHintsManager.needToUpdateOnOrientationChange()) {
				ToolHintsManager.updateHints();
			}
		}
	}

	/**
	 * Ends the UI lock taken by onLocalHelpSelected once the last hint is gone.
	 */
	@Override
	public void onHintsRemoved() {
		ToolHintsManager.unregisterOnHintsRemovedListener(this);
		unlockUi();
	}
	
	/**
	 * Shadow background with a generic processing caption.
	 */
	protected void showProgress()
	{
		showProgress(false, false);
	}
	
	private void showProgress(final boolean solid_bg, final boolean show_res)
	{
		SystemOperations.d("!! showProgress");
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				showProgressOnMainThread(solid_bg, show_res);
			}
		});
	}

	/**
	 * Ignored while the overlay is hidden, so late progress reports cannot bring it back.
	 */
	protected void notifyProgress(float progress)
	{
		SystemOperations.d("### notifyProgress = " + progress);
		if(m_progress_layout.getVisibility() != View.VISIBLE) return;
		m_progress_view.setProgress(progress);
	}

	/**
	 * Locks the orientation, marks a long operation and resets the bar to 0. A solid background
	 * hides the editor; the caption shows either a generic text or the scaled resolution of the
	 * session image.
	 */
	private void showProgressOnMainThread(boolean solid_bg, boolean show_res)
	{
		SystemOperations.d("!!! showProgressOnMainThread");
		lockOrientationChanging();
		m_progress_layout.setBackgroundResource(
            solid_bg ? R.drawable.splash_bg : R.drawable.shadow);
		if(m_progress_layout.getVisibility() != View.VISIBLE)
			m_progress_layout.setVisibility(View.VISIBLE);
		longOperationStarted();
		m_progress_view.setVisibility(View.VISIBLE);
		m_progress_view.setProgress(0);
		if(!show_res)
		{
            m_progress_view.setResolution(R.string.ios_processingddd_len13);
		}
        else
		{
			int w = 0;
			int h = 0;
			ImageOptions op = m_session.options;
			// A 90 or 270 degree image swaps its sides: 4000 x 3000 at scale 0.5 rotated 90 reads
			// 1500 x 2000.
			if(op.rotation == 0 || op.rotation == 180)
			{
				w= (int)(op.outWidth * m_pic_scale);
				h= (int)(op.outHeight * m_pic_scale);
			}
			else
			{
				w= (int)(op.outHeight * m_pic_scale);
				h= (int)(op.outWidth * m_pic_scale);
			}
			m_progress_view.setResolution(w,h,"%d x %d");
		}
	}

	/**
	 * With the bar already within 0.001 of 100 the overlay hides at once; otherwise the bar runs
	 * to the end and the listener hides it when it finishes.
	 */
	protected void hideProgress()
	{
		SystemOperations.d("### notify progress hide");
		if(100.0f - m_progress_view.getProgress() < 0.001)
			runOnUiThread(HIDE_PROGRESS);
		else
		{
			final ProgressView.OnProgressListener list = new ProgressView.OnProgressListener()
			{
				public void onStart() {}
				
				public void onFinish()
				{
					runOnUiThread(HIDE_PROGRESS);
				}
			};
	
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					m_progress_view.setOnProgressListener(list);
					m_progress_view.accelerateToMaxProgressValue();
				}
			});
		}
	}

    /**
     * Reads a whole raw resource into memory; returns null when reading fails.
     */
    protected byte[] readFileFromResources(int resourcesID) {
        InputStream inputStream = getResources().openRawResource(resourcesID);
        try {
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
     * Copies the raw camera list into the share folder in 1 KB chunks, replacing any older copy.
     * The path is returned even when the copy failed.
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

    /**
     * Hands each of the four program resources to the native side under its resource entry name,
     * such as "programs_data". onSurfaceCreated calls it after HandyPhotoLib.init and before
     * initResources.
     */
    public void loadShadersFromResources() {
        Resources resources = getResources();
        Context context = getApplicationContext();

        final int[] KShadersRawResourcesID = {R.raw.programs_data, R.raw.programs_inf, R.raw.dynamic_programs_data,
                R.raw.dynamic_programs_inf};

        for (int shaderRawResourceID : KShadersRawResourcesID) {
            String shaderName = resources.getResourceEntryName(shaderRawResourceID);
            byte[] shaderData = SystemOperations.GetByteArrayForResource(shaderRawResourceID, context);

            HandyPhotoLib.setShaderBinData(shaderName, shaderData, shaderData.length);
        }
    }

    /**
     * Shows zoom as a whole percentage: 1.25 reads 125. Starting the zoom also stamps the time
     * that the OnFinishZoom waiter checks.
     */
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
                zoomView.setText(String.valueOf(Math.round(zoom * 100)));
            }
        });
    }

    public void OnStartZoom() {
        m_zoom_started_time = System.currentTimeMillis();
        showInfoPanel();
    }

    /**
     * Starts one waiter thread that polls every 100 ms until a zoom has started and 1000 ms have
     * passed since its last step, then hides the zoom panel. With the last step at time t, the
     * panel hides between about t + 1000 and t + 1100 ms.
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
                while (m_zoom_started_time < 0 || m_zoom_started_time + KHideZoomPanelDelay > System.currentTimeMillis()) {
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
                        m_zoom_started_time = -1;
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * Resolves the string id on the calling thread and posts the display.
     */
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

    /**
     * Shows a caption, looked up by name in the string resources or shown as given. With hide true
     * it is hidden after KShowCaptionDuration, unless a newer caption or crop readout arrived in
     * the meantime; showOriginal passes false to keep it up.
     */
    private void showCaption(final String caption, boolean hide) {
        SystemOperations.d("## Caption = " + caption);
        View layout = m_info_panel_layout;
        layout.findViewById(R.id.zoomView).setVisibility(View.GONE);
        layout.findViewById(R.id.CropInfoPanel).setVisibility(View.GONE);

        String resourceString = null;
        // A caption ending in "Move Me" uses one of two string resources, the second when the
        // first is missing.
        if (caption.endsWith("Move Me")) {
            try {
                resourceString = getResources().getString(R.string.ios_move_me__len8);
            } catch (Resources.NotFoundException e) {
                resourceString = getResources().getString(R.string.ios_move_me_len7);
            }
        } else {
            resourceString = getStringFromResources(caption);
        }

        final TextView filter_caption = (TextView) findViewById(R.id.filtersCaption);
        filter_caption.setText(resourceString);
        filter_caption.setVisibility(View.VISIBLE);

        m_show_caption_time = System.currentTimeMillis();
        showInfoPanel();

        if (!hide) {
            return;
        }

        // showCaption runs on the UI thread, so the Handler posts back to it.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A caption shown 500 ms after this one moved the stamp, so this check returns and
                // the newer caption's own check hides the panel.
                if (System.currentTimeMillis() - m_show_caption_time < KShowCaptionDuration) {
                    return;
                }

                if (filter_caption.getVisibility() == View.VISIBLE) {
                    hideInfoPanel();
                }
            }
        }, KShowCaptionDuration);
    }

    /**
     * Shows the crop ratio as width x height, such as "4x3".
     */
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

    /**
     * The ratio row appears only when both sides are positive. The angle is shown modulo 360: 370
     * reads "10°", and -30 stays "-30°" because Java keeps the sign of %.
     */
    void showCropAngle(final int angle, final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View layout = m_info_panel_layout;

                if (width > 0 && height > 0) {
                    TextView crop_ratio_text = (TextView) findViewById(R.id.CropRatioText);
                    crop_ratio_text.setText(String.format("%dx%d", width, height));
                    layout.findViewById(R.id.CropRatioPanel).setVisibility(View.VISIBLE);
                }

                TextView crop_angle_text = (TextView) findViewById(R.id.CropAngleText);
                crop_angle_text.setText(String.format("%d°", angle % 360));
                layout.findViewById(R.id.CropAnglePanel).setVisibility(View.VISIBLE);
                showCropInfoPanel();
            }
        });
    }

    /**
     * Shows the crop readout and hides it after KShowCaptionDuration, sharing the timestamp with
     * captions so whichever came last sets the hide time.
     */
    void showCropInfoPanel() {
        View layout = m_info_panel_layout;
        layout.findViewById(R.id.zoomView).setVisibility(View.GONE);
        layout.findViewById(R.id.filtersCaption).setVisibility(View.GONE);

        final View panel = layout.findViewById(R.id.CropInfoPanel);
        panel.setVisibility(View.VISIBLE);

        showInfoPanel();

        m_show_caption_time = System.currentTimeMillis();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (System.currentTimeMillis() - m_show_caption_time < KShowCaptionDuration) {
                    return;
                }

                // Called on the panel itself, findViewById returns the panel, since a view matches
                // its own id.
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

    /**
     * The info panel's tag chooses a slide or fade animation. Nothing happens when it is already
     * visible, so repeated calls do not restart the animation.
     */
    private void showInfoPanel() {
        final View v = m_info_panel_layout;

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

    /**
     * The long-operation flag blocks touches from the call until the posted hide runs.
     */
    protected void hideInfoPanelOnUIThread() {
        longOperationStarted();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideInfoPanel();
                longOperationEnded();
            }
        });
    }

    /**
     * When the hide animation ends, every readout inside is set to GONE, so the next show starts
     * with only the piece its caller turns on.
     */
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

    /**
     * The is_tablet dimension is chosen by resource qualifiers, so the layout folders decide what
     * counts as a tablet.
     */
    public static boolean isThisATablet(Context context) {
        return context.getResources().getDimension(R.dimen.is_tablet) > 0f;
    }

    /**
     * Estimates the diagonal in inches from pixels and the density bucket: 1024 x 600 at density 1
     * gives ceil(1186.8) = 1187 / 160 ≈ 7.42, a small tablet; 1280 x 800 gives 1510 / 160 ≈ 9.4,
     * not small.
     */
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

    /**
     * Width and height for the current rotation, so x > y means landscape.
     */
    private Point getDisplaySize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Linear factor that brings width × height down to maxSize pixels, or 1 when it already fits:
     * 2000 x 2000 with a 1,000,000 limit gives sqrt(0.25) = 0.5.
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
     * Quarter turns in a rotation angle: 90 gives 1, 270 gives 3; other angles round down.
     */
    public static int getOrientation(int angle) {
        return angle / 90;
    }

    public Bitmap getBitmapFromResources(int textureid, boolean preserve) {
        return getBitmapFromResources(getResources(), textureid, preserve);
    }

    /**
     * Returns null for id 0 or when decoding fails. decodeResource scales the bitmap to the screen
     * density; the raw-stream branch keeps the file's own pixel size.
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
            try (InputStream is = res.openRawResource(textureid)) {
                bmp = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return bmp;
    }

    // Returns width and height followed by the pixels, or {-1, -1} when there is no bitmap
    public int[] getBitmapPixels(String textureName, boolean preserve) {
        SystemOperations.d(textureName);

        // Only the last extension is removed: "paper.png" is looked up as the drawable "paper".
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
        // Two header ints then the pixels row by row: a 4 x 2 bitmap gives an array of 10.
        int[] lut = new int[width * height + 2];
        lut[0] = width;
        lut[1] = height;
        bitmap.getPixels(lut, 2, width, 0, 0, width, height);
        bitmap.recycle();
        return lut;
    }

    /**
     * Same layout as above; the bitmap is recycled only when asked.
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
        // The name is lowercased before the lookup; getIdentifier returns 0 when no drawable has
        // that name.
        return getResources().getIdentifier(texturename.toLowerCase(), "drawable", getPackageName());
    }

    private int findDrawableResourceByName(String name, String extension) {
        return findDrawableResourceByName(this, name, extension);
    }

    public static int findDrawableResourceByName(Context context, String name, String extension) {
        // replace removes every occurrence of the extension text, not only a trailing one, before
        // the lowercase lookup.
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

    /**
     * Returns 0 when there are no resources, the same value getIdentifier gives for an unknown
     * name.
     */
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
        // "Move Me" gives "ios_move_me_len7" and "Reset" gives "ios_reset_len5". Letters and
        // digits are kept, a space or slash becomes "_", anything else is dropped, and text from
        // the first dot on is cut off although the length still counts the whole string.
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

            // A newline becomes "_" and also adds one to the length in the name.
            if (nextChar == '\n') {
                outName += "_";
                stringLength++;
            } else if (Character.isLetter(nextChar) || Character.isDigit(nextChar)) {
                outName += nextChar;
            }
        }

        outName = "ios_" + outName + "_len" + stringLength;
        return outName;
    }

    protected String getLocalizedString(int resourceId) {
        return getResources().getString(resourceId);
    }

    /**
     * Falls back to the text itself when no resource matches the generated name.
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

    /**
     * Bounds of the drawn glyphs, which can be narrower than the advance width.
     */
    final private Rect measureText(Paint paint, String string) {
        Rect bounds = new Rect();
        paint.getTextBounds(string, 0, string.length(), bounds);
        return bounds;
    }

    /**
     * Renders an uppercase caption onto a transparent bitmap: 18 dp white condensed bold text with
     * 5 dp padding. At density 2 a one-line caption 200 px wide gives a 220 x 56 bitmap. The text
     * view is laid out at the given width and height before drawing.
     */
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

        int nlines = 1;
        int captionWidth = 0;

        int length = caption.length();
        // Only the first newline counts: the caption becomes two lines, sized by the wider part.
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
        captionTextView.layout(0, 0, width, height);
        captionTextView.draw(canvas);

        return bitmap;
    }

    /**
     * True when the text holds a space, '&' or '-', the characters splitString may break at.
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
     * Splits text into at most two lines. An existing newline decides the split; otherwise the
     * text stays whole when it has no break character or fits maxWidth.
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
            // The search starts at the middle and moves right, wrapping to the start. "BLACK &
            // WHITE" starts at index 6, finds '&', moves past it and skips the following space,
            // giving "BLACK &" and "WHITE". The loop ends because textCouldBeSplitted has already
            // found a break character.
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
                    if (middle < length && str.charAt(middle) == ' ') {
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

	/**
	 * Reverses the array in place; a middle element of an odd-length array stays put.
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
	 * The array must not be empty.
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
     * Built once: white anti-aliased condensed bold text, 36 dp on tablets and 24 dp on phones,
     * with a soft 2 dp shadow.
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
     * Draws the text, after resource lookup and optional uppercasing, along circular arcs: one arc
     * per line from splitString, each a text size further out. Returns the bitmap and the x and y
     * of a reference point inside it, which is the bitmap center for a single line.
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
        // Clockwise walks the reversed lines from index 0 up; counter-clockwise walks from the
        // last index down. Either way line i gets radius radius + i × textSize, plus one more text
        // size when counter-clockwise.
        if (bClockwise) {
            i = 0;
        } else {
            i = lines.length - 1;
        }
        if (bClockwise) {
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

            // -180 degrees is the leftmost point of the circle, and shifting by half the arc
            // centres the line there: a 60 degree line clockwise starts at -210.
            degrees[i] = 0;
            if (bClockwise) {
                degrees[i] = -180 - angle / 2;
            } else {
                degrees[i] = -180 + angle / 2;
            }

            rectf[i] = new RectF(0, 0, (int) (r * 2), (int) (r * 2));
            paths[i] = new Path();
            // A 359 degree sweep gives the text almost a full circle of path to run along.
            paths[i].addArc(rectf[i], degrees[i], bClockwise ? 359 : -359);

            // Half the chord's spread: offsetCur is the distance from the centre to the chord, and
            // offsetMax works out to the chord length 2r·sin(angle/2). With r = 100 and 60
            // degrees, offsetCur ≈ 86.6 and the chord is 100.
            float offsetCur = (float) Math.cos(Math.toRadians( angle/2 )) * r;
            offsetMax[i] = (float) (Math.sin(Math.toRadians( angle/2 ))) * 2 * (r + (bClockwise ? textSize : 0) * 0);

            // The line's box width is the arc's depth, r - offsetCur, plus room for a glyph and
            // its descent; its height is the chord plus 2·textSize·sin(angle/2).
            bitmapWidths[i] = (int) (r - offsetCur + textSize + paint.descent());
            bitmapHeights[i] = offsetMax[i] + (int) Math.ceil(2 * textSize * Math.cos( Math.toRadians( (180 - angle) / 2 ) ));

            // Lines are shifted one text size apart along both axes, counted from the outermost
            // line.
            drawPointsX[i] = drawPointsY[i] = (length - i - 1) * textSize;
            if (bClockwise) {
                drawPointsX[i] += textSize;
            } else {
                drawPointsX[i] += paint.descent();
            }

            r2d[i] = r;
        }

        // All paths move up by the largest radius less half the largest chord, which lifts the
        // arcs' leftmost points to mid-height of the tallest line.
        for (i = 0; i < drawPointsY.length; i++) {
            drawPointsY[i] -= max(r2d) - max(offsetMax) / 2;
        }

        // Clockwise text gets one more vertical shift taken from the last line's start angle.
        if (bClockwise) {
            float degree = -270 - degrees[drawPointsY.length - 1];
            for (i = 0; i < drawPointsY.length; i++) {
                drawPointsY[i] += textSize * Math.cos(Math.toRadians(degree));
            }
        }

        // Width is the sum of the line widths and height the tallest line.
        Bitmap bitmap = Bitmap.createBitmap((int) sum(bitmapWidths), (int) max(bitmapHeights), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int center_x = 0;
        int center_y = (int) (bitmap.getHeight()/2.);
        if (length == 1) {
            center_x = (int) (bitmap.getWidth()/2.);
        } else {
            center_x = (int) (textSize + paint.descent());
        }

        // Each translate is undone right after drawing, so every line is placed from the same
        // origin.
        for (i = 0; i < length; i++) {
            canvas.translate(drawPointsX[i], drawPointsY[i]);
            canvas.drawTextOnPath(lines[i], paths[i], 0, 0, paint);
            canvas.translate(-drawPointsX[i], -drawPointsY[i]);
        }

        return new Object[] {bitmap, center_x, center_y};
    }

    /**
     * Native preprocessing on its own thread, so the caller does not wait for it.
     */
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
	 * The preparation runs on the calling thread before any worker starts; then nine workers each
	 * get their index and the count 9 to share the work.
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
     * Same steps as startAnticropThreads but with the preparation also off the caller's thread and
     * two workers started after it.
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
        Thread thread = new Thread() {
            @Override
            public void run() {
                HandyPhotoLib.doAction(PEAction.KProcessAnticropInBackground, thread_id, threads_count);
            }
        };
        thread.start();
    }

    /**
     * Keeps two thirds of the memory above the low-memory threshold: 900 MB available with a 300
     * MB threshold gives 400 MB. Dividing before multiplying rounds down.
     */
    public long getFreeMemory() {
        ActivityManager actManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);

        long availableMemory = memInfo.availMem - memInfo.threshold;
        // give the program two thirds of the available memory
        availableMemory = (availableMemory/3)*2;

        return availableMemory;
    }

    /**
     * Parses the first line of /proc/meminfo, normally the total, from its first to its last
     * digit: "MemTotal: 3895692 kB" gives 3895692, in kilobytes. A read failure or parse error
     * gives 0.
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

        int length = load.length();
        int first_digit = -1;
        int last_digit = -1;
        for (int i = 0; i < length; i++) {
            char ch = load.charAt(i);
            if (Character.isDigit(ch)) {
                if (first_digit < 0) {
                    first_digit = i;
                } else {
                    last_digit = i;
                }
            }
        }

        last_digit++;
        int ram = 0;
        try {
            ram = Integer.parseInt(load.substring(first_digit, last_digit));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return ram;
    }

	/**
	 * Bytes free in the cache directory: 1,000,000 free blocks of 4096 bytes give 4,096,000,000.
	 * Below API level 18 only the older getters exist.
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
	 * Outside the test version the capturer is neither stored nor returned.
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

    /**
     * Builds a rectangle from the native position and size: position (10, 20) and size (100, 50)
     * give (10, 20, 110, 70).
     */
    private RectF getGlElementRect(String name) {
        PointF pos = getGlElementPosition(name);
        PointF size = getGlElementSize(name);
        return new RectF(pos.x, pos.y, pos.x + size.x, pos.y + size.y);
    }

    /**
     * Runs on the new GL thread, so it records that thread first. Native init needs the screen
     * size, density and log path; the object registration and shaders follow, then the resources
     * for the real display rotation. Only then is the surface marked created, which lets the
     * scene-rotation jobs run.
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

    /**
     * Every surface size change is reported to the native side with zero margins.
     */
    @Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		SystemOperations.d("orientation changed : w = " + w + " h = " + h);
		HandyPhotoLib.OnChangeOrientation();

		HandyPhotoLib.SetScreenSize(w, h);
		HandyPhotoLib.SetMargins(0, 0, 0, 0);
	}

    /**
     * Image loads are handled before touches so a new image is in place first; history and texture
     * requests follow, then the native step and draw. The screenshot is taken after drawing and
     * the deletion check comes last in the frame.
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
	 * Test version only: the capturer is used once and then cleared.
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
	 * Destroys native resources on the GL thread, then calls finish again; with
	 * m_resources_deleted set, that call kills the process.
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
	/**
	 * Handles at most one queued bitmap per frame. A new layer keeps the current menu; otherwise
	 * the main menu opens first. The bitmap is uploaded as tiles and recycled, the session saved,
	 * the editor shown and the orientation released; the native main menu is shown once per
	 * process.
	 */
	private void checkOpenBitmapEvent(GL10 gl){
		Bitmap bitmap = GetFromBitmapQueue();
		if(bitmap != null){
			if(!m_is_new_layer){
				HandyPhotoLib.SwitchMenu(EActiveMenu.KMainMenu, true);
			}
			SystemOperations.d("isNewLayer = " + m_is_new_layer);

			ImageOptions options = m_session.options;
			int WIDTH  = options.outWidth;
			int HEIGHT  = options.outHeight;
			int imageType = options.imageType;
			String sImageType = "JPG";
			if (imageType == ImageOptions.KPixTypeTIFF)
				sImageType = "TIFF";
			else
			if (imageType == ImageOptions.KPixTypePNG)
				sImageType = "PNG";
			flurryOpenedImageEvent(m_flurry_source, sImageType, WIDTH, HEIGHT, m_pic_scale);

			SplitImage(gl, bitmap, KTexSize);
			bitmap.recycle();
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
	 * Path-based counterpart of checkOpenBitmapEvent: the native side reads the file itself, with
	 * the scale and a quarter-turn count such as 3 for 270 degrees. On failure the progress
	 * overlay hides if an image was already open, or the first screen returns, and the error
	 * message is shown; the session is not saved.
	 */
	private void checkOpenImageEvent(GL10 gl){
		String path = getFromImageQueue();
		if(path != null){
			if(!m_is_new_layer){
				HandyPhotoLib.SwitchMenu(EActiveMenu.KMainMenu, true);
			}
			SystemOperations.d("isNewLayer = " + m_is_new_layer);
			ImageOptions options = m_session.options;
			int rotation = getOrientation(options.rotation);

			int WIDTH  = options.outWidth;
			int HEIGHT  = options.outHeight;
			int imageType = options.imageType;
			String sImageType = "JPG";
			if (imageType == ImageOptions.KPixTypeTIFF)
				sImageType = "TIFF";
			else
				if (imageType == ImageOptions.KPixTypePNG)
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
	 * Handles requests the UI thread leaves in the makers, where -1 means none. A history revert
	 * shows the progress overlay around the native call and re-enables the panel buttons; a
	 * texture choice is passed to the native side.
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
	 * Steps the native side by the seconds since the last frame: 16 ms gives 0.016. m_last_time
	 * starts at construction, so the first step covers the time since then.
	 */
	private void GLRedraw() {	
		long current_time = System.currentTimeMillis();
		long delta_time = (current_time - m_last_time);
		m_last_time = current_time;
		HandyPhotoLib.step((float) (delta_time / 1000.));
	}

	/**
	 * Before onSurfaceCreated the recorded thread is null, so any call throws.
	 */
	private void verifyGlThread(){
		if(Thread.currentThread() != m_gl_thread){
			throw new RuntimeException("This method must be executed on gl thread");
		}
	}
	/**
	 * The native switch is queued on the GL thread, while the caption and button state change on
	 * the calling thread, which is the UI thread for the touch listener.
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
     * Drains every queued touch each frame and thins out moves: a move followed by another move is
     * dropped unless it is the first event or every 15th. Ten moves then an up send the 1st and
     * 10th move and the up; the 10th goes because the next event is not a move.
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

            HandyPhotoLib.nativeTouch(event.action, event.x, event.y, event.id);
        }
    }
	/**
	 * Cuts the bitmap into KTexSize squares that step by KTexSize - 1, so neighbours share a row
	 * or column. A width of 1200 gives 3 columns; the last starts at x = 1022 and is 512 - (1533 -
	 * 1200 + 1) = 178 pixels wide. Each tile is uploaded as a full square buffer.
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
		IntBuffer buffer = IntBuffer.allocate(MAX_TEXTURE_SIZE*MAX_TEXTURE_SIZE);

		// A 90 degree image is cut column by column from the bottom row up, then each tile is
		// turned a quarter turn so the native side gets rows and columns in the rotated order.
		if(options.rotation == 90){
			// With a height of 1200 and 3 rows, last_y is 1533 - 1200 + 1 = 334 and the top row is
			// 178 pixels high; it is placed at the bottom of the buffer by dst_offset, and lower
			// rows start at (row - 1) × 511 + 177.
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
			// Width and height, and rows and columns, are passed swapped for the rotated image.
			HandyPhotoLib.splitBitmap(textures, HEIGHT, WIDTH, rows, columns, MAX_TEXTURE_SIZE, m_is_new_layer, !m_layer_has_alpha);
		} else {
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
			
			// Tiles are stored row-major as row × columns + column.
			HandyPhotoLib.splitBitmap(textures, WIDTH, HEIGHT, columns, rows, MAX_TEXTURE_SIZE, m_is_new_layer, !m_layer_has_alpha);
		}
	}

	public String getExpansionFolderPath()
	{
		return APKExpansionFilesManager.getExpansionFolderPath(getApplicationContext());
	}
	public void startDownloadExpansionFile(){
		startActivity(new Intent().setClass(this, ExpansionFileDownloaderActivity.class));
	}
	/**
	 * Returns true when the expansion files are missing. With getDownloadState at -1 the user is
	 * asked first and a 200 ms poll starts; with any other state the downloader activity opens at
	 * once.
	 */
	public boolean downloadExpansionFilesIfNeed()
	{
		//check and need's download start expansionFileDownloaderActivity
		boolean needs_download = !ExpansionFileDownloaderActivity.expansionFilesDelivered( this );
		if (needs_download){
			if (ExpansionFileDownloaderActivity.getDownloadState() == -1) {
				final Intent dlg = new Intent(this, DialogYesNo.class);
				dlg.putExtra("Text", getString(R.string.needs_download_expension_file));
				this.startActivityForResult(dlg, KDialogDownloadExpansionFile);
				//start timer to check download finish, in place of an earlier one
				if (m_download_exp_file_timer != null)
					m_download_exp_file_timer.cancel();
				m_download_exp_file_timer = new Timer();
				m_download_exp_file_timer.schedule(new UpdateTimeTask(), 0, 200);
			} else
				startDownloadExpansionFile();
		}
		return needs_download;
	}
	/** TimerTask for execute action from timer. */
	private class UpdateTimeTask extends TimerTask {
		public void run() {
			if (ExpansionFileDownloaderActivity.getDownloadState() == 5) {
				//need stop timer
				m_download_exp_file_timer.cancel();
				runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ViewCommon.this, getString(R.string.tex_finish_download), Toast.LENGTH_SHORT).show();
				}});
				ExpansionFileDownloaderActivity.setDownloadState(-1);
			}
		};//run
	}
	/**
	 * No connection shows a throttled toast; Wi-Fi queues the file; mobile data asks once and then
	 * follows the answer. Other network types queue nothing.
	 */
	public synchronized void downloadExpansionFile(final String fileName) {
		SystemOperations.d("downloadExpansionFile " + fileName);
		Integer networkType = getConnectedNetworkType();
		if (networkType == null) {
			showNoConnectionToast();
		} else {
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				addFileInDownloadQueue(fileName);
			} else if (networkType == ConnectivityManager.TYPE_MOBILE) {
				if (!isUseMobileNetworkDialogShown()) {
					showUseMobileNetworkWarning(fileName);
				} else if (isAllowedToUseMobileNetwork()) {
					addFileInDownloadQueue(fileName);
				}
			}
		}
	}
	/**
	 * Queues the file with a main and an alternative server URL and a target path inside the
	 * expansion folder, then opens the download activity unless it is already visible. A malformed
	 * URL is only logged.
	 */
	public synchronized void downloadExpansionFileWithDialog(final String fileName){
		try {
			String folder = APKExpansionFilesManager.getExpansionFolderPath(getApplicationContext());
			DownloadUrlQueue queue = DownloadUrlQueue.getInstance();
			queue.push(new DownloadFileContentInf(
					new URL(DownloadUrlQueue.KServerURL + fileName),
					new URL(DownloadUrlQueue.KAlternativeServerURL + fileName),
					folder+"/"+fileName,
					fileName));
		}
		catch(MalformedURLException _e){
			_e.printStackTrace();
		}
		//check and need's download start downloadFileActivity
		if (!DownloadFileActivity.isActivityVisible())
			startActivity(new Intent(this, DownloadFileActivity.class));
	}
	/**
	 * Throttled through the toast view's tag, which holds the last show time plus 1000 ms: after a
	 * show at 5000 the tag is 6000, and the toast shows again only after 7000, so shows are more
	 * than 2 seconds apart.
	 */
	@SuppressLint("ShowToast")
	private void showNoConnectionToast() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (m_no_connection_toast == null) {
					final String text = getString(com.sydetro.handyphoto.resources.R.STRING.ios_no_internet_connection_available_len32);
					m_no_connection_toast = Toast.makeText(ViewCommon.this, text, Toast.LENGTH_SHORT);
				}
				Long current_time = SystemClock.uptimeMillis();
				Long last_showed_toast_time = (Long)m_no_connection_toast.getView().getTag();
				if (last_showed_toast_time == null) last_showed_toast_time = 0L;
				if (current_time > last_showed_toast_time + 1000) {
					m_no_connection_toast.getView().setTag(current_time + 1000);
					m_no_connection_toast.show();
				}
			}
		});
	}
	/**
	 * The manager is created on first use and kept until stopDownloadingExpansionFiles drops it.
	 */
	private void addFileInDownloadQueue(String fileName) {
		if (m_download_file_manager == null) {
			m_download_file_manager = new DownloadFileManager(this);
		}
		m_download_file_manager.add(fileName);
	}
	/**
	 * Closes and drops the manager so the next download builds a new one.
	 */
	public void stopDownloadingExpansionFiles(){
		if(m_download_file_manager != null){
			m_download_file_manager.close();
		}
		m_download_file_manager = null;
	}
	private boolean isUseMobileNetworkDialogShown() {
		return m_use_mobile_dlg_shown;
	}
	private boolean isAllowedToUseMobileNetwork() {
		return m_allowed_to_use_mobile_network;
	}
	private void setUseMobileNetwork(boolean value) {
		m_allowed_to_use_mobile_network = value;
	}
	/**
	 * The file name rides along in the intent and comes back to onActivityResult. The shown flag
	 * is set at once, so further requests while the dialog is open are ignored until the user
	 * answers.
	 */
	private void showUseMobileNetworkWarning(String fileName) {
		Intent intent = new Intent().setClass(this, DialogYesNo.class);
		intent.putExtra("Text", "Use mobile data?");
		intent.putExtra("FileName", fileName);
		startActivityForResult(intent, KDialogUseMobileNetwork);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		m_use_mobile_dlg_shown = true;
	}
	/**
	 * Returns null when there is no active network or it is not connected.
	 */
	private Integer getConnectedNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			return null;
		} else if (ni.isConnected()) {
			return ni.getType();
		} else {
			return null;
		}
	}

	/**
	 * Copies a raw resource, named without its ".dat" suffix, to a file, creating missing folders
	 * and copying 4 KB at a time. Errors are logged, not thrown, and the input stream is closed in
	 * both cases.
	 */
	public void copyResource(String res_name, String des_file){
		SystemOperations.d("Resource name : " + res_name + ", des file : " + des_file);
		res_name = res_name.replace(".dat", "");
		int res_id = findRawResourceByName(this, res_name);
		InputStream is = this.getResources().openRawResource(res_id);
		File dest_file = new File(des_file);
		try
		{
			File dir = dest_file.getParentFile();
			if (!dir.exists() && !dir.mkdirs())
			{
				throw new IllegalStateException("Couldn't create dir: " + dir);
			}
			dest_file.createNewFile();
			final int KMaxReadSize = 4096;
			int readed_size = 0;
			byte buffer[] = new byte[KMaxReadSize];
			// read returns -1 at end of stream. The loop also stops on a 0-byte read. The file is
			// closed even when a read or write fails.
			try (OutputStream fos = new FileOutputStream(dest_file)) {
				while((readed_size = is.read(buffer)) > 0) {
					fos.write(buffer, 0, readed_size);
				}
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		try {
			is.close(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Deletes, on a background thread, every file under the folder, including subfolders when
	 * asked, except those listed by full path; an empty list deletes everything.
	 */
	protected synchronized void removeExtraFileFromDirectory(final String dir, final String[] files, final boolean scan_sub_folders)
	{
		final List<String> excludedFiles = Arrays.asList(files); 
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> all_files = new ArrayList<>();
				FileUtil.getFilesListFromDirectory(dir, all_files, scan_sub_folders);
				for(String file_name : all_files){
					if (files.length == 0 || !excludedFiles.contains(file_name)){
						File file_obj = new File(file_name);
						if (file_obj.exists() && file_obj.delete())
							SystemOperations.d("Delete file : " + file_name);
						else
							SystemOperations.d("Can't delete file : " + file_name);
					}
				}
			}
		}).start();
	}
	/**
	 * Deletes the OBB folder on a background thread so init does not wait for it.
	 */
	public void removeObbFiles(){
		final String path = APKExpansionFilesManager.getExpansionObbFileDir(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileUtil.deleteDirectory(new File(path));
			}
		}).start();
	}

	protected void flurryOpenedImageEvent(String imageName, String imageType, int width, int height, float scale){}

	protected void flurrySavedImageEvent(String imageName){}
	protected void flurryManagerLogEvent(String event_name){}
	protected void flurryManagerLogEvent(String event_name, Object obj){}

	protected void showUseFlurryDialogIfNeeded(){}

	protected void changeHelpButtonStateIfNeeded(){}

    /**
     * Called by the native side. A new-image request opens the gallery for a new layer, with alpha
     * > 0 keeping the layer's alpha, and returns 0. The other types answer interface parameters
     * and menu sizes, and any other type returns default_result unchanged.
     */
    double onAction(double default_result, int type, double value, double alpha)
    {
        double result = default_result;
        if (type == PEAction.KNewImageNeeded.getId()) {
        	openPictureFromLibrary(true, alpha > 0);
            result = 0;
        }
        else
        if (type == PEAction.KGetInterfaceParameter.getId())
        	result = getInterfaceParameter((int)value); 
        else
        if (type == PEAction.KNeedsBigMenu.getId()) {
        	// The big and small menu answers are always opposite: only tablets get the big menu.
        	result = (Device.getType(this) != Device.TABLET)? 0 : 1;
        }
        else
        if (type == PEAction.KNeedsSmallMenu.getId())
        	result = (Device.getType(this) == Device.TABLET)? 0 : 1;
        
        return result;
    }
    /**
     * Values the native side asks for, in pixels, density or flags. An unknown id throws.
     */
    double getInterfaceParameter(int type) {
    	switch(type){
    		case EInterfaceParams.KTextBackground:
    			return 0;
    		case EInterfaceParams.KLeftMenuOffsetHorizontal:
    		case EInterfaceParams.KRightMenuOffsetHorizontal:
    		case EInterfaceParams.KMainMenuOffsetHorizontal:
    			return getResources().getDimensionPixelSize(R.dimen.menu_icon_offset_horizontal);
    		case EInterfaceParams.KLeftMenuOffsetVertical:
    		case EInterfaceParams.KRightMenuOffsetVertical:
    		case EInterfaceParams.KMainMenuOffsetVertical:
    			return getResources().getDimensionPixelSize(R.dimen.menu_icon_offset_vertical);
    		case EInterfaceParams.KScaleFactor:
    			return getResources().getDisplayMetrics().density;
    		case EInterfaceParams.KUndoRedoPanelSize: {
    			int id = R.drawable.ur_panel;
    			// A 300 x 80 panel packs to 300 × 65536 + 80 = 19,660,880.
    			ResUtils.Size size = ResUtils.getResourceSize(this, id);
    			// width in the high 16 bits, height in the low ones
    			return (size.width << 16) + size.height;
    		}
    		case EInterfaceParams.KHintOffset: {
    			// On a phone at density 2, high is -200 and low -100; -100 & 0xffff is 65,436, and
    			// -200 << 16 is -13,107,200, so the packed value is -13,041,764.
    			DisplayMetrics metrics = getResources().getDisplayMetrics();
    			int high;
    			float low;
    			if (Device.getType(this) == Device.TABLET) {
    				high = (int)(-160 * metrics.density);
    				low = -100 * metrics.density;
    			} else {
    				high = (int)(-100 * metrics.density);
    				low = -50 * metrics.density;
    			}
    			// two offsets packed into one int: high 16 bits and low 16 bits
    			return ((int) low & 0xffff) | (high << 16);
    		}
    		case EInterfaceParams.KScreenScaleFactor:
    			return 1;
    		case EInterfaceParams.KIsSlowDevice:
    			return 0;
			default: throw new RuntimeException("Unknown param id!");
    	}
    }
	/**
	 * Metrics of the default display in its current rotation, used by onSurfaceCreated for the
	 * native init size.
	 */
	public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}


    public native void setObject();
    /**
     * Turns a square buffer a quarter turn clockwise in place by cycling four cells at a time: the
     * cell at (i, j) takes the value from (n-1-j, i). Only the top-left quarter is walked, which
     * covers every cell when the side is even.
     */
    static private void rotateArray(IntBuffer arr, int img_dim){
    	for (int i = 0; i < img_dim / 2; ++i) {
			for (int j = 0; j < img_dim / 2; ++j) {
				int idx1 = img_dim * i + j;
				int idx2 = j * img_dim + (img_dim - 1 - i);
				int idx3 = (img_dim - 1 - i) * img_dim + (img_dim - 1 - j);
				int idx4 = (img_dim - 1 - j) * img_dim + i;
		        int[] arr2 = arr.array();
				int tmp = arr2[idx1];
				arr2[idx1] = arr2[idx4];
				arr2[idx4] = arr2[idx3];
				arr2[idx3] = arr2[idx2];
				arr2[idx2] = tmp;
			}
		}

    }
    public int getMaxUncropSize(){
    	return 36;
    }

	private void requestPermission() {
		PermissionManager.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				PermissionManager.WRITE_EXTERNAL_STORAGE_REQUEST);
	}
	/**
	 * From API level M on: with no rationale and no recorded denial the permission is requested;
	 * with a recorded denial and no rationale the settings dialog is shown, because the system
	 * prompt is no longer offered; when a rationale is due the explanation dialog comes first.
	 */
	private void showDialogsOrRequestPermission(){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			boolean shouldShow = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			boolean denied = Settings.getDeniedWriteToExternalStorage(this, false);

			if (!shouldShow && !denied){
				requestPermission();
			} else if (!shouldShow && denied){
				showSettingsDialog();
			} else if (shouldShow){
				showExplanationDialog();
			}
		}
	}
	/**
	 * Allow requests the permission again; Don't Allow or cancelling closes the activity, since
	 * editing needs storage access.
	 */
	private void showExplanationDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		builder.setMessage(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_access_is_required_to_let));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_allow), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				requestPermission();
			}
		});
		builder.setNegativeButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_dont_allow), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Settings opens this app's details page; Cancel only closes the dialog and leaves the
	 * activity running.
	 */
	private void showSettingsDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		builder.setMessage(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_you_wont_be_able_to_edit_photos));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_settings_d741053), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				goToSettings();
			}
		});
		builder.setNegativeButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_cancel_6ab7d18), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	/**
	 * Opens the system settings page for this package, where the user can grant the permission by
	 * hand.
	 */
	private void goToSettings() {
		Intent myAppSettings = new Intent();
		myAppSettings.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		myAppSettings.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(myAppSettings);
	}

	private void requestCameraPermission() {
		PermissionManager.requestPermission(this, Manifest.permission.CAMERA,
				PermissionManager.CAMERA_REQUEST);
	}
	/**
	 * Camera version of the settings dialog.
	 */
	private void showCameraSettingsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		builder.setMessage(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_handy_photo_doesnt_have_aaccess));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_settings_d741053), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				goToSettings();
			}
		});
		builder.setNegativeButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_cancel_6ab7d18), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	/**
	 * Declining camera access only closes the dialog; the editor stays open.
	 */
	private void showCameraExplanationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
		builder.setMessage(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_allow_handy_photo_to_access));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_allow), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				requestCameraPermission();
			}
		});
		builder.setNegativeButton(getResources().getString(com.sydetro.handyphoto.resources.R.STRING.ios_dont_allow), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	/**
	 * Same three-way choice as showDialogsOrRequestPermission, using the camera denial flag.
	 */
	private void showDialogsOrRequestCameraPermission() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			boolean shouldShow = shouldShowRequestPermissionRationale(Manifest.permission.CAMERA);
			boolean denied = Settings.getDeniedCameraUsage(this, false);

			if (!shouldShow && !denied) {
				requestCameraPermission();
			} else if (!shouldShow && denied){
				showCameraSettingsDialog();
			} else if (shouldShow){
				showCameraExplanationDialog();
			}
		}
	}

	private void ShowMemoryInfo() {}

	/**
	 * Any format code other than KPixTypePNG and KPixTypeTIFF yields ".jpg".
	 */
	private String getExtension(int format) {
		if (format == ImageOptions.KPixTypePNG)
			return ".png";
		else if (format == ImageOptions.KPixTypeTIFF)
			return ".tiff";
		return ".jpg";
	}

	public void onStartPickFromCameraError(String file_name) {
		
	}
}
