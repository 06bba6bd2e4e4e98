package com.ralratra.provider;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton lookup from fragment tag to title string resource id.
 */
public class FragmentTitleProvider {
	private static FragmentTitleProvider instance;
	private Map<String, Integer> tagToTitleMap;
	
	public static synchronized FragmentTitleProvider getInstance(){
		if (instance == null){
			instance = new FragmentTitleProvider();
		}
		return instance;
	}
	
	// Maps fragment tags to title string resource ids
	private FragmentTitleProvider(){
		// These literals must equal the generated ids of the title strings, and adding or removing
		// resources can renumber them.
		tagToTitleMap = new HashMap<String, Integer>();
		tagToTitleMap.put("logIn", 2131361938);
		tagToTitleMap.put("signIn", 2131361940);
		tagToTitleMap.put("signUp", 2131361939);
		tagToTitleMap.put("logInThrough", 2131361941);
		tagToTitleMap.put("passwordReset", 2131361985);
		tagToTitleMap.put("main", 2131361925);
		tagToTitleMap.put("appSettings", 2131361946);
		tagToTitleMap.put("reportBug", 2131362035);
		tagToTitleMap.put("termsOfUse", 2131362057);
		tagToTitleMap.put("meetingTips", 2131362043);
		tagToTitleMap.put("submitMeeting", 2131361936);
		tagToTitleMap.put("chooseMeetingActivity", 2131361935);
		tagToTitleMap.put("pickPlace", 2131361989);
		tagToTitleMap.put("profileSettings", 2131361945);
		tagToTitleMap.put("noConnection", 2131362008);
		tagToTitleMap.put("companionPicking", 2131361991);
		tagToTitleMap.put("userProfile", 2131361995);
		tagToTitleMap.put("detailedMeeting", 2131361996);
		tagToTitleMap.put("chat", 2131361997);
		tagToTitleMap.put("companionsLocations", 2131361998);
		tagToTitleMap.put("ratingDeltaAdding", 2131361947);
		tagToTitleMap.put("potentialCompanions", 2131362134);
	}
	
	/**
	 * For an unknown tag the map returns null, and unboxing it to int throws NullPointerException.
	 */
	public int getTitle(String fragmentTag){
		return tagToTitleMap.get(fragmentTag);
	}
}
