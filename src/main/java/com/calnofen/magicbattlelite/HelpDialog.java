/*
 * Builds an alert dialog from the help_dialog layout with the application icon, then shows it at
 * once from the constructor. It fills in a title, a body text and, when a drawable id is given, an
 * image above the text. The object listens to the layout's OK button, and a click there only
 * dismisses the dialog without recording anything.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class HelpDialog implements  DialogInterface.OnClickListener, View.OnClickListener  {
    private static boolean DEBUG = false;
    private static String TAG = "HelpDialog";
    View dialoglayout;
    AlertDialog alert ;

    public HelpDialog(Activity activity, String title, String dText, int imageResourceId){
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflate the dialog layout and set the title 
        dialoglayout = inflater.inflate(R.layout.help_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialoglayout);
        builder.setIcon(R.drawable.main_icon_buttonised);
        alert = builder.create();
        // Applies the application's font to the inflated views before their texts are set.
        MBApplication.initialiseViewFont(dialoglayout);
        TextView text;
        TextView helpTextView = (TextView) dialoglayout.findViewById(R.id.textViewHelpDialogTitle);
        helpTextView.setText(title);
        text = (TextView) dialoglayout.findViewById(R.id.textViewHelpDialogText);
        // An id of 0 means no image. Otherwise the drawable is placed above the body text at its
        // intrinsic size.
        if (imageResourceId != 0){
            Drawable img = MBApplication.ctx.getResources().getDrawable(imageResourceId);
            text.setCompoundDrawablesWithIntrinsicBounds(null,img, null, null);
        }
        text.setText(dText);
        Button b = (Button)dialoglayout.findViewById(R.id.buttonConfirmActionOK);
        b.setOnClickListener(this); 
        alert.show();
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if(DEBUG) Log.d(TAG, "got a dialog click value: "+which);
    }
    
    @Override
    public void onClick(View v) {
        // This listener is attached only to the OK button, so any view click it receives closes
        // the dialog.
        alert.dismiss();
    }
    
};
