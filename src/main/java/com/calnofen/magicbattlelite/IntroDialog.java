/*
 * Builds and immediately shows an intro dialog from a custom layout, filling in a heading, body
 * text and an optional image above the text. The instance registers itself as the click listener
 * for the dialog's three buttons, and keeps the layout, dialog and activity in fields so onClick
 * can use them later. OK closes the dialog. Buy opens the store page in a browser and then closes
 * the dialog. Video opens the tutorial address but leaves the dialog open.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class IntroDialog implements View.OnClickListener {
	
	/**
	 * Never assigned, so it stays false and the log line in onClick does not run.
	 */
	private static boolean DEBUG;
	
	private static String TAG = "HelpDialog";

	
	View dialoglayout;
	AlertDialog alert;
	Activity activity;
	
	/**
	 * Pass 0 for usageImageResourceId to show the text without an image.
	 */
	public IntroDialog(final Activity activity, String heading, String text, int usageImageResourceId) {
		
    	this.activity = activity;
    	
		dialoglayout = activity.getLayoutInflater().inflate(R.layout.intro_dialog, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        
        builder.setView(dialoglayout);
        builder.setIcon(R.drawable.main_icon_buttonised);
        
        alert = builder.create();
        
        MBApplication.initialiseViewFont(dialoglayout);
        
        ((TextView)dialoglayout.findViewById(R.id.textViewHelpDialogTitle)).setText(heading);
        
        TextView txt =((TextView)dialoglayout.findViewById(R.id.textViewHelpDialogText)); 
   
        // Any non-zero id is drawn above the text at its intrinsic size.
        if (usageImageResourceId!=0)
        {
        	txt.setCompoundDrawablesWithIntrinsicBounds(null,MBApplication.ctx.getResources().getDrawable(usageImageResourceId), null, null);
        }
		
        txt.setText(text);
        
        ((Button)dialoglayout.findViewById(R.id.buttonConfirmActionOK)).setOnClickListener(this);
        
        ((Button)dialoglayout.findViewById(R.id.buttonBuy)).setOnClickListener(this);
        ((Button)dialoglayout.findViewById(R.id.buttonVideo)).setOnClickListener(this);

        alert.show();
	}

	@Override
	public void onClick(View view) {
		if (DEBUG) Log.d(TAG,"got a dialog click value: " + view.getId());
		
		int id = view.getId();
		
		if (id == R.id.buttonConfirmActionOK)
		{
			//user confirmed they want to continue
			alert.dismiss();
		}
		else if (id == R.id.buttonBuy)
		{

			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MBApplication.getStr(R.string.google_play_buy_website)));
			// The intent is started from the application context rather than an Activity, which
			// requires a new task.
			browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MBApplication.ctx.startActivity(browserIntent);

			alert.dismiss();
		}
		else if (id == R.id.buttonVideo)
		{
			String url = MBApplication.getStr(R.string.video_tutorial_address);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			// This starts from the activity, so no new-task flag is added, and the dialog is not
			// dismissed.
			activity.startActivity(i);
		}
	}
}
