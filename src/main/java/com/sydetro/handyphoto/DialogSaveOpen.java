/*
 * Shows a chooser of activities that can handle a caller-supplied action intent, and reports the
 * choice through the activity result plus the static ResolvedIntent and ClickedItem fields.
 * onCreate first reads the extras and then tries a default remembered in shared preferences; if
 * that default is still usable, the activity finishes at once. Otherwise it queries the package
 * manager, filters the candidates and sorts them by a per-component click count. It then lays out
 * paged buttons four to a page, with a save-to-gallery button first in save mode. A click bumps
 * that count, optionally stores the default, and finishes.
 */
package com.sydetro.handyphoto;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sydetro.handyphoto.utils.Fonts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DialogSaveOpen extends FeedbackActivity implements OnTouchListener, OnClickListener
{
    /**
     * Extra keys shared with createDialog; the header extras hold resource ids, where 0 or less
     * keeps the layout's own header.
     */
    public static String KActionIntentKey   = "ACTION_INTENT";
    public static String KDialogHeaderRes   = "DIALOG_HEADER_RES";
    public static String KDialogHeaderIconRes = "DIALOG_HEADER_ICON_RES";
    public static String KIntentRequestCode = "INTENT_REQUEST_CODE";
    /**
     * Private, so only createSaveDialog can switch the dialog into save mode.
     */
    private static final String KSaveDialog = "IS_SAVE_DIALOG";

    /**
     * One preferences file holds two kinds of entries: click counts keyed by package plus class
     * name, and remembered defaults keyed by the Save/Open prefix plus the intent action plus
     * KPackageName or KClassName.
     */
    private final String KPrefsName    = "DialogOpenPreferences";
    private final String KPackageName  = "PackageName";
    private final String KClassName    = "ClassName";

    private final String KDialogSave = "Save";
    private final String KDialogOpen = "Open";

    /**
     * Stored as both the package and the class value of a remembered default;
     * openWithDefaultActivity recognises it by the package value only, and only in save mode.
     */
    public static final String KSaveToGallery = "SaveToGallery";
    public static final int KSaveToGalleryItem = 1;

    private boolean m_is_save_dialog;
    private Intent m_action_intent;

    /**
     * Reset to -1 whenever the dialog opens and again once the chooser is shown; set to
     * KSaveToGalleryItem only by saveToGallery, so the caller can tell a gallery save from an app
     * choice.
     */
    public static int ClickedItem;
    
    /**
     * The action intent with the chosen component set, assigned just before finishing with
     * RESULT_OK by a remembered default or a click; cleared to null when the chooser stays on
     * screen.
     */
    public static Intent ResolvedIntent;

    private SharedPreferences preferences;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Must run first: it loads the action intent, save flag and preferences that
        // openWithDefaultActivity reads.
        initDialog();
        // When a default was applied the activity has already finished, so no views are built.
        if ( openWithDefaultActivity() ) {
            return;
        }
        initOnTouchListeners();
        inflateWithButtons();
        
        Typeface light = Fonts.get( this, "fonts/Roboto-Light.ttf" );
        Typeface medium = Fonts.get( this, "fonts/Roboto-Medium.ttf" );
        ViewGroup mainContent = (ViewGroup)findViewById( android.R.id.content );
        Fonts.applyFontToViewHierarchy( mainContent, light );
        
        TextView tv = (TextView)findViewById( R.id.openWithHeaderText );
        
        tv.setTypeface( medium );
        
        // On phones the header text is capped at 150dp.
        if ( ! ViewCommon.isThisATablet( this ) ) {
            tv.setMaxWidth( (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 150,
                    getResources().getDisplayMetrics() ) );
        }        
    }

    @Override
    public void finish()
    {       
        super.finish();      
        // Runs after every way out of this dialog, including the auto-finish paths.
        FirstScreenMenu.FinishLongOperation();
    }

    private void initDialog()
    {
        Intent intent = getIntent();
        Bundle inputExtras = intent.getExtras();
        Object object = inputExtras.get( KActionIntentKey );
        // A missing or non-Intent extra becomes an empty Intent, whose null action then takes part
        // in the preference keys.
        m_action_intent = object instanceof Intent ? (Intent)object : new Intent();
        // The layout has to be set before the header views below can be looked up.
        setContentView( R.layout.dialog_open );
        m_is_save_dialog = getIntent().getBooleanExtra( KSaveDialog, false );
        
        int headerid = getIntent().getIntExtra( KDialogHeaderRes, 0 );
        int headerIconId = getIntent().getIntExtra( KDialogHeaderIconRes, 0 );
        
        if ( headerid > 0 ) {
            ((TextView)findViewById( R.id.openWithHeaderText ) ).setText( headerid );
        }
        if ( headerIconId > 0 ) {
            ((ImageView)findViewById( R.id.openWithHeaderIcon ) ).setImageResource( headerIconId );
        }
        
        preferences = getSharedPreferences( KPrefsName, Context.MODE_PRIVATE );
        // Clears any value left over from the previous use of this static.
        ClickedItem = -1;
    }

    private boolean dontAskAgainSelected()
    {
        CheckBox view = (CheckBox)findViewById( R.id.checkBoxDontShowAgain );
        // A layout without the checkbox counts as not ticked.
        return view != null && view.isChecked();
    }

    // Uses the activity remembered via "don't ask again", if it is still usable.
    private boolean openWithDefaultActivity()
    {
        String defaultPackage;
        String defaultClass;
        // Key example: a save dialog for action X reads "Save" + X + "PackageName" and "Save" + X
        // + "ClassName"; both must exist for a default to apply.
        String prefix = ( m_is_save_dialog ) ? KDialogSave : KDialogOpen;
        defaultPackage = preferences.getString( prefix + m_action_intent.getAction() + KPackageName, null );
        defaultClass = preferences.getString( prefix + m_action_intent.getAction() + KClassName, null );

        if ( defaultPackage == null || defaultClass == null ) {
            return false;
        }

        if ( m_is_save_dialog && defaultPackage.equals( KSaveToGallery ) )
        {
	        // saveToGallery sets the result and finishes, so the caller sees the same outcome as a
	        // tap on the gallery button.
	        saveToGallery( m_action_intent );
	        return true;
	    }
                                 
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo( defaultPackage, PackageManager.GET_META_DATA );
            // A remembered app that is gone, disabled or protected by a permission this app lacks,
            // or whose activity is gone or not exported, falls back to the chooser; the stored keys
            // are left in place.
            if ( appInfo == null || !appInfo.enabled || !checkPermission( this, appInfo.permission ) ) {
                return false;
            }
            // A class that no longer exists makes getActivityInfo throw NameNotFoundException,
            // which is caught below.
            if ( !getPackageManager().getActivityInfo( new ComponentName( defaultPackage, defaultClass ), 0 ).exported ) {
                return false;
            }
        } catch ( NameNotFoundException e ) {
            SystemOperations.e( "openWithDefaultActivity " + e );
            return false;
        }

        // Setting the component makes the intent explicit, so the caller can launch it without any
        // further choice.
        m_action_intent.setClassName( defaultPackage, defaultClass );
        ResolvedIntent = m_action_intent;
        setResult( Activity.RESULT_OK );
        finish();
        return true;
    }

    private void initOnTouchListeners()
    {       
        // Touches on the transparent area outside the dialog cancel it; see onTouch.
        findViewById( R.id.dlgTransparentLayoutOpen ).setOnTouchListener( this );
    }

    private void inflateWithButtons()
    {
        PageView pageView = (PageView)findViewById( R.id.pageViewRoot );
        pageView.removeAllPages();
        pageView.makePageSubItemsTouchable( 1 );

        List<ResolveInfo> itemsToDraw;
        PackageManager pManager = getPackageManager();

        // Only activities matching the action intent are offered; GET_RESOLVED_FILTER also asks
        // for the matching filter.
        itemsToDraw = pManager.queryIntentActivities( m_action_intent, PackageManager.GET_RESOLVED_FILTER );

        // Sorting happens before filtering, and filter keeps the order, so buttons appear from
        // highest to lowest priority.
        ItemWithPriority<ResolveInfo>[] itemsWithPriority = filter( getItemsWithPriority( itemsToDraw ) );

        int buttonsCount = itemsWithPriority.length;

        if ( m_is_save_dialog ) {
            // The gallery button takes a slot of its own, which affects the grid size and the page
            // count.
            buttonsCount++;
        }

        boolean isTablet = ViewCommon.isThisATablet( this );
        int buttonWidth = (int)getResources().getDimension( R.dimen.settings_button_width );
        int buttonHeight = (int)getResources().getDimension( R.dimen.settings_button_height );
        int leftRightMargin = (int)getResources().getDimension( R.dimen.settings_button_left_right_margin );
        int topBottomMargin = (int)getResources().getDimension( R.dimen.settings_button_top_bottom_margin );

        // Phones use a 2x2 grid; tablets use one row of up to four.
        int rows = isTablet ? 1 : 2;
        int cols = isTablet ? 4 : 2;

        // Examples: a tablet with 2 buttons gives 1x2 and with 6 buttons gives 1x4; a phone with 2
        // buttons gives 1x2 and with 3 or more gives 2x2. The page count comes from
        // initIndicators.
        if ( isTablet && buttonsCount < 4 ) {
            cols = buttonsCount;
        }
        else
        if ( buttonsCount < 3 ) {
            rows = 1;
        }

        // Example: buttons 100 wide with margin 8 in 2 columns give a page width of (100 + 16) * 2
        // = 232.
        int pageWidth = ( buttonWidth + leftRightMargin * 2 ) * cols;
        int pageHeight = ( buttonHeight + topBottomMargin * 2 ) * rows;

        pageView.setPageSize( pageWidth, pageHeight );
        LayoutParams lp = pageView.getLayoutParams();
        lp.width = pageWidth;
        lp.height = pageHeight;
        pageView.setLayoutParams( lp );
        
        // buttonsCount includes the gallery button, which decides the single-button auto-pick
        // inside.
        addOpenWithButtons( pageView, itemsWithPriority, buttonsCount );
        initIndicators( pageView, buttonsCount );
    }
    
    private void initIndicators( final PageView pageView, int buttonsCount )
    {
    	final ViewGroup indicators = (ViewGroup)findViewById( R.id.dialogIndicatorsView );
    	// One indicator per page of four buttons, rounded up; for example, 5 buttons make 2 pages
    	// and 4 buttons make 1.
    	int pagesCount = (int)Math.ceil( 1f * buttonsCount / 4 );
    	addIndicators( indicators, pagesCount );
        pageView.setOnPageScrollListener( new PageView.OnPageScrollListener() {
            
            @Override
            public void visiblePagesChanged( int[] visiblePagesNumbers, int pagesPerScreen )
            {
            	// All indicators are cleared first, then only the visible pages are marked, so a
            	// page that scrolled away loses its mark.
            	int screenIndicatorsCount = indicators.getChildCount();
            	for ( int i = 0; i < screenIndicatorsCount; i++ ) {
            		indicators.getChildAt(i).setSelected( false );
            	}
            	
            	for ( int i = 0; i < visiblePagesNumbers.length; i++ ) {
            		indicators.getChildAt(visiblePagesNumbers[i]).setSelected( true );
            	}
            	indicators.invalidate();
            }
        } );
    }
    
    /**
     * Builds the Intent that launches this dialog in open mode; the caller starts it for a result
     * and then reads ResolvedIntent or ClickedItem.
     */
    public static Intent createDialog( Context ctx, Intent actionIntent, int headerRes, int headerIconRes )
    {
        Intent dialog = new Intent().setClass( ctx, DialogSaveOpen.class );
        dialog.putExtra( KActionIntentKey, actionIntent );
        dialog.putExtra( KDialogHeaderRes, headerRes );
        dialog.putExtra( KDialogHeaderIconRes, headerIconRes );
        return dialog;
    }
    
    /**
     * Same as createDialog, plus the flag that adds the gallery button and drops this app's own
     * activities.
     */
    public static Intent createSaveDialog( Context ctx, Intent actionIntent, int headerRes, int headerIconRes )
    {
        Intent dialog = createDialog( ctx, actionIntent, headerRes, headerIconRes );
        dialog.putExtra( KSaveDialog, true );
        return dialog;
    }
    
    private void addOpenWithButtons( PageView pageView, ItemWithPriority<ResolveInfo>[] itemsToDraw, int buttonsCount )
    {
        LayoutInflater viewInflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        PackageManager pManager = getPackageManager();

        ViewGroup saveGroup = null;
        
        int pageWidth = pageView.getPageWidth();
        int pageHeight = pageView.getPageHeight();
        
        // In save mode the gallery button occupies slot 0 of the first page.
        if ( m_is_save_dialog ) {
            saveGroup = createPage( this, pageWidth, pageHeight );
            addSaveToGalleryButton( viewInflater, pageView, saveGroup );
        }

        int itemOrder = 0;

        if ( m_is_save_dialog ) {
            // Starting at 1 puts the first app button in slot 1 (top-right on phones), next to the
            // gallery button.
            itemOrder++;
        }

        // In save mode the app buttons continue on the gallery page; in open mode the first page
        // is only created when the first button needs it.
        ViewGroup buttonsGroup = saveGroup;
        View lastChild = null;
        
        for ( ItemWithPriority<ResolveInfo> itemWithPriority : itemsToDraw ) {                        
            ResolveInfo itemToDraw = itemWithPriority.item;
            ActivityInfo activityInfo = itemToDraw.activityInfo;
            String label = activityInfo.loadLabel( pManager ).toString();
            Drawable icon = activityInfo.loadIcon( pManager );

            View activityButton;
            activityButton = createButton( viewInflater, pageView, itemOrder++, icon, label, this );

            if ( buttonsGroup == null ) {
                buttonsGroup = createPage( this, pageWidth, pageHeight );
            }

            // A page is full at four children; it is handed to the pager and a fresh one started,
            // so page breaks match buttonNum % 4 in createButton.
            if ( buttonsGroup.getChildCount() > 3 ) {
                pageView.addView( buttonsGroup );
                buttonsGroup = createPage( this, pageWidth, pageHeight );
            }
                               
            buttonsGroup.addView( activityButton );
            activityButton.setTag( itemWithPriority );
            
            lastChild = activityButton;
        }

        // The last, partly filled page is added here, because the loop only adds pages once they
        // are full.
        if ( buttonsGroup != null && buttonsGroup.getChildCount() > 0 ) {
            pageView.addView( buttonsGroup );
        }
        
        // With exactly one app and no gallery button, that app is picked automatically. In save
        // mode with no apps the count is 1 but lastChild is null, so the chooser still shows the
        // gallery button.
        if ( buttonsCount == 1 && lastChild != null ) {
        	onClick(lastChild);
        	return;
        }
        // Only reached when the chooser stays open; clears statics that could still hold a
        // previous dialog's answer.
        ResolvedIntent = null;
        ClickedItem = -1;
    }

    private <Item> ItemWithPriority<Item>[] getItemsWithPriority( List<Item> itemsCollection )
    {
        @SuppressWarnings( "unchecked" )
        ItemWithPriority<Item>[] itemsWithPriority = new ItemWithPriority[itemsCollection.size()];

        int num = 0;
        for ( Item item : itemsCollection ) {
            ItemWithPriority<Item> itemWithPriority = new ItemWithPriority<Item>();
            itemWithPriority.item = item;
            itemWithPriority.priority = getItemPriority( item );
            itemsWithPriority[num++] = itemWithPriority;
        }

        // Arrays.sort on objects is stable, so items of equal priority keep the package manager's
        // order.
        Arrays.sort( itemsWithPriority );

        return (ItemWithPriority[])itemsWithPriority;
    }

    private ItemWithPriority<ResolveInfo>[] filter( ItemWithPriority<ResolveInfo>[] itemsWithPriority )
    {
        List<ItemWithPriority<ResolveInfo>> resultList = new ArrayList<ItemWithPriority<ResolveInfo>>( itemsWithPriority.length );
        for ( ItemWithPriority<ResolveInfo> resolveInfoItem : itemsWithPriority ) {
            ResolveInfo resolveInfo = resolveInfoItem.item;
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            // Drops disabled or unexported activities and those guarded by a permission this app
            // does not hold.
            if ( !activityInfo.enabled || !activityInfo.exported || !checkPermission( this, activityInfo.permission ) ) {
                continue;
            }
            // In save mode this app's own activities are never offered.
            if ( activityInfo.packageName.contentEquals( getPackageName() ) && m_is_save_dialog ) {
                continue;
            }
            resultList.add( resolveInfoItem );
        }
        return resultList.toArray( new ItemWithPriority[resultList.size()] );
    }

    private <Item> int getItemPriority( Item item )
    {
        if ( item instanceof ResolveInfo ) {
            ActivityInfo activityInfo = ( (ResolveInfo)item ).activityInfo;
            // This app's own activities always rank first; onClick never increments this value, so
            // it cannot wrap around.
            if ( activityInfo.packageName.contentEquals( getPackageName() ) ) {
                return Integer.MAX_VALUE;
            }
            else {
                // The click count that onClick stores under the same package-plus-class key; 0 for
                // an activity never chosen.
                return preferences.getInt( activityInfo.packageName + activityInfo.name, 0 );
            }
        }
        else {
            return 0;
        }
    }

    private boolean checkPermission( Context ctx, String permission )
    {
        // A null permission means the component is unprotected.
        if ( permission == null ) {
            return true;
        }
        return ctx.checkCallingOrSelfPermission( permission ) == PackageManager.PERMISSION_GRANTED;
    }

    private View createButton( LayoutInflater viewInflater, ViewGroup viewParent, int buttonNum, Drawable icon, String buttonText, OnClickListener clickListener )
    {
        // Inflated against the parent without attaching it, so the XML layout params are kept;
        // they are then rebuilt to suit the page type.
        View activityButton = viewInflater.inflate( R.layout.dialog_button, viewParent, false );
        activityButton.setOnClickListener( clickListener );
        ((ImageView)activityButton.findViewById( R.id.btnIcon )).setImageDrawable( icon );
        ((TextView)activityButton.findViewById( R.id.btnCaption )).setText( buttonText );

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)activityButton.getLayoutParams();

        MarginLayoutParams newLp;
        
        if ( ViewCommon.isThisATablet( this ) ) {
            newLp = new LinearLayout.LayoutParams( lp );
        }
        else {
            // Phones place four buttons per page in a 2x2 grid
            newLp = new RelativeLayout.LayoutParams( lp );
            // Slot positions on a phone page: 0 top-left, 1 top-right, 2 bottom-left, 3
            // bottom-right. For example, button 5 gives 5 % 4 = 1 and goes top-right on the second
            // page.
            switch ( buttonNum % 4 ) {
            case 1:
                ((RelativeLayout.LayoutParams)newLp).addRule( RelativeLayout.ALIGN_PARENT_TOP );
                ((RelativeLayout.LayoutParams)newLp).addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
                break;
            case 3:
                ((RelativeLayout.LayoutParams)newLp).addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
                ((RelativeLayout.LayoutParams)newLp).addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
                break;
            case 2:
                ((RelativeLayout.LayoutParams)newLp).addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
                ((RelativeLayout.LayoutParams)newLp).addRule( RelativeLayout.ALIGN_PARENT_LEFT );
                break;
            case 0:
                ((RelativeLayout.LayoutParams)newLp).addRule( RelativeLayout.ALIGN_PARENT_TOP );
                ((RelativeLayout.LayoutParams)newLp).addRule( RelativeLayout.ALIGN_PARENT_LEFT );
                break;
            }
        }

        // Margins are copied explicitly so that each button keeps the spacing from its XML.
        newLp.leftMargin = lp.leftMargin;
        newLp.rightMargin = lp.rightMargin;
        newLp.topMargin = lp.topMargin;
        newLp.bottomMargin = lp.bottomMargin;
        activityButton.setLayoutParams( newLp );
        return activityButton;
    }

    private View createSaveToGalleryButton( LayoutInflater viewInflater, ViewGroup viewParent )
    {
        Drawable icon = getResources().getDrawable( R.drawable.open_btn_2 );
        final String buttonText = getResources().getString( R.string.ios_gallery_len7 );

       // The gallery button gets its own listener and no tag, so it never goes through onClick and
       // never changes click counts.
       return createButton( viewInflater, viewParent, 0, icon, buttonText, new OnClickListener() {
            @Override
            public void onClick( View v )
            {
                saveToGallery( m_action_intent );
            }
        } );
    }
    
    private void saveToGallery( Intent actionIntent )
    {
        // With the checkbox ticked, the gallery sentinel is stored under both keys, so the next
        // save dialog for this action skips the chooser.
        if ( dontAskAgainSelected() ) {
            Editor editor = preferences.edit();
            String prefix = ( m_is_save_dialog ) ? KDialogSave : KDialogOpen;

            editor.putString( prefix + actionIntent.getAction() + KPackageName, KSaveToGallery );
            editor.putString( prefix + actionIntent.getAction() + KClassName, KSaveToGallery );
            editor.commit();
        }
        ClickedItem = KSaveToGalleryItem;
        setResult( Activity.RESULT_OK );
        finish();
    }

    private void addSaveToGalleryButton( LayoutInflater viewInflater, ViewGroup viewParent, ViewGroup saveGroup )
    {
        View saveToGallery = createSaveToGalleryButton( viewInflater, viewParent );       
        
        // Without a page, the button goes straight into the parent.
        if ( saveGroup == null ) {
            viewParent.addView( saveToGallery );
        }
        else {       
            saveGroup.addView( saveToGallery );
        }

    }

    private ViewGroup createPage( Context ctx, int width, int height )
    {
        ViewGroup page;
        // Tablet pages are wrap-content horizontal rows; phone pages are fixed-size
        // RelativeLayouts, which lets the slot rules place buttons at the corners.
        if ( ViewCommon.isThisATablet( this ) ) {
            LinearLayout addFrame = new LinearLayout( ctx );
            addFrame.setLayoutParams( new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
            addFrame.setOrientation( LinearLayout.HORIZONTAL );
            page = addFrame;
        }
        else {
            RelativeLayout addFrame = new RelativeLayout( ctx );
            addFrame.setLayoutParams( new RelativeLayout.LayoutParams( width, height ) );
            page = addFrame;
        }
        page.setBackgroundColor( Color.TRANSPARENT );
        return page;
    }

    @Override
    public boolean onTouch( View v, MotionEvent event )
    {
        // Only the transparent backdrop cancels; every touch is reported as consumed.
        if ( v == findViewById( R.id.dlgTransparentLayoutOpen ) ) {
            setResult( Activity.RESULT_CANCELED );
            finish();
            overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
        }

        return true;
    }

    @Override
    public void onClick( View v )
    {
        if ( !( v.getTag() instanceof ItemWithPriority<?> ) ) {
            setResult( Activity.RESULT_CANCELED );
            finish();
        }

        @SuppressWarnings( "unchecked" )
        ItemWithPriority<ResolveInfo> itemWithPriority = (ItemWithPriority<ResolveInfo>)v.getTag();

        if ( !( itemWithPriority.item instanceof ResolveInfo ) ) {
            setResult( Activity.RESULT_CANCELED );
            finish();
        }

        // Reached for the app buttons tagged in addOpenWithButtons, and for the single-button
        // auto-pick.
        ResolveInfo resolveInfo = itemWithPriority.item;

        String packageName = resolveInfo.activityInfo.packageName;
        String className = resolveInfo.activityInfo.name;

        m_action_intent.setClassName( packageName, className );

        // Example: a count of 3 is stored as 4, so this app moves ahead of lower-count apps next
        // time; MAX_VALUE is kept as is, because adding 1 would wrap to a negative number.
        int newPriority = itemWithPriority.priority;

        if ( newPriority < Integer.MAX_VALUE ) {
            newPriority++;
        }

        Editor editor = preferences.edit();
        editor.putInt( packageName + className, newPriority );
        // With the checkbox ticked, this component is remembered for this mode and action, and
        // openWithDefaultActivity will use it next time.
        if ( dontAskAgainSelected() ) {
            String prefix = ( m_is_save_dialog ) ? KDialogSave : KDialogOpen;
            editor.putString( prefix + m_action_intent.getAction() + KPackageName, packageName );
            editor.putString( prefix + m_action_intent.getAction() + KClassName, className );
        }
        // commit writes synchronously, so the new count and default are saved before the activity
        // finishes.
        editor.commit();
        ResolvedIntent = m_action_intent;
        setResult( Activity.RESULT_OK );
        finish();
    }
    
    private void addIndicators( final ViewGroup parent, int pagesCount )
    {
    	// Existing indicators are cleared, so there is always exactly one indicator per page.
    	parent.removeAllViews();
    	for ( int i = 0; i < pagesCount; i++ ) {
    		parent.addView( createIndicator( parent.getContext() ) );
    	}
    }
    
    private View createIndicator( Context context )
    {
        ImageView indicator = new ImageView( context );
        indicator.setImageResource( R.drawable.indicator );

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
        int margin = (int)context.getResources().getDimension( R.dimen.help_page_indicators_left_right_margins );
        lp.setMargins( margin, 0, margin, 0 );  
        indicator.setLayoutParams( lp );        
        return indicator;
    }

    /**
     * Pairs a candidate with its sort priority; the button tag holds this object, so onClick can
     * read both the component and its current count.
     */
    private static class ItemWithPriority<Item> implements Comparable<ItemWithPriority<Item>>
    {
        Item item;
        int  priority;

        // Higher priority sorts first
        @Override
        public int compareTo( ItemWithPriority<Item> another )
        {
            // Example: priorities 5 and 2 give 2 - 5 = -3, so the item with priority 5 sorts
            // first; priorities here are 0 or more.
            return another.priority - priority;
        }
    }
}
