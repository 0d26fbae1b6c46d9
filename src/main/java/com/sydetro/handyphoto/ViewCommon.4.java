package com.sydetro.handyphoto;
import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.sydetro.handyphoto.help.OnHintsRemovedListener;
import com.sydetro.handyphoto.help.ToolHints;
import com.sydetro.handyphoto.help.ToolHintsManager;
import com.sydetro.handyphoto.utils.Fonts;
import java.util.Locale;

public class ViewCommon extends AppCompatActivity implements GLSurfaceView.Renderer, View.OnClickListener, View.OnTouchListener, ImagePickerInterface, OnHintsRemovedListener
{
	public static float m_pic_scale;
	
	GLSurfaceView m_gl_view = null;
	
	private boolean m_gl_surface_created = false;
	
	private SlidingView m_history_slider;
	private View m_progress_layout;
	private ProgressView m_progress_view;
	public  Session m_session;
	View m_btn_history;
    View m_btn_undo;
    View m_btn_redo;
    private boolean m_main_menu_openned;
    View m_btn_help;
    
    private HistoryMaker m_history_maker;
    
	private Runnable HIDE_PROGRESS;
	private final Runnable UNDO;
	private final Runnable REDO;
	
	protected void hideUndoRedoPanelIfNeeded(int right)
	{
		lockUi();
		m_main_menu_openned = true;
		final Runnable run_phone = new Runnable() {
			public void run()
			{
				final View ur_l = findViewById(R.id.ur_left);
				View ur_r = findViewById(R.id.rest_ur_right);
				// If the panel is already hidden, the animation is not replayed. The UI lock and
				// the menu flag are still set.
				if(ur_l.getVisibility() == View.INVISIBLE) return;
				ur_l.setVisibility(View.INVISIBLE);
				ur_l.startAnimation(getAnimation(R.anim.hide_left_panel));

                final Point display_size = getDisplaySize();
                // In landscape only the left part hides. The right part and the button
                // clickability stay as they are.
                if(display_size.x > display_size.y) return;
                ur_r.setVisibility(View.INVISIBLE);
				ur_r.startAnimation(getAnimation(R.anim.hide_right_panel));
                makeUrPanelButtonsClickable(false);
			}
		};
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
		m_main_menu_openned = false;
		Runnable run_tablet = new Runnable() {

            public void run()
			{
				final View ur_panel = findViewById(R.id.UndoRedoPanel);
				if(ur_panel.getVisibility() == View.VISIBLE) return;
				ur_panel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),R.anim.show_left_panel));
                ur_panel.setVisibility(View.VISIBLE);
			}
		};
		Runnable run_phone = new Runnable() {
            public void run()
			{
				final View ur_l = findViewById(R.id.ur_left);
				View ur_r = findViewById(R.id.rest_ur_right);
				if(ur_l.getVisibility() == View.VISIBLE) return;
				ur_l.startAnimation(getAnimation(R.anim.show_left_panel));
                ur_l.setVisibility(View.VISIBLE);
                final Point display_size = getDisplaySize();
                // In landscape only the left part is shown again, matching the hide path.
                if(display_size.x > display_size.y) return;
                findViewById(R.id.rest_ur_left).setVisibility(View.VISIBLE);
                ur_r.startAnimation(getAnimation(R.anim.show_right_panel));
                ur_r.setVisibility(View.VISIBLE);
			}
		};
        runOnUiThread(isThisATablet() ? run_tablet : run_phone);
        // This runs on the calling thread without waiting for the posted runnable. It also runs
        // when the panel was already visible.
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
				
				if(right != 0 || bottom != 0)
				{
					if(visibility == View.VISIBLE)
					{
						// The panel hides only while the hint's top-left corner lies above and
						// left of the panel's bottom-right corner.
						if(
								top < ur_panel.getBottom() &&
								left < ur_panel.getRight())
						{
							ur_panel.setVisibility(View.INVISIBLE);
							ur_panel.startAnimation(getAnimation(R.anim.fade_out, 300));	
						}
					}
					else
					{
						// The panel reappears only once the hint is strictly below or right of the
						// panel. A hint exactly on the edge leaves it hidden.
						if(
								top > ur_panel.getBottom() ||
								left > ur_panel.getRight())
						{	
							ur_panel.startAnimation(getAnimation(R.anim.fade_in, 300));
							ur_panel.setVisibility(View.VISIBLE);
						}
					}
				}
				else if(visibility != View.VISIBLE)
				{
					ur_panel.startAnimation(getAnimation(R.anim.fade_in, 300));
					ur_panel.setVisibility(View.VISIBLE);
				}
			
			}
		};
		runOnUiThread(on_hints_pos_changed);
	}
	
	protected void updateUndoRedoPanel()
	{
		SystemOperations.d("updateUndoRedoPanel");
		if(isThisATablet()) return;
		
		Point display_size = getDisplaySize();
		ViewGroup ur_panel = (ViewGroup)findViewById(R.id.UndoRedoPanel);
		View ur_bg = ur_panel.findViewById(R.id.ur_background);
		ViewGroup.LayoutParams lp = ur_bg.getLayoutParams();
		
        // In portrait, the background fills the screen width minus two horizontal menu offsets and
        // 61dp. For example, 1080px, an offset of 24px and density 3 give 1080 - 48 - 183 = 849px.
        if(display_size.x < display_size.y)
        {
			final int L = (int)TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				61,
				getResources().getDisplayMetrics());
        	lp.width = display_size.x - getResources().getDimensionPixelSize(
        		R.dimen.menu_icon_offset_horizontal)*2 - L;
    		ur_bg.setLayoutParams(lp);
    		
            // While the main menu is open, the rest parts keep their current visibility and only
            // the width is updated.
            if(m_main_menu_openned) return;
            
            findViewById(R.id.rest_ur_left).setVisibility(View.VISIBLE);
            findViewById(R.id.rest_ur_right).setVisibility(View.VISIBLE);
        }
        else
        {
			// In landscape, the background is a fixed 240dp wide and the rest parts are hidden.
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
	
	public void SetUndoRedoEnabled(final boolean en_undo, final boolean en_redo)
	{
		// This may be called off the UI thread, so the button state is posted to it.
		runOnUiThread(new Runnable() {
			public void run()
			{
				m_btn_undo.setEnabled(en_undo);
				m_btn_redo.setEnabled(en_redo);
			}
		});	
	}
	
    public void	showFileSaved()
    {
    	String msg = getString(R.string.text_save_file_successfully);
    	
    	// Japanese devices get a fixed message in place of the string resource.
    	boolean is_ja = this.getDeviceLocale(this).getLanguage().toString().equals("ja"); 
    	if(is_ja)
    		msg = "ライブラリに保存しました";
    	
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

	public void setLongOperationFinished()
	{
		longOperationEnded();
		runOnUiThread(new Runnable() {
			public void run()
			{
				// The history slider closes after any long operation, when one exists.
				if(m_history_slider != null) hideHistory();
			}
		});
	}
	
    public static Locale getDeviceLocale(Context context) {
        // API 24 and later take the first entry of the locale list. Older versions read the single
        // locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else{
            //noinspection deprecation
            return context.getResources().getConfiguration().locale;
        }
    }
    
    /**
     * The lock makes writes to the flag from one thread visible to reads from another.
     */
    private synchronized boolean isGLSurfaceCreated()
    {
    	return m_gl_surface_created;
    }
    
    private synchronized void setGlSurfaceCreated(boolean created)
    {
    	m_gl_surface_created = created;
    }
	
	public void performActionInBackground(final int action, final double value1, final double value2)
	{
		// Each call starts its own thread, so two calls have no ordering guarantee between them.
		new Thread(
			new Runnable(){
				public void run() {
					SystemOperations.d("performActionInBackground 1");
					HandyPhotoLib.doAction(action, value1, value2);
					SystemOperations.d("performActionInBackground 2");
				}
				
		}).start();
	}
	
	public void performOpenGLActionInBackground
		(
				final int open_gl_action,
				final double value1,
				final double value2,
				
				final int main_thread_finish_action,
				final double fin_param1,
				final double fin_param2)
	{
		// Both actions run back to back on the GL thread, the finish action included, and in this
		// order.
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
		m_progress_layout.setOnClickListener(this);
		
		if(m_progress_view instanceof ProgressView)
		{
			ProgressView circlePV = (ProgressView)m_progress_view;
			
			circlePV.setTypeFace(Fonts.get(this, "fonts/Roboto-Medium.ttf"));
			circlePV.setPercentCaptionTypeFace(Fonts.get(this, "fonts/Roboto-Light.ttf"));
		}
	}
	
	private void setListenerForButton(View v, boolean vis)
	{
		v.setOnClickListener(this);
		// A button that is not visible is GONE, so it takes no layout space.
		if(!vis) v.setVisibility(View.GONE );
		else	 v.setVisibility(View.VISIBLE);
	}
	
	private void setButtonsListeners()
	{
		setListenerForButton(m_btn_undo, true);
		setListenerForButton(m_btn_redo, true);
		setListenerForButton(m_btn_history, true);
        setListenerForButton(m_btn_help, true);
		((View)findViewById(R.id.BtnShowOriginal)).setOnTouchListener(
			new View.OnTouchListener() 
			{                                  
				public boolean onTouch(View v, MotionEvent event)
				{  
					switch (event.getAction())
					{  
					// The original image shows only while the finger is down. Other actions return
					// false.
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

		boolean keepHistory = Settings.getKeepHistory(this, true);
		if (keepHistory) {
			showHistoryButton();
		} else {
			hideHistoryButton();
		}
	}
	private void onRedoSelected()
	{
		// The panel buttons stay unclickable until makeUrPanelButtonsClickable(true), which
		// showUndoRedoPanel calls.
		makeUrPanelButtonsClickable(false);
		// When getActiveMenu returns 1, undo and redo step through history items through the
		// history maker. Otherwise REDO or UNDO is queued on the GL thread.
		if(HandyPhotoLib.getActiveMenu() == 1)
		{
			int items_count = HandyPhotoLib.getHistoryItemsCount();
			int curr_index = HandyPhotoLib.getCurrentHistoryItemIndex();
			// A negative current index with items present is treated as 0 before stepping. With 5
			// items and index 3, redo moves to 4, the last item, so redo is disabled and item 4 is
			// reverted. Past the last item, redo is only disabled.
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
	
	private void onUndoSelected()
	{	
		// The panel buttons stay unclickable until makeUrPanelButtonsClickable(true), which
		// showUndoRedoPanel calls.
		makeUrPanelButtonsClickable(false);
		if(HandyPhotoLib.getActiveMenu() == 1)
		{
			int items_count = HandyPhotoLib.getHistoryItemsCount();
			
			int curr_index = HandyPhotoLib.getCurrentHistoryItemIndex();
			if(curr_index < 0 && items_count > 0) curr_index = 0;
			// With index 1, undo moves to 0, the first item, so undo is disabled. Below 0, undo is
			// only disabled.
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
    
    public Animation getAnimation(int id, long duration)
    {
        Animation anim = AnimationUtils.loadAnimation(this, id);
        anim.setDuration(duration);
        return anim;
    }

	/**
	 * Both the per-view clickable tag and the UI lock must allow the click.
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
        if(clickable == null) return view.isClickable();
        else {
            return clickable;
        }
    }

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
        // unlocked here instead.
        if(!ToolHintsManager.showHintAccordingToState(root))
        {
            unlockUi();
        }
    }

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

    protected void showHint(int hintType, int option)
    {
        // When the disable-hints setting is on, nothing is built or shown. The hints are built on
        // the calling thread and only shown on the UI thread.
        if(Settings.getDisableHints(this, false)) return;
        int menuType = HandyPhotoLib.getActiveMenu();
        ViewGroup root = (ViewGroup) this.findViewById(R.id.parentView);
        final ToolHints hints = ToolHintsManager.createToolHints(menuType, root, true);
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
	
	private void updateHelpView() {
		if(ToolHintsManager.areHintsVisible()) {
			if(ToolHintsManager.needToUpdateOnOrientationChange()) {
				ToolHintsManager.updateHints();
			}
		}
	}

	@Override
	public void onHintsRemoved() {
		// The listener is unregistered first so that a later hint removal does not unlock the UI
		// again.
		ToolHintsManager.unregisterOnHintsRemovedListener(this);
		unlockUi();
	}
	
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

	protected void notifyProgress(float progress)
	{
		SystemOperations.d("### notifyProgress = " + progress);
		// Progress updates are dropped while the progress layout is not visible.
		if(m_progress_layout.getVisibility() != View.VISIBLE) return;
		m_progress_view.setProgress(progress);
	}

	private void showProgressOnMainThread(boolean solid_bg, boolean show_res)
	{
		SystemOperations.d("!!! showProgressOnMainThread");
		// Orientation stays locked while the progress overlay is up.
		lockOrientationChanging();
		m_progress_layout.setBackgroundResource(
            solid_bg ? R.drawable.splash_bg : R.drawable.shadow);
		if(m_progress_layout.getVisibility() != View.VISIBLE)
			m_progress_layout.setVisibility(View.VISIBLE);
		// The counter restarts at 0 on every show, even if the layout was already visible.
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
			// At 90 or 270 degrees, width and height swap. For example, outWidth 4000, outHeight
			// 3000, scale 0.5 and rotation 90 show "1500 x 2000".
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

	protected void hideProgress()
	{
		SystemOperations.d("### notify progress hide");
		// Within 0.001 of 100 counts as finished and the panel hides at once; otherwise the view
		// first runs up to its maximum and HIDE_PROGRESS runs from the listener's onFinish.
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

}
