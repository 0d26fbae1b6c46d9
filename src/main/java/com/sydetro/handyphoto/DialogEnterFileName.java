/*
 * Asks the user for a file name, prefilled from the "Filename" extra, and returns it to the
 * caller. All incoming extras are kept and sent back with RESULT_OK, with the entered name under
 * KEY_FILE_NAME, so the caller gets its own extras back alongside the name.
 */
package com.sydetro.handyphoto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class DialogEnterFileName extends Activity implements  View.OnClickListener
{
	// Incoming keys
    @SuppressWarnings("WeakerAccess")
    public static final String KEY_FILE_NAME = "Filename";
    /**
     * Holds the caller's extras, or an empty bundle when none were passed, so onClick can always
     * put into it.
     */
    private Bundle m_options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_text_entry);

		m_options = getIntent().getExtras();
		if ( m_options == null )
			m_options = new Bundle();

		EditText txtFileName = (EditText) findViewById(R.id.editFilename);
		
		String name = getIntent().getStringExtra(KEY_FILE_NAME);
		if ( name != null ) txtFileName.setText( name );

		findViewById(R.id.btnOK).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		if ( v.getId() == R.id.btnOK )
		{
			String filename = ( (EditText) findViewById(R.id.editFilename)).getText().toString();
	        // Overwrites any incoming name, so the result holds whatever is in the field, an empty
	        // string included.
	        m_options.putString(KEY_FILE_NAME, filename);

	        Intent data = new Intent();
            data.putExtras(m_options);
            setResult(RESULT_OK, data);
			finish();
		}
		else if ( v.getId() == R.id.btnCancel )
		{
			// No result is set here, so the caller receives RESULT_CANCELED with no data.
			finish();
		}	
	}

	@Override
	public void finish() {
		super.finish();
		// Applies the fade for both OK and Cancel, since both end in finish.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

}
