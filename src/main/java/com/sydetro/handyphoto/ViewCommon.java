package com.sydetro.handyphoto;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import com.sydetro.handyphoto.downloadfile.IDownloadFileManager;
import com.sydetro.handyphoto.enums.PEAction;
import com.sydetro.handyphoto.help.OnHintsRemovedListener;
import com.sydetro.handyphoto.utils.ActivityResolver;
import com.sydetro.handyphoto.utils.PermissionManager;

import java.io.File;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

public class ViewCommon extends AppCompatActivity implements GLSurfaceView.Renderer, View.OnClickListener,
        View.OnTouchListener, ImagePickerInterface, OnHintsRemovedListener {
    public enum NextAction {
        KNoAction, KCloseApp, KOpenNewImage, KOpenNewImageFromGallery, KOpenNewImageFromCamera,
    }

    public final int ORIENTATION_LANDSCAPE = 0;
    public final int ORIENTATION_PORTRAIT = 1;
    public final int ORIENTATION_UNDEFINED = -1;
    public static final boolean KIsAdSupportedVersion = false;
    public static final boolean KIsContestVersion = false;

    private volatile boolean m_is_long_operation_started = false;
    private volatile Object m_ui_sync_object = new Object();
    private volatile boolean m_ui_locked;

    /**
     * These are static fields, so creating an instance resets the GL-menu flag and timestamp
     * shared by all instances.
     */
    public ViewCommon() {
        m_main_gl_menu_created = false;
        m_last_time = System.currentTimeMillis();
    }

    /**
     * Synchronized setters and getters on the activity guard this flag, in addition to volatile.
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

    protected void lockUi() {
        synchronized (m_ui_sync_object) {
            // index 3 of the stack trace is the caller of this method
            SystemOperations.d("UI locked " + Thread.currentThread().getStackTrace()[3].getMethodName());
            m_ui_locked = true;
        }
    }

    protected void unlockUi() {
        synchronized (m_ui_sync_object) {
            // Same caller lookup as in lockUi.
            SystemOperations.d("UI unlocked" + Thread.currentThread().getStackTrace()[3].getMethodName());
            m_ui_locked = false;
        }
    }

    protected boolean isUiLocked() {
        synchronized (m_ui_sync_object) {
            SystemOperations.d("isUilocked " + m_ui_locked + " " + Thread.currentThread().getStackTrace()[3].getMethodName());
            return m_ui_locked;
        }
    }

    private boolean m_app_paused;
    private boolean m_app_stopped;
    private Locale m_current_locale;

    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
            SystemOperations.ShowLog("handyphoto", "creating OpenGL ES 2.0 context");
            checkEglError("Before eglCreateContext", egl);
            // Requests an OpenGL ES 2.0 context. EGL10 has no constant for the client-version
            // attribute, so its value is declared above. EGL_NONE terminates the list.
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

    private boolean m_allowed_to_use_mobile_network;
    private boolean m_use_modile_dlg_shown;
    private volatile boolean m_need_to_delete_resources = false;
    private volatile boolean m_resources_deleted = false;

    private IPermissionListener m_permission_camera;
    private IPermissionListener m_permission_storage;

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

    private static final long KDefaultAnimationDuration = 300L;
    private static final long KHideZoomPanelDelay = 1000L;
    private static int KShowCaptionDuration = 2000;

    private static long m_free_space;
    private static long m_last_time;
    private static int m_orientation;

    public static float m_pic_scale;
    private ImagePicker m_img_picker;

    GLSurfaceView m_gl_view;
    public Session m_session;

    public static float m_lastZoomValue;


    private Bitmap m_bm;
    private SlidingView m_textures_slider;
    private SlidingView m_history_slider;

    private Toast m_no_connection_toast;

    private HistoryMaker m_history_maker;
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

    private static boolean m_main_gl_menu_created;

    private ContextFactory m_context_factory;

    private ProgressView m_progress_view;

    private String m_flurry_source;
    private boolean m_gl_surface_created;
    private Thread m_gl_thread;
    private Paint m_rounded_text_paint;

    public abstract static interface ScreenCapturer {
        public void takeScreenShot(GL10 gl, int width, int height);
    }

    private ScreenCapturer m_screen_capturer;

    private int mDeviceOrientation;
    private boolean mOrientationBlocked;

    private final static int KTexSize = 512;


    private long SPLASH_DISPLAY_LENGHT = 3000L;
    private long m_zoom_started_time = -1L;
    private NextAction m_after_save_action = NextAction.KNoAction;
    private boolean m_after_save_action_performed = false;
    private boolean m_main_menu_openned = false;

    /**
     * Ends the long operation and releases the orientation lock together with hiding the progress.
     * The listener is cleared so a finished ProgressView reports nothing further.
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

    private boolean m_finish_zoom_waiting_thread_running = false;
    private long m_show_caption_time = 0L;
    private Point m_undo_redo_panel_size = null;

    /**
     * Must run on the GL thread. It re-enables the undo/redo buttons and ends the long operation
     * once the native step returns.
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

    private final Runnable REDO = new Runnable() {
        @Override
        public synchronized void run() {
            verifyGlThread();
            HandyPhotoLib.OnRedoSelected();
            makeUrPanelButtonsClickable(true);
            setLongOperationFinished();
        }
    };

    private boolean m_is_download_process_active = false;
    private Timer m_download_exp_file_timer = null;
    private IDownloadFileManager m_download_file_manager = null;
    private boolean m_timer_started = false;
    protected boolean m_is_picture_loaded = false;
    private volatile boolean m_is_new_layer = false;
    private volatile boolean m_layer_has_alpha = false;
    private boolean m_gl_resources_released = false;

    private Queue<TouchEvent> m_queue = new LinkedList<>();
    private Queue<Bitmap> m_bitmap_queue = new LinkedList<>();
    private Queue<String> m_image_queue = new LinkedList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_common);

        // getLocales exists only from API 24. Older versions use the single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            m_current_locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            m_current_locale = getResources().getConfiguration().locale;
        }

        showSplashScreen();

        inflateMenuView();
        inflateMainView();
        setFirstScreenCircleSize();
        initControls();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        ensureStorageAccess();
    }

    private void ensureStorageAccess() {
        // A shared image needs storage access before loading, so initialisation waits for the
        // grant. Other launches initialise immediately.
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

    protected void checkPermission(IPermissionListener permissionListener) {
        // A listener is stored only while the permission is missing, to be run from
        // onRequestPermissionsResult. A null listener leaves any earlier one in place.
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
     * The storage steps are skipped without permission, but initGLView always runs.
     */
    private void performPermissionDependentInitActions() {
        if (PermissionManager.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            UndoDataManager.removeOldDataFiles(this);
            UndoDataManager.removeEmptySessions(this);

            if (shouldShowContinueButton()) {
                m_first_screen_menu.showContinueButton();
            }
            removeObbFiles();

            // The splash hides itself only when the intent carried no image. Otherwise the image
            // load drives what is shown next.
            if (!processImageFromExtras(getIntent())) {
                autohideSplashScreen();
            }
        }
        initGLView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Empty result arrays carry no decision, so the same permission is requested again without
        // touching the listeners or the denial flags.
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
            // Only the first result is checked, because each request asks for a single permission.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (m_permission_storage != null) {
                    m_permission_storage.onPermissionGranted();
                }
                // A pending camera listener also waits on storage access, so it is released by the
                // storage grant too.
                if (m_permission_camera != null) {
                    m_permission_camera.onPermissionGranted();
                }
            } else {
                // The denial is persisted before the dialogs are shown again.
                Settings.setDeniedWriteToExternalStorage(this, true);
                Settings.commit();
                showDialogsOrRequestPermission();
            }
        } else if (requestCode == PermissionManager.CAMERA_REQUEST) {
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

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        processInputIntent(intent);
    }

    /**
     * An intent that yields no image cancels the request and closes the activity.
     */
    protected void processInputIntent(Intent intent) {
        if (!processImageFromExtras(intent)) {
            hideProgress();
            Toast.makeText(this, getString(R.string.ios_error_len5), Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * A data URI takes precedence over EXTRA_STREAM. The result is false when neither is present
     * or when parsing throws. True only means the load was started, not that it succeeded.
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

            // With a picture already open, progress is shown over the editor. Otherwise the splash
            // covers the load.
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

    public void loadTestImage(final String path) {
        showProgress(true, true);
        (new Thread() {
            public void run() {
                Uri uri = Uri.fromFile(new File(path));

                m_img_picker.PickImageFromGallery(uri);

            }
        }).start();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The first-screen menu is initialised before the superclass post-create step.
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

    @Override
    protected void onPause() {
        SystemOperations.d("## onPause before");
        super.onPause();
        setAppPausedState(true);
        SystemOperations.d("## onPause after");
    }

    @Override
    protected void onResume() {
        SystemOperations.isAppInInternalStorage(this);
        setAppPausedState(false);
        setAppStoppedState(false);
        final Point display_size = getDisplaySize();

        // Width greater than height selects the landscape texture panel.
        updateTexturesPanel(display_size.x > display_size.y);

        // The GL view renders continuously only when the editor is visible, not behind the main
        // menu.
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


    protected void goHome() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_menu_view != null) {
                    m_menu_view.setVisibility(View.VISIBLE);
                    m_first_screen_menu.showContinueButton();
                    m_is_picture_loaded = true;

                    // Redraw only on demand while the menu covers the GL view.
                    m_gl_view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

                    findViewById(R.id.zoomView).setVisibility(View.GONE);
                    findViewById(R.id.filtersCaption).setVisibility(View.GONE);
                    findViewById(R.id.CropInfoPanel).setVisibility(View.GONE);
                }
            }
        });

    }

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

        // Switches to menu 0 with saving, then frees the image resources and marks no picture as
        // loaded, all on the GL thread.
        switchMenu(0, true, null, new Runnable() {
            @Override
            public void run() {
                releaseActiveResources();
                m_is_picture_loaded = false;
                m_gl_view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            }
        });
    }

    private void hideMainMenuView() {
        // Does nothing before the menu view is inflated.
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
     * Both actions run on the GL thread, in order, around the native menu switch. Nothing is
     * queued when the GL view does not exist.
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
                // The native result is read as a flag: any value within 0.5 of 1.0 counts as
                // enabled. For example, 1.0 gives true and 0.0 gives false. When it is disabled,
                // the progress is hidden here instead of automatically.
                boolean enabled = Math.abs(HandyPhotoLib.doAction(PEAction.KAutoHideWaitCursorEnabled) - 1.0d) < 0.5f;
                if (!enabled)
                    hideProgress();
                m_menu_view.setVisibility(View.INVISIBLE);
            }
        });
    }

    void restoreLastSession() {
        showProgress(true, false);
        m_session = new Session();
        m_gl_view.queueEvent(new Runnable() {
            public void run() {
                m_session.load(ViewCommon.this);
                HandyPhotoLib.restoreLastSession();
                flurryManagerLogEvent("Restore_Session");
                // Set on the GL thread after the session is restored, before the editor is shown.
                m_is_picture_loaded = true;
                showHandyPhotoMainView();
            }
        });
    }

    /**
     * Marks resources as released even when no picture was loaded, so the next
     * loadActiveImageResources call will reload.
     */
    void releaseActiveResources() {
        if (m_is_picture_loaded) {
            HandyPhotoLib.releaseActiveResources();
        }
        m_gl_resources_released = true;
    }

    /**
     * Reloads only after a release, so repeated calls do not load twice.
     */
    void loadActiveImageResources() {
        if (m_gl_resources_released) {
            HandyPhotoLib.loadActiveImageResources();
        }
        m_gl_resources_released = false;

    }

    boolean isMainMenuVisible() {
        return (m_menu_view != null) && (m_menu_view.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        if (isLocalHelpVisible()) {
            hideLocalHelp();
        } else if (isMainMenuVisible()) {
            // Leaving the main menu is handed to the first screen when nothing needs saving or a
            // post-save action is already set. Otherwise the editor is shown with a save warning
            // that closes the app afterwards.
            if (!HandyPhotoLib.needToSave() || m_after_save_action != NextAction.KNoAction) {
                m_first_screen_menu.onBackPressed();
            } else {
                showHandyPhotoMainView();
                showNeedToSaveWarning(NextAction.KCloseApp);
            }
        } else if (!isLongOperationStarted()) {
            // goHome keeps the picture and offers Continue, while showMainMenuView releases it.
            if (m_is_picture_loaded) {
                goHome();
            } else {
                showMainMenuView();
            }
        } else {
            Toast.makeText(this, getString(R.string.ios_processing_imageddd_len19), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void finish() {
        SystemOperations.d("!!! finish");
        m_after_save_action = NextAction.KNoAction;
        // Forcing continuous rendering keeps frames coming on the GL thread while the deferred
        // resource deletion is pending.
        if (m_gl_view != null) {
            if (m_gl_view.getRenderMode() == GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
                m_gl_view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            }
        } else {
            // Without a GL view there is nothing to release, so the first call already takes the
            // final branch.
            m_resources_deleted = true;
        }
        // Shutdown takes two passes. If GL resources are not yet marked deleted, this call does
        // not finish the activity. It only stops expansion-file downloads and raises
        // m_need_to_delete_resources, so finish must be called again once m_resources_deleted is
        // set.
        if (m_resources_deleted) {
            m_main_gl_menu_created = false;
            m_context_factory = null;
            setAppStoppedState(true);
            super.finish();
            // The whole process is killed right after super.finish, so no later lifecycle work in
            // this process can be relied on.
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            stopDownloadingExpansionFiles();
            m_need_to_delete_resources = true;
        }
    }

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

    public synchronized void lockOrientationChanging() {
        SystemOperations.d("## lockOrientationChanging");

        // The orientation is captured only on the first lock, so nested locks keep the original
        // one. A square display counts as portrait. This method only records the orientation and
        // does not request one.
        if (!mOrientationBlocked) {
            Point p = getDisplaySize();

            mDeviceOrientation = p.x > p.y ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
        }

        mOrientationBlocked = true;
    }

    public synchronized void unlockOrientationChanging() {
        SystemOperations.d("## unlockOrientationChanging");
        mOrientationBlocked = false;
        // Hands orientation control back to the user setting applied in onCreate.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    public synchronized boolean isOrientationChangingLocked() {
        return mOrientationBlocked;
    }
}
