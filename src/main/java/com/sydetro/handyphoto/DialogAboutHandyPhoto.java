/*
 * Shows an about screen as an activity: it fills in the version label, stretches spacer views to
 * fill the free screen height, applies fonts, and closes from the close button or the transparent
 * backdrop. Social buttons hand off to HandyPhotoSocial with request code 503. A RESULT_OK for
 * that code comes back through onActivityResult, which then starts the intent stored in
 * DialogSaveOpen.ResolvedIntent. openWebPage is what the dialog click listeners call for web
 * links, and close() ends through finish, which adds the exit transition.
 */
package com.sydetro.handyphoto;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sydetro.handyphoto.utils.Fonts;

public class DialogAboutHandyPhoto extends FeedbackActivity implements View.OnTouchListener, View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_about);
        // Runs after setContentView because it reads and rewrites the tvVersion text from the
        // inflated layout.
        refreshVersionLabel();
        // Only schedules the spacing pass; the resize itself happens after the first layout.
        recalcMargins();
        findViewById(R.id.btnCloseAbout).setOnClickListener(this);
        findViewById(R.id.dlgDialogLayout).setOnTouchListener(this);
        findViewById(R.id.dlgTransparentLayout).setOnTouchListener(this);
        // The light face goes onto the whole content tree first and the caption gets the thin face
        // afterwards; swapping the two calls would leave the caption light.
        Fonts.applyFontToViewHierarchy( (ViewGroup)( findViewById(android.R.id.content)),
                Fonts.get(this, "fonts/Roboto-Light.ttf") );
        ( (TextView)( findViewById(R.id.aboutCaption) ) ).setTypeface( Fonts.get( this, "fonts/Roboto-Thin.ttf" ) );
    }

    /**
     * Treats the layout text as a template: "%@" is replaced by the installed versionName and "
     * (68)" is appended, so "Version %@" with versionName 2.1 becomes "Version 2.1 (68)". If the
     * package lookup fails, the label keeps its layout text and the error is logged.
     */
    private void refreshVersionLabel()
    {
        TextView txtVer = (TextView)findViewById(R.id.tvVersion);
        if( txtVer != null )
        {
            String strAppShortVersion = (String) txtVer.getText();
            try
            {
                strAppShortVersion = strAppShortVersion.replace("%@",
                        getPackageManager().getPackageInfo( getPackageName(), 0).versionName);
                strAppShortVersion += " (68)";
                txtVer.setText( strAppShortVersion );
            }
            catch( PackageManager.NameNotFoundException ex )
            {
                SystemOperations.e( "refreshVersionLabel " + ex);
                ex.printStackTrace();
            }
        }
    }

    // Spreads the free screen height evenly over the children tagged "separator"
    private void recalcMargins()
    {
            final ViewGroup list = (ViewGroup)findViewById(R.id.dlgDialogLayout);
            // Posted so it runs after the layout pass; before that getHeight() on the list would
            // still be 0 and the whole screen would look free.
            list.post(new Runnable() {
                @Override
                public void run() {
                    // Starts from a 48dp reserve converted to pixels, for example 96px at density
                    // 2.0; the free space is the screen height minus this reserve and the list
                    // height.
                    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
                    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int screenHeight = size.y;
                    // Example: screen 1920, list 1500 and reserve 96 leave 324 free pixels; if
                    // list plus reserve already reaches the screen height, -1 marks that nothing
                    // is added.
                    if(height+list.getHeight()<screenHeight)
                    {
                        height=screenHeight-(height+list.getHeight());
                    }
                    else
                    {
                        height=-1;
                    }
                    int separatorsCount=0;
                    for (int i = 0; i < list.getChildCount(); i++) {
                        Object tag = list.getChildAt(i).getTag();
                        if (tag != null)
                        {
                            if(tag.equals("separator"))
                            {
                                separatorsCount++;
                            }
                        }
                    }
                    // The free pixels are split by integer division, so 324 over 5 separators adds
                    // 64 to each and the remaining 4 are dropped.
                    if(height>0)
                    {
                        for (int i = 0; i < list.getChildCount(); i++) {
                            View nextChild = list.getChildAt(i);
                            Object tag = nextChild.getTag();
                            if (tag != null)
                            {
                                if(tag.equals("separator"))
                                {
                                    // Adds to the current layout height rather than setting it, so
                                    // each further run of this pass grows the separators again.
                                    nextChild.getLayoutParams().height += (height / separatorsCount);
                                }
                            }
                        }
                    }
                    // Needed because changing a LayoutParams height alone does not trigger a new
                    // measure.
                    list.requestLayout();

                }
            });
    }

    @Override
    public void onClick(View v)
    {
        // Each social action passes request code 503 so its result returns to onActivityResult
        // below.
        int id = v.getId();
        if (id == R.id.btnHandyPhotoFacebook)
        {
            HandyPhotoSocial.likeUsOnFacebook(this, 503);
        }
        else if (id == R.id.btnHandyPhotoTwitter)
        {
            HandyPhotoSocial.followUsOnTwitter(this, 503);
        }
        else if (id == R.id.btnVisitWebsite)
        {
            HandyPhotoSocial.visitWebsite(this, 503);
        }
        else if (id == R.id.btnEmailUs)
        {
            HandyPhotoSocial.emailUs(this, 503);
        }
        else if (id == R.id.btnCloseAbout)
        {
            close();
        }
    }

    /**
     * Opens the URL in whatever activity handles ACTION_VIEW; when none resolves it does nothing,
     * instead of letting startActivity throw ActivityNotFoundException.
     */
    public void openWebPage(String url) {

        Uri webpage = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }

    }

    @Override
    public void finish()
    {
        // The transition call follows super.finish so the show_tutorials and hide_tutorials
        // animations replace the default exit animation.
        super.finish();
        overridePendingTransition(R.anim.show_tutorials, R.anim.hide_tutorials);
    }

    private void close() {
        // Sets the result before finishing, so a caller waiting for a result sees RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on the dialog body are taken without action; only the transparent backdrop
        // closes, and it does so on the first event it receives, such as ACTION_DOWN.
        if (v == findViewById(R.id.dlgDialogLayout)) {

        } else if (v == findViewById(R.id.dlgTransparentLayout))
        {
            close();
        }

        // Returning true consumes every event, so touches on either layout are not passed on.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only a successful result for request code 503 starts the intent held in
        // DialogSaveOpen.ResolvedIntent; other codes and results are ignored.
        if(requestCode==503 && resultCode==RESULT_OK)
        {
            startActivity(DialogSaveOpen.ResolvedIntent);
        }
    }

}
