/*
 * Shows a yes/no prompt with optional text taken from the KEY_TEXT extra. Yes returns RESULT_OK
 * and no returns RESULT_CANCELED, both carrying the launching intent back. Back or a tap outside
 * the dialog returns RESULT_FIRST_USER, so callers can tell a dismissal apart from "no". Every
 * exit fades out and calls FinishLongOperation.
 */
package com.sydetro.handyphoto;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydetro.handyphoto.utils.Fonts;

public class DialogYesNo extends FeedbackActivity implements View.OnTouchListener, View.OnClickListener 
{
    public static final String KEY_TEXT = "Text";

    @Override
    public void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.dialog_yes_no );
        String text = getIntent().getStringExtra( KEY_TEXT );
        // Without the extra, the layout's default text is shown.
        if ( text != null ) {
            TextView txt = (TextView)findViewById(R.id.dialogText);
            txt.setText( text );
        }
        View yesButton = findViewById( R.id.btnYes );
        View noButton = findViewById( R.id.btnNo );
        findViewById( R.id.dlgTransparentLayoutYesNo ).setOnTouchListener( this );
        // The dialog body gets the same listener, so touches on it are consumed and do not dismiss
        // the dialog.
        findViewById( R.id.dlgDialogLayoutYesNo ).setOnTouchListener( this );
        yesButton.setOnClickListener( this );
        noButton.setOnClickListener( this );

        Typeface medium = Fonts.get( this, "fonts/Roboto-Medium.ttf" );
        ViewGroup mainContent = (ViewGroup)findViewById( android.R.id.content );
        Fonts.applyFontToViewHierarchy( mainContent, medium );
    }

   @Override
   public void finish()
   {       
       super.finish();
       overridePendingTransition( R.anim.fade_in, R.anim.fade_out );
       FirstScreenMenu.FinishLongOperation();
   }

    @Override
    public boolean onTouch( View v, MotionEvent event ) 
    {
        // Only touches on the backdrop dismiss the dialog; all touches are reported as handled.
        if ( v != findViewById( R.id.dlgDialogLayoutYesNo ) ) {
            if ( v == findViewById( R.id.dlgTransparentLayoutYesNo ) ) {
                setResult( Activity.RESULT_FIRST_USER );
                finish();
            }
        }
        return true;
    }

    @Override
    public void onBackPressed()
    {
        setResult( Activity.RESULT_FIRST_USER );
        finish();
    }

    @Override
    public void onClick( View v )
    {
        int id = v.getId();
        if ( id == R.id.btnYes ) {
            // Returning the launching intent lets the caller read back the extras it passed in.
            setResult( Activity.RESULT_OK, getIntent() );
            finish();
        }
        else if ( id == R.id.btnNo ) {
            setResult( Activity.RESULT_CANCELED, getIntent() );
            finish();
        }
    }
}
