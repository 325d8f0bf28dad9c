/*
 * Builds an AlertDialog from the eula_dialog layout, fills in its title, text and an optional
 * image, and shows it at once from the constructor. The instance is the click listener for all
 * three buttons. Whether agree or buy is visible depends on MBApplication.isLicenseVerified().
 * onClick records through MBApplication.setShowEULA whether the dialog should appear again, or
 * opens the purchase page, and dismisses the dialog in every handled case.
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

public class EULADialog implements View.OnClickListener {
	
	private static String TAG = "HelpDialog";
	private static boolean DEBUG;
	
	/**
	 * Kept as fields so onClick can dismiss the dialog that the constructor showed.
	 */
	AlertDialog alert;
	View dialoglayout;
	
	public EULADialog(Activity a, String title, String text, int imageId) {
		
		dialoglayout = a.getLayoutInflater().inflate(R.layout.eula_dialog, null);
		
		AlertDialog.Builder builder1 = new AlertDialog.Builder(a);
		
		builder1.setView(dialoglayout);
		builder1.setIcon(R.drawable.main_icon_buttonised);
		alert = builder1.create();

		// Applied after inflation so the font reaches the views that are looked up below.
		MBApplication.initialiseViewFont(dialoglayout);

		TextView t = (TextView) dialoglayout.findViewById(R.id.textViewHelpDialogTitle);
		t.setText(title);

		TextView tt = (TextView) dialoglayout.findViewById(R.id.textViewHelpDialogText);
		
		// An imageId of 0 means no image; otherwise the drawable is placed above the text.
		if (imageId != 0) {
			tt.setCompoundDrawablesWithIntrinsicBounds(null, MBApplication.ctx.getResources().getDrawable(imageId), null, null);
		}
		tt.setText(text);

		Button truth = (Button) dialoglayout.findViewById(R.id.buttonAgree);
		truth.setOnClickListener(this);
		Button lie = (Button) dialoglayout.findViewById(R.id.buttonBuy);
		lie.setOnClickListener(this);
		Button braVada = (Button) dialoglayout.findViewById(R.id.buttonDisagree);
		braVada.setOnClickListener(this);
		
		// Exactly one of agree and buy is visible, depending on the license; disagree is always
		// visible.
		if (MBApplication.isLicenseVerified()) {
			truth.setVisibility(View.VISIBLE);
			lie.setVisibility(View.GONE);
		} else {
			truth.setVisibility(View.GONE);
			lie.setVisibility(View.VISIBLE);
		}
		
		alert.show();

	}
	
	
	public void onClick(View v) {
		if (DEBUG) Log.d(TAG, "got a dialog click value: " + v.getId());
		int id = v.getId();
		
		if (id == R.id.buttonAgree) {
			
			// Agreeing clears the flag only with a verified license; without one the EULA stays
			// set to show again.
			if (MBApplication.isLicenseVerified()) {
				MBApplication.setShowEULA(false);
			}
			else {
				MBApplication.setShowEULA(true);
			}
			
			alert.dismiss();
		}
		
		else if (id == R.id.buttonBuy) {
			
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(MBApplication.getStr(R.string.google_play_buy_website)));
			// The activity is started from the application context, not an Activity, and Android
			// requires FLAG_ACTIVITY_NEW_TASK in that case.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MBApplication.ctx.startActivity(i);
			
			alert.dismiss();
		}
		
		else if (id == R.id.buttonDisagree) {
			// Declining keeps the EULA set to show again next time.
			MBApplication.setShowEULA(true);
			alert.dismiss();
		}

	}
	
	
}
