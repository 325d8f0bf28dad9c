package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * The confirm action activity is used in a dialog to permit the user to confirm
 * an action they want to take.
 * 
 */

public class ConfirmActionActivity extends Activity implements View.OnClickListener
{
    private String textToDisplay = "";
    
	//
    // Logging
	//
	private static String TAG = "ConfirmActionActivity";
	private static boolean DEBUG = false;
	

   /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirm_action);
        MBApplication.initialiseViewFont(findViewById(android.R.id.content));
        
        
        // The extra key is a string resource, so the caller must build the intent with the same
        // resource.
        textToDisplay = getIntent().getStringExtra(MBApplication.getStr(R.string.keyConfirmationTextToDisplay));
    }
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	public void onResume()
	{
		super.onResume();
		
		if(DEBUG)Log.d(TAG,this.getComponentName().getShortClassName()+" onResume");

		// set up button click
		findViewById(R.id.buttonConfirmActionOK).setOnClickListener(this);
		findViewById(R.id.buttonConfirmActionCancel).setOnClickListener(this);

		((TextView) findViewById(R.id.textViewConfirmAction)).setText(textToDisplay);
		
		// The screen beneath this dialog is dimmed by the factor 0.25.
		MBApplication.dimWindowBeneath(this, 0.25);
	}


	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	public void onDestroy()
	{
		super.onDestroy();
		
		if(DEBUG)Log.d(TAG,this.getComponentName().getShortClassName()+" onDestroy");
	}


	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view) 
	{
		// Defaults to cancelled, so a click from any other view also cancels.
		setResult(RESULT_CANCELED);

		// close the activity asap
		switch (view.getId()) 
		{
		case R.id.buttonConfirmActionOK:
			setResult(RESULT_OK);
			break;
		case R.id.buttonConfirmActionCancel:
			setResult(RESULT_CANCELED);
			break;
		}
		// Finishes on every click, so the dialog always closes after one choice.
		this.finish();
	}
}
