/*
 * Shows an ad-free purchase dialog that can also carry an error: when the "IsError" extra is true,
 * the title becomes "Error" and the description takes the "ErrorString" extra. A touch on the
 * dialog or its backdrop, or the back button, closes it with RESULT_FIRST_USER and a fade
 * transition.
 */
package com.sydetro.handyphoto;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class DialogBuyAdFree extends Activity
        implements View.OnTouchListener
{
    // region Activity Overrides
    //---------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_buy_adfree);

        if(Boolean.valueOf(getIntent().getExtras().getBoolean("IsError")))
        {
            ((TextView) findViewById(R.id.txtTitleAdFree)).setText("Error");
            ((TextView) findViewById(R.id.txtDescrAdFree)).setText(getIntent().getExtras().getString("ErrorString"));
        }

        // Set dialog event handlers
        findViewById(R.id.dlgTransparentLayout).setOnTouchListener(this);
        findViewById(R.id.dlgDialogLayout).setOnTouchListener(this);
    }

    // Implemented interfaces
    //---------------------------------------------------------------------------------

    @Override
    public boolean onTouch(View v, MotionEvent event) {
    	// Touches inside the dialog body dismiss too, and RESULT_FIRST_USER lets the caller tell
    	// this dismissal apart from RESULT_OK or RESULT_CANCELED.
    	setResult(RESULT_FIRST_USER);
		finish();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        return true;
    }

    @Override
    public void onBackPressed(){
        // Mirrors onTouch so a back press returns the same result code instead of the default
        // RESULT_CANCELED.
        setResult(RESULT_FIRST_USER);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

	    // #endregion

}
