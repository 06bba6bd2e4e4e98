package com.ralratra.helper.view;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.ralratra.R;

/**
 * Error notifier for data fields. This class notifies the user
 * of incorrect or empty input by shaking the field.
 */
public class DataFieldErrorNotifier {
	
	private Context context;
	private Animation shakeAnimation;
	
	/**
	 * Error notifier for data fields. This class notifies user for
	 * failure of a input operation by shaking of fields and giving 
	 * error messages in case of incorrect input. 
	 * 
	 * @param context Context to make notification in.
	 */
	public DataFieldErrorNotifier(Context context) { this.context = context; } 
	
	/**
	 * Notifies user of empty input.
	 * 
	 * @param viewField View field to shake.
	 */
	public void notifyEmptyData(View viewField) { shakeView(viewField); }
	
	/**
	 * Notifies user of incorrect input.
	 * 
	 * @param viewField View field to shake.
	 * @param resourceId Android resource ID of error message.
	 */
	public void notifyWrongData(View viewField, int resourceId) {
		shakeView(viewField);
		// The view is shaken first, then the string resource is shown as a short toast.
		Toast.makeText(context, resourceId, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Shakes a view.
	 * 
	 * @param viewField View field to shake.
	 */
	private void shakeView(View viewField) {
		// The animation is loaded on the first shake and reused for every later view.
		if (shakeAnimation == null) { 
			shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake); 
		}
		viewField.startAnimation(shakeAnimation);
	}
}
