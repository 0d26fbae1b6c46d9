package com.sydetro.handyphoto;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.sydetro.handyphoto.enums.PEAction;
import com.sydetro.handyphoto.help.OnHintsRemovedListener;
import com.sydetro.handyphoto.utils.Device;
import com.sydetro.handyphoto.utils.FileUtil;
import com.sydetro.handyphoto.utils.ResUtils;
import com.sydetro.handyphoto.utils.SingleMediaScanner;

import java.io.File;
import java.util.Queue;

/**
 * Main editing activity. It feeds touch events, bitmaps and image paths to the GL renderer through
 * locked queues, and drives the save, share, history and textures UI.
 */
public class ViewCommon extends AppCompatActivity implements android.opengl.GLSurfaceView.Renderer,
        View.OnClickListener, View.OnTouchListener, ImagePickerInterface, OnHintsRemovedListener {
    //--------states---------------------

    public      Session  m_session;
    private     Queue<TouchEvent> m_queue;
    private     Queue<Bitmap>     m_bitmap_queue;
    private     Queue<String>     m_image_queue;


    // delay before the splash screen is hidden
    private long SPLASH_DISPLAY_LENGHT;

    //---------views-----------------

    GLSurfaceView m_gl_view;

    private FirstScreenMenu m_first_screen_menu;

    private View             m_textures_panel;
    private TexturePanelMaker m_textures_maker;
    private SlidingView m_textures_slider;


    private HistoryMaker m_history_maker;
    private SlidingView   m_history_slider;

    //----------------------------------
    //          activity events
    //----------------------------------

    public void onResetParameters() {
        showCaptionOnTheUIThread(R.string.ios_reset_len5);
        // The deselection touches views, so it is posted to the UI thread and runs only when menu
        // 10 is active and the slider exists.
        if(HandyPhotoLib.getActiveMenu() == 10 && m_textures_slider!=null)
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

        // While a long operation runs, every touch is consumed but nothing is queued, so the GL
        // side sees no events until it finishes.
        if (isLongOperationStarted())
        {
            return true;
        }

        int action = event.getActionMasked();
        if(action==MotionEvent.ACTION_DOWN) {
            // A down outside the open history panel only closes it; the event is swallowed and
            // never reaches the queue.
            getAvailableSpace();
            if(hideHistoryIfNeeded(event.getRawX(), event.getRawY()))return  true;
        }

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE ||
                action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_POINTER_DOWN ||
                action == MotionEvent.ACTION_POINTER_UP) {

            int pointer_count = event.getPointerCount();
            int index = event.getActionIndex();

            // Pointer down and up queue just the pointer at the action index. All other actions
            // queue one event per pointer, each carrying the full pointer count.
            for (int i = 0; i < pointer_count; ++i) {
                if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP)
                    if (i != index) continue;

                TouchEvent e = new TouchEvent(event.getPointerId(i), action, (int) event.getX(i), (int) event.getY(i), pointer_count);
                addToQueue(e);
                // For pointer up only one event is queued, so OnFinishZoom runs once per lifted
                // pointer.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) OnFinishZoom();
            }

        }
        // Always true so the view keeps getting the rest of the gesture.
        return true;
    }




    //------------------------------
    //           splash view
    //-----------------------------
    void showSplashScreen() {
        ViewGroup v = (ViewGroup)findViewById(R.id.splashView);
        // Inflates only into an empty container, so repeated calls add no second splash.
        if(v != null && v.getChildCount() == 0) {
            inflateSplashView();
        }
    }

    void autohideSplashScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Handler is created inside the UI runnable, so it binds to the main looper.
                // The splash is hidden after SPLASH_DISPLAY_LENGHT milliseconds.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run(){
                        View v = findViewById(R.id.splashView);
                        if(v==null) return;
                        SystemOperations.d("!! hideSplashScreen");
                        // The fade-out starts, but the view is hidden and removed right away.
                        v.startAnimation(getAnimation(R.anim.fade_out, 300L));
                        v.setVisibility(View.GONE);
                        FrameLayout fl = (FrameLayout) findViewById(R.id.parentView);
                        fl.removeView(v);
                    }
                }, SPLASH_DISPLAY_LENGHT);
            }
        });
    }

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


    private View inflate(int layoutID, ViewGroup parent, boolean clearParent){
        // The layout is inflated without attaching and then added. The returned view is the
        // inflated root, not the parent.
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
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onOpenSelected();
            }
        });
    }

    private void onOpenSelected() {
        // The save prompt is skipped whenever m_after_save_action is anything other than
        // KNoAction. performAfterSaveAction relies on this: it calls back here before resetting
        // the action.
        if (!HandyPhotoLib.needToSave() ||
                m_after_save_action != NextAction.KNoAction) {
            openPictureFromLibrary();
        }
        else
        {
            showNeedToSaveWarning(NextAction.KOpenNewImage);
        }
    }

    public void showSaveImageDialog(){
        Intent intent = new Intent(this, DialogSave.class);
        intent.putExtra("format", m_session.options.imageType);
        startActivityForResult(intent, 502);
        // Device type 0 gets the save-dialog animation; every other type fades in.
        int animID = (Device.getType(this) == 0)?R.anim.dialog_save_show:R.anim.fade_in;
        overridePendingTransition(animID, 0);
    }

    private void showFileExistWarning(Bundle options) {
        Intent intent = new Intent(this, DialogYesNo.class);
        intent.putExtra("Text", getString(R.string.dlg_warning_text));
        intent.putExtras(options);
        startActivityForResult(intent, 510);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private File getSaveImagePath(String path) {
        String ext = getExtension(m_session.options.imageType);
        File f = FileUtil.getUniqueFile(path, m_session.name + ext);
        return f;
    }

    private boolean allowFileNaming() {
        return Settings.getShowFileNameDialog(this, false);
    }

    private void showEnterFileNameDialog(Bundle options) {
        File file = getSaveImagePath(SystemOperations.getSaveFolderPath());
        String fileName = file.getName();
        Intent intent = new Intent(this, DialogEnterFileName.class);
        intent.putExtras(options);
        // The suggested name is offered without its extension.
        intent.putExtra("Filename", SystemOperations.stripExtension(fileName));
        startActivityForResult(intent, 509);
    }


    public enum NextAction {KNoAction, KCloseApp, KOpenNewImage,
            KOpenNewImageFromGallery, KOpenNewImageFromCamera};

    private NextAction m_after_save_action;
    private boolean m_after_save_action_performed;

    public NextAction getAfterSaveAction(){
        return m_after_save_action;
    }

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
        // These must come after the dispatch above. Resetting first would make onOpenSelected ask
        // to save again.
        m_after_save_action_performed = true;
        m_after_save_action = NextAction.KNoAction;
    }


    public void showNeedToSaveWarning(NextAction action){
        Intent intent = new Intent();
        intent.setClass(this, DialogYesNo.class);
        intent.putExtra("Text", getString(R.string.ios_do_you_want_to_save_the_changes_len32));

        // Stored before the dialog starts so the result handler and the later save can read it.
        m_after_save_action = action;
        m_after_save_action_performed = false;

        startActivityForResult(intent, 504);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    protected void showNeedToApplyChangesDialog(){
        // After a save-triggered action the apply dialog is skipped once. The post-apply list is
        // cleared and the flag is reset so the next call asks normally.
        if (m_after_save_action_performed) {
            HandyPhotoLib.clearPostApplyActionList();
            setLongOperationFinished();
            m_after_save_action_performed = false;
        }
        else {
            if (isMainMenuVisible()){
                // With the main menu showing, no dialog is shown and the result is delivered as if
                // the user declined.
                onActivityResult(505, RESULT_CANCELED, null);
            }
            else{
                Intent intent = new Intent();
                intent.setClass(this, DialogYesNo.class);
                intent.putExtra("Text", getString(R.string.ios_would_you_like_to_apply_the_changes_len36));
                startActivityForResult(intent, 505);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }
    }

    /**
     * Must run on the GL thread. Sizes 1, 2 and 3 divide each side by 2, 4 and 8 with integer
     * division, e.g. 3000x2001 at size 2 gives 750x500. Any other value keeps full size.
     */
    private ResUtils.Size resolveImageSize(int sizeType) {

        verifyGlThread();

        int w = HandyPhotoLib.getImageWidth();
        int h = HandyPhotoLib.getImageHeight();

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

    public void saveImage(final  File file, final Bundle options){
        // Progress, save, finish and the follow-up action all run in this order on the GL thread.
        // The follow-up action therefore runs only after the file is written.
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
        verifyGlThread();

        if (HandyPhotoLib.hasTemporaryChanges()) {
            applyChanges();
        }
        ResUtils.Size size = resolveImageSize(sizeType);
        HandyPhotoLib.saveImage(file.getAbsolutePath(), imageType, size.width, size.height);

        new SingleMediaScanner(this, file);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showFileSaved();
            }
        });
        flurrySavedImageEvent("Gallery");
    }

    public void sendImage(Intent intent, int imageType, int sizeType){
        verifyGlThread();

        // A null intent returns before any file is written.
        if(intent==null)return;

        // The shared file goes to the share folder, named after the session plus the extension for
        // the chosen type.
        File file = getSaveImagePath(SystemOperations.getShareFolderPath());
        saveImage(file, imageType, sizeType);
        Uri uri;
        // From Android N on, a content URI from FileProvider is sent with read permission granted.
        // Earlier versions get a plain file URI. setFlags replaces any flags the intent already
        // had.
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
        m_queue.add(e);
    }

    public synchronized TouchEvent getFromQueue(){
        return m_queue.poll();
    }


    /**
     * Adding a bitmap or image path also starts GL view setup on the UI thread.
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
     * Both load queues are checked under the same lock, so the answer is consistent across them.
     */
    public synchronized boolean isLoadQueueEmpty(){
        return m_image_queue.isEmpty()&&m_bitmap_queue.isEmpty();
    }



    //------------------------------------------------------------------------
    //                                   History
    //------------------------------------------------------------------------

    View               m_btn_history;

    private boolean m_main_menu_openned;

    private void onHistorySelected(){
        // Toggles: an open history closes; otherwise it opens only while the undo/redo panel is
        // visible.
        if(m_history_slider!=null&&m_history_slider.isOpened()){
            hideHistory();
        } else{
            int vis = findViewById(R.id.UndoRedoPanel).getVisibility();
            SystemOperations.d("Visibility "+(vis==View.VISIBLE));
            if(vis!=View.VISIBLE)return;
            // The UI stays locked until the slider reports that it expanded or collapsed.
            lockUi();
            fillHistory();

            showHistory();
        }
    }

    private void showHistory(){
        m_gl_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                HandyPhotoLib.doAction(PEAction.KHideToolMenu);
            }
        });
        m_history_slider.showItemsWithAnimation();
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
        // The tool menu is restored only when the main menu is not open.
        if(!m_main_menu_openned)
        m_gl_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                HandyPhotoLib.doAction(PEAction.KShowToolMenu);
            }
        });
    }

    protected void showHistoryButton(){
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


        // A fresh slider and maker are built each time the history opens.
        m_history_slider = new SlidingView(getApplicationContext());
        m_history_maker = new HistoryMaker(this);
        m_history_maker.fillHistory(m_history_slider);
    }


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
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The previous maker is recycled before it is replaced.
                if(m_textures_maker!=null)m_textures_maker.recycle();
                m_textures_maker = new TexturePanelMaker(ViewCommon.this);
                if(m_textures_panel == null){
                    m_textures_panel = findViewById(R.id.TexturesPanel);
                }

                // Panel and slider are looked up once and reused on later calls.
                if(m_textures_slider==null) m_textures_slider = (SlidingView) m_textures_panel.findViewById(R.id.texturesList);
                m_textures_maker.fillTexturesPanel(m_textures_slider, 1, bgs);
                m_textures_slider.deselectAllExceptOne(currentIndex);

                // A result of 0.0 from this action puts wait cursors on the textures.
                if (HandyPhotoLib.doAction(PEAction.KIsExpansionFilesExist) == 0.0) {
                    disableTextures(m_textures_slider);
                }

            }
        });
    }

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


    private int getVisibleTexturesCount(boolean isLandscapeMode){

        boolean isTablet = isThisATablet();
        boolean isSmallTablet  =  isThisASmallTablet();
        // Large tablets always show 4 textures; other devices show 3 in landscape and 4 in
        // portrait.
        return (isTablet && !isSmallTablet )? 4: isLandscapeMode?3:4;

    }



    //shows the textures panel with the given texture selected
    protected    void    showTexturesPanel (final int currentIndex)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Point size = getDisplaySize();
                // When the panel is already visible, it is only scrolled; currentIndex is not
                // applied in this branch.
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
        // Visibility is checked on the calling thread before the hide is posted.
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
        if(m_textures_slider==null)return;
        // On the main thread the items are removed at once; from any other thread the removal is
        // posted.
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



}
