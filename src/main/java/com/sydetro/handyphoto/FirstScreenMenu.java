/*
 * Builds and drives the app's first screen: it wires the start buttons to their actions, reshapes
 * the layout for the market build and screen type, and on tablets adds an animated share menu.
 * Clicks arrive in onClick and are routed by view id to helpers, which mostly hand off to the
 * parent activity or to HandyPhotoSocial. A static parent-activity reference and a static busy
 * flag are shared with the static StartLongOperation and FinishLongOperation. Those two show or
 * hide the progress overlay and disable or enable the buttons, so they only work after an instance
 * has been constructed.
 */
package com.sydetro.handyphoto;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sydetro.handyphoto.utils.ResUtils;
import com.pelmedex.SettingsActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class FirstScreenMenu implements View.OnClickListener
{
	/**
	 * Static so the static long-operation helpers can reach the screen; each new instance
	 * overwrites it, and static calls made before any construction have no activity to use.
	 */
	static private ViewCommon m_parent_activity = null;

	private ImagePicker m_image_picker;
	/**
	 * Written only inside the UI-thread runnables posted by StartLongOperation and
	 * FinishLongOperation, and reset by the constructor; onBackPressed reads it to decide between
	 * finishing and showing a toast.
	 */
	private static boolean m_longOperationStarted = false;
	
    /**
     * Dialog id that onCreateDialog maps to the SD-card error dialog.
     */
    private final static int	DIALOG_SD_CARD_ERROR = 	801;
    
	public static final String 	PREFS_NAME = 			"InAppPrefs";
	/**
	 * Not final: InitControls reads it once to adjust the layout, while the rate and tell-a-friend
	 * actions read it on every click, so a later change affects only those clicks.
	 */
	public static 		 int	MARKET_TO_PREPARE = 	HandyPhotoSocial.MARKET_GOOGLE_PLAY;


	public static final int	LIKE_FACEBOOK = 		1001;
	public static final int	LIKE_TELL_A_FRIEND = 	1002;
	public static final int	LIKE_RATE_ME = 			1003;

	private PathMenu m_menu;
	
	public static final int DIALOG_LIKE = 900;

	
	/**
	 * Fields are assigned before InitControls runs because it reads m_parent_activity; the path
	 * menu is built only on tablets, so on phones m_menu stays null.
	 */
	public FirstScreenMenu( ViewCommon p_parent_activity, ImagePicker p_image_picker)
	{
		m_parent_activity = p_parent_activity;
		m_image_picker = p_image_picker;
        m_longOperationStarted = false;
        InitControls();
        SystemOperations.ShowLog("handyphoto", "locale = " + Locale.getDefault().getLanguage());

        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB )
		    SystemOperations.ShowLog("handyphoto", "sdk_int < 11");
		else {
		    SystemOperations.ShowLog("handyphoto", "sdk_int >>>> 11");
		    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 )
		        SystemOperations.ShowLog("handyphoto", "sdk_int >>>> 13");
		}
		
		if( ViewCommon.isThisATablet(p_parent_activity) )
			initPathMenu();
	}
		
	public void initMenu() {
		// Does nothing on phones, where m_menu was never created.
		if( m_menu != null )
			m_menu.initMenu();
	}
	
	public boolean isTellMenuOpened() {
		if( m_menu == null )
			return false;
		
		return m_menu.isMenuOpened();
	}
	
	/**
	 * Uses m_menu without a null check, so it needs the tablet case where the constructor has
	 * built the menu.
	 */
	public void openTellMenu() {
		m_menu.performMainButtonClick();
	}
	
	public ImagePicker getImagePicker() {
		return m_image_picker;
	}
	
	/**
	 * Safe to call again: a second call only re-shows the existing menu instead of adding another
	 * one to the layout.
	 */
	private void initPathMenu() {
		
		if( m_menu != null ) {
			m_menu.show();
			return;
		}
		
		m_menu = new PathMenu( m_parent_activity.getApplicationContext() );
		LayoutParams lparams = new LayoutParams( LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT );
		lparams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		m_menu.setLayoutParams( lparams );
		
		// Button sizes come from the drawable widths, not from layout dimensions.
		int button_size = ResUtils.getResourceSize( m_parent_activity, R.drawable.tell ).width;
		int small_button_size = ResUtils.getResourceSize( m_parent_activity, R.drawable.facebook ).width;
		// Item spacing scales with the small button width, e.g. a 40 px icon gives (int)(40 * 1.7)
		// = 68 px.
		int small_offset = (int)(small_button_size * 1.7f);
		int offsetVertical = m_parent_activity.getResources().getDimensionPixelSize(R.dimen.menu_icon_offset_vertical);
		
		m_menu.setElementSizes(button_size, small_button_size, small_offset );
		
		// The same vertical offset is used for two of the four margins, which matches the
		// bottom-left gravity set above.
		m_menu.setMargins( offsetVertical, 0, 0, offsetVertical );
		m_menu.setBackgroundColor( Color.TRANSPARENT );
		
		ImageView button_menu = new ImageView( m_parent_activity.getApplicationContext() );
		button_menu.setLayoutParams( new LayoutParams( 
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT ) );
		button_menu.setBackgroundResource( R.drawable.button_tell );
		
		m_menu.setMainMenuButton( button_menu, null );
		
		final ImageView menu_btn_facebook = new ImageView( m_parent_activity.getApplicationContext() );
		menu_btn_facebook.setBackgroundResource( R.drawable.button_facebook );
		final ImageView menu_btn_twitter = new ImageView( m_parent_activity.getApplicationContext() );
		menu_btn_twitter.setBackgroundResource( R.drawable.button_twitter );

		final ImageView menu_btn_mail = new ImageView( m_parent_activity.getApplicationContext() );
		menu_btn_mail.setBackgroundResource( R.drawable.button_mail ); 

		// Each item runs its Runnable when tapped, reusing the same actions the phone layout gets
		// through onClick.
		m_menu.addMenuItem( menu_btn_facebook, new Runnable() {
			@Override
			public void run() {
				likeUsOnFacebook(menu_btn_facebook);
			}
		} );
		m_menu.addMenuItem( menu_btn_twitter, new Runnable() {
			@Override
			public void run() {
				followUsOnTwitter(menu_btn_twitter);
			}
		} );
		m_menu.addMenuItem( menu_btn_mail, new Runnable() {
			@Override
			public void run() {
				OnBtnMailFriendSelected();
			}
		} );
		
		((FrameLayout) m_parent_activity.findViewById(R.id.mainLayout)).addView( m_menu );
		// Raised so the menu draws above, and receives touches before, the views already in
		// mainLayout.
		m_menu.bringToFront();
		
	}
	
	/**
	 * Only clears cached files through SystemOperations; views and the static activity reference
	 * are left as they are.
	 */
	protected void onDestroy(){
	    SystemOperations.DeleteCacheFiles(m_parent_activity);
    }
	    
    /**
     * Registers this object as the click listener for every first-screen button, so all clicks
     * meet in onClick.
     */
    protected void InitControls()
    {
    	m_parent_activity.findViewById(R.id.btnContinue).setOnClickListener(this);
    	m_parent_activity.findViewById(R.id.btnCamera).setOnClickListener(this);
    	m_parent_activity.findViewById(R.id.btnGallery).setOnClickListener(this);
    	m_parent_activity.findViewById(R.id.btnSettings).setOnClickListener(this);
    	m_parent_activity.findViewById(R.id.btnInfo).setOnClickListener(this);
    	m_parent_activity.findViewById(R.id.btnGift).setOnClickListener(this);
    	ImageView	rate_button = (ImageView)m_parent_activity.findViewById(R.id.btnRate);
    	rate_button.setOnClickListener(this);

        final View videoTutorialsButton = m_parent_activity.findViewById(R.id.btnVideoTut);
        videoTutorialsButton.setOnClickListener(this);

        // When log sending is on, the video tutorial button is relabelled as a log sender; its
        // child views are found by the tag strings "ImageView" and "TextView".
        // OnBtnVideoTutSelected branches on the same check.
        if (SystemOperations.sendingLogsEnabled()) {
            ImageView iconImage = (ImageView) videoTutorialsButton.findViewWithTag("ImageView");
            TextView label = (TextView) videoTutorialsButton.findViewWithTag("TextView");
            iconImage.setBackgroundResource(R.drawable.email_panel_icon);
            label.setText("Send Logs");
        }
    	
    	// For the MARKET_YANDEX_STORE build on phones, the rate button is turned into a twitter
    	// button by changing its id, so onClick sends it to the btnTwitter branch instead of
    	// btnRate; on tablets the rate button is hidden.
    	if( MARKET_TO_PREPARE == HandyPhotoSocial.MARKET_YANDEX_STORE ) {
    		if( !m_parent_activity.isThisATablet() ) {
	    		m_parent_activity.findViewById(R.id.btnTwitter).setVisibility(View.GONE);
	    		rate_button.setImageResource(R.drawable.button_twitter_2);
	    		rate_button.setId(R.id.btnTwitter);
    		} else
    			rate_button.setVisibility(View.GONE);
    	}
    	
    	DialogSettings.InitSettings( m_parent_activity.getApplicationContext() );

    	// Returning true consumes every touch that reaches mainLayout without being handled by a
    	// child, so it goes no further.
    	m_parent_activity.findViewById( R.id.mainLayout ).setOnTouchListener( new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		} );
    }

    /**
     * Routes by view id; the gallery path waits for the permission callback and marks a long
     * operation before opening the library, and btnInfo opens the settings screen through
     * onBtnInfo.
     */
    public void onClick(View view)
    {
       	if (view.getId() == R.id.btnContinue)
       		OnBtnContinueSelected();
       	else if(view.getId() == R.id.btnGallery)
       		m_parent_activity.checkPermission( new ViewCommon.IPermissionListener() {

				@Override
				public void onPermissionGranted() {
					StartLongOperation();
                	m_parent_activity.openPictureFromLibrary();					
				}
			});
       	else if(view.getId() == R.id.btnCamera)
       	{
       		m_parent_activity.openPictureFromCamera();
       	}
       	else if(view.getId() == R.id.btnSettings)
       	{
       		m_parent_activity.showSettings();
       	}
       	else if(view.getId() == R.id.btnInfo)
       	{
       		onBtnInfo();
       	}
       	else if (view.getId() == R.id.btnGift)
       	{
       		// the gift button has no action
       	}
       	else if( view.getId() == R.id.btnRate )
   			OnBtnRateSelected();
       	else if (view.getId() == R.id.btnVideoTut)
       	{
       	    OnBtnVideoTutSelected();
       	}
        else if( view.getId() == R.id.btnTwitter )
            followUsOnTwitter( view );
    }
       
    
	/**
	 * Starts the viewer only when some activity can handle the URI; otherwise it does nothing and
	 * gives no feedback.
	 */
	public void openWebPage(String url) {
		final Uri uri = Uri.parse( url );
	    final Intent intent = new Intent( Intent.ACTION_VIEW, uri );
	    
	    if( intent.resolveActivity( (m_parent_activity).getPackageManager() ) != null )
	    	m_parent_activity.startActivity( intent );
		
	}

    /**
     * Logs available memory in whole megabytes (e.g. 536870912 bytes / 1048576 = 512) and then
     * opens the about screen with the tutorial transition animations.
     */
    private void OnBtnInfoSelected()
    {
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    ActivityManager activityManager = (ActivityManager) m_parent_activity.getSystemService( ViewCommon.ACTIVITY_SERVICE );
	    activityManager.getMemoryInfo(mi);
	    int MEGABYTE = 1024*1024;
        SystemOperations.ShowLog("handyphoto", "free mem = " + mi.availMem/MEGABYTE);
        
	    Intent DialogAboutHandyPhoto = new Intent( ).setClass( m_parent_activity, DialogAboutHandyPhoto.class);        

	    m_parent_activity.startActivity( DialogAboutHandyPhoto );
	    m_parent_activity.overridePendingTransition(R.anim.show_tutorials, R.anim.hide_tutorials);
    }
    
    /**
     * With no picture in memory it tries to restore the previous session; otherwise it returns
     * straight to the editor view.
     */
    private void OnBtnContinueSelected()
    {
    	if( !m_parent_activity.m_is_picture_loaded ) {
    		m_parent_activity.restoreLastSession();
    	} else
    		m_parent_activity.showHandyPhotoMainView();
    }
    
	private void OnBtnRateSelected() {
		HandyPhotoSocial.rateUs( m_parent_activity, MARKET_TO_PREPARE );
	}

    /**
     * Uses the same log-sending switch as InitControls, so the button's label and its action
     * always agree.
     */
    private void OnBtnVideoTutSelected()
    {
        if (!SystemOperations.sendingLogsEnabled()) {
            // Marks the screen busy before leaving for the tutorials, which disables the buttons
            // and makes back presses show a toast.
            StartLongOperation();
            Intent videoTutorialsView = new Intent(m_parent_activity, ViewVideoTutorials.class);

            m_parent_activity.startActivity(videoTutorialsView);
            m_parent_activity.overridePendingTransition(R.anim.show_tutorials, R.anim.hide_tutorials);
        } else {

            // start email intent with log file attached
            Uri fullPath = Uri.fromFile(SystemOperations.getLogFile());
            String[] recipients = {"support@mail.example"};
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Handy Photo logs");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "Hello to developers");
            emailIntent.putExtra(Intent.EXTRA_STREAM, fullPath);
            String emailChooserTitle = m_parent_activity.getResources().getString(R.string.text_email_send_using);
            m_parent_activity.startActivity(Intent.createChooser(emailIntent, emailChooserTitle));

        }
    }

	/**
	 * Delegates to HandyPhotoSocial with KDialogSelectOpen; the tapped view is not passed on.
	 */
	public void likeUsOnFacebook(View v)
	{
		HandyPhotoSocial.likeUsOnFacebook(m_parent_activity, ViewCommon.KDialogSelectOpen);
	}
	
	public void followUsOnTwitter( View v )
	{
		HandyPhotoSocial.followUsOnTwitter(m_parent_activity, ViewCommon.KDialogSelectOpen);
			
	}
    
    /**
     * Sends the market setting along so the shared message suits the build.
     */
    private void OnBtnMailFriendSelected() {
    	HandyPhotoSocial.tellAFriend( m_parent_activity, MARKET_TO_PREPARE, ViewCommon.KDialogSelectOpen );
	}
	
    
	/**
	 * Posts to the UI thread, so it can be called from any thread; when called off the UI thread
	 * the flag and overlay change only after the runnable runs.
	 */
	public static void StartLongOperation()
    {
        m_parent_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                m_longOperationStarted = true;
                m_parent_activity.findViewById(R.id.ProgressLayout).setVisibility(View.VISIBLE);
                FirstScreenMenu.DisableAllButtons();
            }
        });
    }
    
	/**
	 * Undoes StartLongOperation through the same posted runnable, so the flag and button states
	 * change together on the UI thread.
	 */
	public static void FinishLongOperation()
    {
        m_parent_activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	m_longOperationStarted = false;
                m_parent_activity.findViewById(R.id.ProgressLayout).setVisibility(View.INVISIBLE);
                FirstScreenMenu.EnableAllButtons();
            }
        });
    }
    
    /**
     * An id with no matching view is skipped, which allows for layouts that lack some of the
     * buttons.
     */
    private static void SetButtonEnable(int param_button_id, boolean param_value)
    {
        View temp_button = m_parent_activity.findViewById(param_button_id);
        if (temp_button != null)
            temp_button.setEnabled(param_value);
    }
 
    /**
     * btnSettings and btnTwitter are not in this list, so they stay enabled while the progress
     * overlay is shown.
     */
    private static void DisableAllButtons()
    {
        SetButtonEnable(R.id.btnContinue, false);
        SetButtonEnable(R.id.btnCamera, false);
        SetButtonEnable(R.id.btnGallery, false);
        SetButtonEnable(R.id.btnInfo, false);
        SetButtonEnable(R.id.btnVideoTut, false);
        SetButtonEnable(R.id.btnGift, false);
        SetButtonEnable(R.id.btnRate, false);
    }
    
    private static void EnableAllButtons()
    {
        SetButtonEnable(R.id.btnContinue, true);
        SetButtonEnable(R.id.btnCamera, true);
        SetButtonEnable(R.id.btnGallery, true);
        SetButtonEnable(R.id.btnInfo, true);
        SetButtonEnable(R.id.btnVideoTut, true);
        SetButtonEnable(R.id.btnGift, true);
        SetButtonEnable(R.id.btnRate, true);
    }

    /**
     * Showing the continue button turns the start buttons into a two-by-two grid: continue and
     * gallery on top, camera and tutorials below.
     */
    public void showContinueButton() {
        final View continueButton = m_parent_activity.findViewById(R.id.btnContinue);
        continueButton.setVisibility(View.VISIBLE);

        refreshButtonsLayoutSize((ViewGroup) continueButton.getParent());

        final View cameraButton = m_parent_activity.findViewById(R.id.btnCamera);
        final View galleryButton = m_parent_activity.findViewById(R.id.btnGallery);
        final View videoTutorialsButton = m_parent_activity.findViewById(R.id.btnVideoTut);

        setRelativePosition(continueButton, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_TOP);
        setRelativePosition(galleryButton, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP);
        setRelativePosition(cameraButton, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM);
        setRelativePosition(videoTutorialsButton, RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM);
    }

    /**
     * Only phones in portrait are resized: the height becomes two round buttons plus 10 dp, e.g.
     * 80 px buttons at density 2 give 80 * 2 + 20 = 180 px.
     */
    private void refreshButtonsLayoutSize(ViewGroup buttonsRelativeLayout) {
        DisplayMetrics metrics = m_parent_activity.getResources().getDisplayMetrics();

        if (!ViewCommon.isThisATablet(m_parent_activity)) {
            if (metrics.widthPixels < metrics.heightPixels) {
                ViewGroup.LayoutParams buttonLayoutParams = buttonsRelativeLayout.getLayoutParams();
                // The cast binds before the multiplication, so the dimension is truncated first
                // and then doubled.
                buttonLayoutParams.height = (int) m_parent_activity.getResources().getDimension(R.dimen.first_screen_round_button_size) * 2;
                buttonLayoutParams.height += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            }
        }
    }

    /**
     * The new params are built through the constructor that takes plain ViewGroup.LayoutParams, so
     * only width and height carry over and the two given rules replace any earlier alignment;
     * views whose params are not RelativeLayout params are left unchanged.
     */
    private void setRelativePosition(View view, int fromPosition, int toPosition) {
        ViewGroup.LayoutParams oldParams = view.getLayoutParams();

        if (!(oldParams instanceof RelativeLayout.LayoutParams)) {
            return;
        }

        RelativeLayout.LayoutParams layoutParamsWithContinueButton = new RelativeLayout.LayoutParams(oldParams);
        layoutParamsWithContinueButton.addRule(fromPosition);
        layoutParamsWithContinueButton.addRule(toPosition);

        view.setLayoutParams(layoutParamsWithContinueButton);
    }

	/**
	 * When idle, back shows the progress overlay and finishes the activity; while busy it only
	 * shows a processing toast.
	 */
	public void onBackPressed()
	{   
        if( !m_longOperationStarted )
		{
            FirstScreenMenu.StartLongOperation();
            m_parent_activity.finish();
		}
        else
        {
            // Toast needs a Looper on the calling thread, so one is prepared if this thread has
            // none.
            if (Looper.myLooper() == null)
                Looper.prepare();
            Toast.makeText(
                    m_parent_activity,
                    m_parent_activity.getString(R.string.ios_processing_imageddd_len19),
                    Toast.LENGTH_SHORT).show();
        }
	}


	/**
	 * Returns the text size in pixels of a reference label, or 0 when the layout lacks it.
	 */
	public float GetTextSize()
	{
		TextView firstContent = ((TextView)m_parent_activity.findViewById( R.id.firstTextSize));
		if (firstContent != null)
			return firstContent.getTextSize( );
		return 0;
	}

	/**
	 * Decodes the whole image through MediaStore and writes it as a JPEG at quality 100 to the
	 * given path. Every failure is logged and printed and the method returns normally, so callers
	 * cannot tell whether the file was written.
	 */
	public static void StoreImage( Context context, Uri selectImageUri, File storeDir )
	{
		try
		{
			Bitmap bitmap = MediaStore.Images.Media.getBitmap( context.getContentResolver(), selectImageUri );
			FileOutputStream fos;
			fos = new FileOutputStream(storeDir);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.close();
            bitmap.recycle();
		} catch (FileNotFoundException e)
        {
            SystemOperations.e("StoreImage " + e);
            e.printStackTrace();
        } catch (IOException e)
        {
            SystemOperations.e("StoreImage " + e);
            e.printStackTrace();
        }
        catch( Exception e )
		{
            SystemOperations.e("StoreImage " + e);
		    e.printStackTrace();
		}
	}

    /**
     * The OK listener is empty, so the button just closes the dialog, as AlertDialog buttons do by
     * default.
     */
    private Dialog ShowSdCardNotAccepted()
    {
        return new AlertDialog.Builder(m_parent_activity, R.style.AlertDialogTheme).setTitle(m_parent_activity.getString(R.string.ios_error_len5))
                                                                                          .setMessage(m_parent_activity.getString(R.string.text_sd_card_error))
                                                                                          .setPositiveButton(m_parent_activity.getString(R.string.ios_ok_len2),
        new DialogInterface.OnClickListener()
        {
            public void onClick(
                            final DialogInterface dialog,
                            int which)
            {
            }
        }).create();
    }

    /**
     * Returns null for any id other than DIALOG_SD_CARD_ERROR.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
    	    case DIALOG_SD_CARD_ERROR: dialog = ShowSdCardNotAccepted();
    	    break;
    	    default:
    	    break;
        }
        return dialog;
    }

    /**
     * Opens SettingsActivity in a new task; any exception thrown while starting it is dropped, so
     * the click then does nothing.
     */
    private void onBtnInfo() {
        try {
            final Intent iSettings = new Intent(m_parent_activity, SettingsActivity.class);
            iSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_parent_activity.startActivity(iSettings);

        }catch (Exception e) {
        }
    }
}
