/*
 * Maps fragment tags to the string resource ids of their titles. The map lives in one lazily
 * created shared instance, is filled once in the private constructor and is only read afterward.
 */
package com.ralratra.provider;

import com.ralratra.R;

import java.util.HashMap;
import java.util.Map;

public class FragmentTitleProvider {
	private static FragmentTitleProvider instance;
	private Map<String, Integer> tagToTitleMap;
	
	/**
	 * No Context is needed, because the ids are compile-time constants from R rather than values
	 * read through resources.
	 */
	public static synchronized FragmentTitleProvider getInstance(){
		if (instance == null){
			instance = new FragmentTitleProvider();
		}
		return instance;
	}
	
	// Maps fragment tags to title string resource ids
	private FragmentTitleProvider(){
		tagToTitleMap = new HashMap<String, Integer>();
		// Lookups use exact HashMap keys, so case matters. For example, "logIn" finds title_log_in
		// but "login" finds nothing.
		tagToTitleMap.put("logIn", R.string.title_log_in);
		tagToTitleMap.put("signIn", R.string.title_sign_in);
		tagToTitleMap.put("signUp", R.string.title_sign_up);
		tagToTitleMap.put("logInThrough", R.string.title_log_in_through);
		tagToTitleMap.put("passwordReset", R.string.title_password_reset);
		tagToTitleMap.put("main", R.string.title_main);
		tagToTitleMap.put("appSettings", R.string.title_app_settings);
		tagToTitleMap.put("reportBug", R.string.title_report_bug);
		tagToTitleMap.put("termsOfUse", R.string.title_terms_of_use);
		tagToTitleMap.put("meetingTips", R.string.title_meeting_tips);
		tagToTitleMap.put("submitMeeting", R.string.title_submit_meeting);
		tagToTitleMap.put("chooseMeetingActivity", R.string.title_choose_meeting_activity);
		tagToTitleMap.put("pickPlace", R.string.title_pick_place);
		tagToTitleMap.put("profileSettings", R.string.title_profile_settings);
		tagToTitleMap.put("noConnection", R.string.title_no_connection);
		tagToTitleMap.put("companionPicking", R.string.title_companion_picking);
		tagToTitleMap.put("userProfile", R.string.title_user_profile);
		tagToTitleMap.put("detailedMeeting", R.string.title_detailed_meeting);
		tagToTitleMap.put("chat", R.string.title_chat);
		tagToTitleMap.put("companionsLocations", R.string.title_companions_locations);
		tagToTitleMap.put("ratingDeltaAdding", R.string.title_rating_delta_adding);
		tagToTitleMap.put("potentialCompanions", R.string.title_potential_companions);
	}
	
	/**
	 * The map returns an Integer that is auto-unboxed to int. An unknown or null tag yields null,
	 * and the unboxing throws NullPointerException instead of returning a default.
	 */
	public int getTitle(String fragmentTag){
		return tagToTitleMap.get(fragmentTag);
	}
}
