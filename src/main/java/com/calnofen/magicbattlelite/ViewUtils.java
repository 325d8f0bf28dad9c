package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.widget.Button;

/**
 * ViewUtils provides a number of utility methods for working with the Android view system.
 *
 */

public class ViewUtils {

	/**
	 * Convenience method for enabling / disabling a button by changing its background
	 * and state.
	 * @param activity
	 * @param resId
	 * @param enabled
	 */
	public static void enableButton(Activity activity, int resId, boolean enabled)
	{
		// resId must name a Button in the activity's current layout; otherwise the cast fails or
		// button is null.
		Button button = (Button)activity.findViewById(resId);
				
		// The enabled state and background always change together, scroll when enabled and
		// scroll_greyed when not.
		if (enabled)
		{
			button.setEnabled(true);			
			button.setBackgroundResource(R.drawable.scroll);
		}
		else
		{
			button.setEnabled(false);
			button.setBackgroundResource(R.drawable.scroll_greyed);	
		}
	}
}
