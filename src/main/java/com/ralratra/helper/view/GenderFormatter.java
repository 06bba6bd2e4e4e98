/*
 * Maps a gender code to a localized label: 0 gives the male string, 1 the female string, and any
 * other value an empty string.
 */
package com.ralratra.helper.view;

import android.content.Context;

import com.ralratra.R;

public class GenderFormatter {
	
	private Context context;
	
	public GenderFormatter(Context context) { this.context = context; }
	
	public String format(int gender) {
		String formattedGender = "";
		if (gender == 0) { 
			formattedGender = context.getString(R.string.male);
		} else if (gender == 1) { 
			formattedGender = context.getString(R.string.female);
		}
		return formattedGender;
	}
}
