package com.sydetro.handyphoto;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.sydetro.handyphoto.enums.DialogResult;
import com.sydetro.handyphoto.enums.PEAction;
import com.sydetro.handyphoto.help.OnHintsRemovedListener;
import com.sydetro.handyphoto.utils.ConfigChooser;
import com.sydetro.handyphoto.utils.FileUtil;
import com.sydetro.handyphoto.utils.Fonts;
import com.sydetro.handyphoto.utils.PermissionManager;

import java.io.File;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class ViewCommon extends AppCompatActivity implements GLSurfaceView.Renderer, View.OnClickListener,
		View.OnTouchListener, ImagePickerInterface, OnHintsRemovedListener
{
	GLSurfaceView m_gl_view;
	public Session m_session;
	
	/**
	 * This field is static, so it is shared by all instances, and it is written from the worker
	 * thread that processes a picked image.
	 */
	public static float m_pic_scale;

	private ContextFactory m_context_factory;

	private Bitmap m_bm;
	
	private ImagePicker m_img_picker;
	private String m_flurry_source;
	protected boolean m_is_picture_loaded;
	private NextAction m_after_save_action;
	private boolean m_is_tablet;

    private View m_menu_view, m_info_panel_layout;
    private FirstScreenMenu m_first_screen_menu;
    private Locale m_current_locale;
	private boolean m_use_modile_dlg_shown;
	private int mDeviceOrientation;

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
		// m_current_locale must already be set before the first configuration change. On a locale
		// change the activity is recreated and then the process is killed, so the steps below are
		// not reached in that case.
		if (!m_current_locale.equals(userLocale)) {
			SystemOperations.d("onConfigurationChanged User changed locale to = " +
					userLocale +  " previous = " + m_current_locale);
			m_current_locale = userLocale;
			this.recreate();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		// While paused or while orientation is locked, the saved device orientation is reapplied
		// only when the app is not paused. No scene rotation happens in this branch.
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
			// The scene rotation flag is set to 1.0 before the layout is rebuilt for the new size
			// and cleared to 0.0 afterwards. Keep super and updateGLLayout between these two
			// calls.
			rotateScene(true);
			hideInfoPanel();
			super.onConfigurationChanged(newConfig);
			updateGLLayout();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			rotateScene(false);
		}
    	
    	if (PermissionManager.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") )
    		updateMainMenu();

    	updateUndoRedoPanel();
    	updateHelpView();
    	updateTexturesPanel(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
    }
    /**
     * Returns false when no sessions are available or the last active id is not among them.
     */
    private boolean shouldShowContinueButton() {
		int[] availableSessionIds = UndoDataManager.getAvailableSessionsIds(this);
		int lastActiveSessionId = UndoDataManager.getLastActiveSession(this);
		for (int sessionId: availableSessionIds) {
			if (sessionId == lastActiveSessionId) return true;
		}
		return false;
	}

    
    private void updateMainMenu()
    {
    	// The menu is rebuilt only on phones and only after it has been created once. Whether the
    	// tell menu was open is kept across the rebuild.
    	if (!isThisATablet())
        {
	    	if (m_first_screen_menu != null)
	    	{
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
				
				// Fonts are applied again because the menu views were just re-inflated.
				setFonts();
	    	}
        }
    }

    private void setFirstScreenCircleSize() {
		View firstScreenCircle = findViewById(R.id.firstScreenCircle);
		if (firstScreenCircle == null) {
			return;
		}
		ViewGroup.LayoutParams lp = firstScreenCircle.getLayoutParams();
		Point size = getDisplaySize();

		boolean isLandscape = size.x > size.y;
		// A shorter side of 480 px or less hides the circle. The circle stays square.
		if (Math.min(size.x, size.y) <= 480) {
			firstScreenCircle.setVisibility(View.INVISIBLE);
			return;
		}
		if (isLandscape) {
			// In landscape the side is the width minus 180 dp. At 1920x1080 and density 2 that is
			// 1920 - 360 = 1560.
			float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180f, getResources().getDisplayMetrics());
			lp.width = lp.height = size.x - (int) strokeWidth;
		} else {
			float strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140f, getResources().getDisplayMetrics());
			lp.height = (lp.width = size.y - (int) strokeWidth);
		}
	}

    private void rotateScene(final boolean rotate)
    {
    	if (rotate)
    	{
	    	m_gl_view.queueEvent(new Runnable(){
	            public void run() {
	            	// Scene actions are queued onto the GL thread and dropped if the surface does
	            	// not exist yet.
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
    
   public enum NextAction
   {
	   KNoAction,
	   KCloseApp,
	   KOpenNewImage,
	   KOpenNewImageFromGallery,
	   KOpenNewImageFromCamera
   }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		SystemOperations.d("onDestroy");
		
	}
	
    /** Instantiate the interface from XML */
    protected void initControls()
    {
    	initVariables();
    	initButtons();
    	initProgressView();
    	updateUndoRedoPanel();
    	
    	setFonts();

    }
    
    private void setFonts()
    {
    	ViewGroup menuGroup = (ViewGroup)findViewById(R.id.menuView);
    	ViewGroup main_view_group = (ViewGroup)findViewById(R.id.mainView);
    	Typeface default_font = Fonts.get(this, "fonts/RobotoCondensed-Regular.ttf");
    	Typeface roboto_light = Fonts.get(this, "fonts/Roboto-Thin.ttf");
    	Typeface roboto_thin = Fonts.get(this, "fonts/Roboto-Light.ttf");
    	Typeface roboto_really_thin = Fonts.get(this, "fonts/Roboto-Medium.ttf");
    	
    	
    	Fonts.applyFontToViewHierarchy( menuGroup, default_font );
    	Fonts.applyFontToViewHierarchy( main_view_group, default_font );
    	
    	TextView logo_txt = ((TextView)menuGroup.findViewById(R.id.tvWelcome));
    	logo_txt.setTypeface(roboto_light);
    	logo_txt = ((TextView)menuGroup.findViewById(R.id.tvSelectPhotoCaption));
    	logo_txt.setTypeface(roboto_thin);
    	
    	ViewGroup info_panel_layout = (ViewGroup)findViewById(R.id.infoPanelLayout);
    	if (info_panel_layout != null)
    		Fonts.applyFontToViewHierarchy(info_panel_layout, roboto_really_thin);
	}

	private void initGLViewOnUIThread()
    {
    	// m_context_factory being non-null marks the GL view as already built. initGLView checks
    	// it again because the posted call may run after another path has built the view.
    	if (m_context_factory != null)
    		return;
    	
    	runOnUiThread (new Runnable(){
            public void run() {
            	initGLView();
            }});
    }
    
    private void initGLView()
    {
    	if (m_context_factory != null)
    		return;
    	
    	SystemOperations.d("initGLView");

		FrameLayout glViewContainer = (FrameLayout)findViewById(R.id.glViewContainer);
		m_gl_view = new GLViewWrapper(this);
		m_gl_view.setBackgroundColor(Color.TRANSPARENT);
		glViewContainer.addView(m_gl_view);
	    
		// A translucent surface with a transparent background lets the views behind the GL view
		// show through.
		m_gl_view.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		m_gl_view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


		// Create an OpenGL ES 2.0 context
	    m_context_factory = new ContextFactory();
		m_gl_view.setEGLContextFactory(m_context_factory);
		// RGBA 8 bits each, with no depth or stencil buffer.
		m_gl_view.setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, 0, 0));

		m_gl_view.setRenderer(this);
		m_gl_view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		m_gl_view.setOnTouchListener(this);
    }
	
    public String getDeviceName() {
      String manufacturer = Build.MANUFACTURER;
      String model = Build.MODEL;
      // The manufacturer is left out when the model already starts with it. The check is
      // case-sensitive, so "Google" with "Pixel 7" gives "GOOGLE PIXEL 7".
      if (model.startsWith(manufacturer)) {
        return model.toUpperCase(Locale.getDefault());
      } else {
        return manufacturer.toUpperCase(Locale.getDefault()) + " " + model.toUpperCase();
      }
    }

	protected int getCodeVersion()
	{
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Returns 0 when the package info cannot be found.
		return 0;
	}
	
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
    
	
	private void processImagePath(String path, ImageOptions opt)
	{
		SystemOperations.d("ProcessImagePath : " + path);
		ShowMemoryInfo();
		// A missing options object or an unknown MIME type returns to the main menu with an error
		// toast, posted on the UI thread because this runs on a worker thread.
		if (opt == null || opt != null && opt.outMimeType == null)
		{
			runOnUiThread (new Runnable(){
		        public void run() {
		        	Toast.makeText(ViewCommon.this, getString(R.string.ios_error_len5), Toast.LENGTH_SHORT).show();
		        	showMainMenuView();
		        }});
			
			return;
		}
		
		// Type 405 is decoded here into a bitmap; every other type goes through the image queue
		if (opt.getImageType() != 405)
		{
			processImage(path, opt);
			return;
		}
		
		// opt comes back from a bounds-only pass holding outWidth and outHeight. The flag must be
		// cleared or decodeFile returns no pixels.
		opt.inJustDecodeBounds = false;
		// The limit is the setting times 1024*1024. A setting of 4 gives 4194304.
		int max_size = Settings.getMaxResolution(this, 1)*1024*1024;
		m_pic_scale = getScaleCoef(opt.outWidth, opt.outHeight, max_size);
		// The sample size is the rounded-up inverse of the scale. A scale of 0.3 gives ceil(3.33)
		// = 4, and a scale of 1 gives 1.
		opt.inSampleSize = (int)Math.ceil(1.0f / m_pic_scale);
		
		m_bm = DecodeBitmapFile(path, opt);
        
		showProgress(true, true);
		hideMainMenuView();
		AddToBitmapQueue(m_bm);
	}
	
	protected void showMessage (final String message)
	{
		runOnUiThread (new Runnable() {
			public void run() {
                Toast.makeText(ViewCommon.this, message, Toast.LENGTH_LONG).show();
            }});
	}
	
	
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
	
	private void processImage(String path, ImageOptions opt)
	{
		int max_size = Settings.getMaxResolution(this, 1)*1024*1024;
		m_pic_scale = getScaleCoef(opt.outWidth, opt.outHeight, max_size);
		
		lockOrientationChanging();
		showProgress(true, true);
		hideMainMenuView();
		addToImageQueue(path);
	}
	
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
			
			// Each OutOfMemoryError doubles inSampleSize and retries with no cap, halving each
			// decoded dimension, for example 2 then 4 then 8. opt is changed in place, so the
			// caller's options hold the final sample size.
			opt.inSampleSize *= 2;
			SystemOperations.d("Set it twice less with opt.inSampleSize " + opt.inSampleSize);
			
			res = DecodeBitmapFile(path, opt);
		}
		
		return res;
		
	}
	
	public void openPictureFromCamera()
	{
		if (!PermissionManager.checkPermission(this, "android.permission.CAMERA"))
		{
			PermissionManager.requestPermission(this, "android.permission.CAMERA", PermissionManager.CAMERA_REQUEST);
			return;
		}
		
		// The listener is stored before the storage check. If storage permission is missing it is
		// not run here and stays in m_permission_camera.
		m_permission_camera = new IPermissionListener()
		{

			@Override
			public void onPermissionGranted()
			{
				// With unsaved changes and no pending after-save action, a save warning is shown
				// instead of the camera, and the camera is remembered as the next action.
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
		
		if (!PermissionManager.checkPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
		{
			PermissionManager.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", PermissionManager.WRITE_EXTERNAL_STORAGE_REQUEST);
			return;
		}

		m_permission_camera.onPermissionGranted();
	}
	
	public void openPictureFromLibrary()
	{	
		// The unsaved-changes warning is only offered while the main menu is visible.
		if (isMainMenuVisible() && HandyPhotoLib.needToSave() && getAfterSaveAction() == NextAction.KNoAction )
    	{
    		showHandyPhotoMainView();
    		showNeedToSaveWarning(NextAction.KOpenNewImageFromGallery);
    	}
    	else
    		openPictureFromLibrary(false, false);
	}
	
	/**
	 * These fields are volatile so that values written here are visible to other threads that read
	 * them.
	 */
	private volatile boolean m_is_new_layer, m_layer_has_alpha;
	
	public void openPictureFromLibrary(boolean is_new_layer, boolean layer_has_alpha)
	{	
		m_is_new_layer = is_new_layer;
		m_layer_has_alpha = layer_has_alpha;
		
	    Intent pick_image = new Intent(Intent.ACTION_GET_CONTENT);  
		pick_image.setType("image/*");
		pick_image.putExtra(DialogSaveOpen.KIntentRequestCode, 301);
	    // The dialog is launched with 503, and the real request code 301 travels in the extra. The
	    // 503 branch later restarts the chosen intent with that stored code so its result lands in
	    // the 301 branch.
	    startActivityForResult(DialogSaveOpen.createDialog(this, pick_image, R.string.ios_gallery_len7, R.drawable.open_btn_2), 503);
	    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

	}

	@Override
	public void onPicturePicked(final String path, final ImageOptions opt) 
	{
		runOnUiThread (new Runnable(){
        public void run() {
        	// Picking hops to the UI thread, then processing runs on a new worker thread. Each
        	// pick replaces m_session.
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

	private static void checkEglError(String prompt, EGL10 egl) {
    	int error;
    	
    	// eglGetError reports one pending error per call. The loop drains and logs all of them.
    	while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
    		SystemOperations.ShowLog("handyphoto", String.format(
    				"%s: EGL error: 0x%x", prompt, error));
    	}
    }
	   
   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		SystemOperations.d("onActivityResult main");
		
		if (requestCode == 301) // image picked from the gallery
		{
			// The long operation is finished for this request whatever the result code is.
			FirstScreenMenu.FinishLongOperation();
			if (resultCode == RESULT_OK)
			{
				new Thread()
		    	{  
					 public void run() 
					 {
						 // Each pick runs on a fresh thread, so Looper.prepare is called exactly
						 // once per thread.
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
		else if (requestCode == 303) // image taken with the camera
		{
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
		else if (requestCode == 507)
		{
			
		}
		else if (requestCode == 505)
		{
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
					switchMenu(0, false);
					break;
			}
		}
		else if (requestCode == 508)
		{
			switch (resultCode)
			{
				case RESULT_OK:
					HandyPhotoLib.setDialogResult(DialogResult.KDlgResOk);
					break;
				
				case RESULT_CANCELED:
					HandyPhotoLib.setDialogResult(DialogResult.KDlgResCancel);
					break;
				// RESULT_FIRST_USER is reported to the library as a cancel, the same as
				// RESULT_CANCELED.
				case RESULT_FIRST_USER:
					HandyPhotoLib.setDialogResult(DialogResult.KDlgResCancel);
					break;
			}
		}
		else if (requestCode == 504)
		{
			// OK leads to the save dialog, and cancel runs the pending action without saving. Any
			// other code drops the pending action.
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
		else if (requestCode == 509) // file name entered before saving
		{
			if (resultCode == RESULT_OK)
			{
				Bundle b = data.getExtras();
				String fmt = getExtension(b.getInt("format"));
				String new_file_name = b.getString("Filename") + fmt;
				File f = new File(SystemOperations.getSaveFolderPath(), new_file_name);
				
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
		else if (requestCode == 510) // answer to the "file exists" warning
		{
			// OK overwrites the existing file under the same name. Cancel reopens name entry with
			// the same extras.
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
		else if (requestCode == 502)
		{
			if (resultCode == RESULT_OK)
			{
				Bundle b = data.getExtras();
				int res = b.getInt("action");
				if (res == 0) // Save
				{
					if (allowFileNaming())
						showEnterFileNameDialog(b);
					else {
						String fmt = getExtension(b.getInt("format"));
						// Without file naming, the session name is used and made unique inside the
						// save folder.
						File f = FileUtil.getUniqueFile(SystemOperations.getSaveFolderPath(), m_session.name + fmt);
						saveImage(f, b);
					}
				}
				else if (res == 1) // Share
					sendImage(data, b);
			}
		}
		else if (requestCode == 503) // target chosen in the open dialog
		{
			if (resultCode == RESULT_OK) {
				Intent resolved_intent = DialogSaveOpen.ResolvedIntent;
				
				if (resolved_intent.getExtras() == null) {
					startActivity(resolved_intent);
				} else {
					// A resolved intent with extras is started for result using its stored request
					// code, for example 301 for the gallery. Without extras it is started with no
					// result expected.
					int result_code = resolved_intent.getExtras().getInt(DialogSaveOpen.KIntentRequestCode);
					startActivityForResult(resolved_intent, result_code);
				}
			} else {
				setLongOperationFinished();
			}
		}
		else if (requestCode == 511) {
			setUseMobileNetwork(resultCode == RESULT_OK);
			if (isAllowedToUseMobileNetwork())
				addFileInDownloadQueue(data.getStringExtra("FileName"));
			// The dialog counts as shown unless it returned RESULT_FIRST_USER.
			m_use_modile_dlg_shown = (resultCode != RESULT_FIRST_USER);
		}
		else if (requestCode == 506) {
			if (resultCode == RESULT_OK) {
				APKExpansionFilesManager.deleteAPKExpansionFiles(this);
				startDownloadExpansionFile();
			}
		}
		else
		{
			// Unhandled request codes end any long operation still running.
			setLongOperationFinished();
		}
	}
	
	private IPermissionListener m_permission_camera;

	public interface IPermissionListener
	{
		public void onPermissionGranted();
	}
	
	public void applyChangesBeforeSwitchingMenu() 
    {
    	// Changes are applied by the runnable handed to switchMenu when it switches to menu 0.
    	switchMenu(0, false, new Runnable()  {

			@Override
			public void run() 
			{
				applyChanges();
			}
    	}, null);
    }

	public void applyChanges() {
		HandyPhotoLib.doAction (PEAction.KApplyChanges, 0.0, 1.0);
	}

	private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
    	
	        /**
	         * 0x3098 is the EGL_CONTEXT_CLIENT_VERSION attribute, which EGL10 does not define.
	         * Paired with 2, it requests an OpenGL ES 2.0 context.
	         */
	        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
	        	SystemOperations.ShowLog("handyphoto", "creating OpenGL ES 2.0 context");
	        	checkEglError("Before eglCreateContext", egl);
	        	int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
	        	EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
	            checkEglError("After eglCreateContext", egl);
	            return context;
	        }
	
	        public void destroyContext(EGL10 egl, EGLDisplay display,
	                EGLContext context) {
	            egl.eglDestroyContext(display, context);
	        }
	    }

}
