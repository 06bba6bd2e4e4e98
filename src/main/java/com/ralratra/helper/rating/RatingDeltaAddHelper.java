/*
 * Sends one rating delta to the server and reports whether it was accepted. The constructor reads
 * the authorized user's id and token once from AuthorizationInformationProvider; add() posts them
 * to add_rating_delta.php with the delta's value and participation intent id, then reads the
 * "s_r_c" code from the JSON reply.
 */
package com.ralratra.helper.rating;

import android.content.Context;
import android.support.v4.util.Pair;

import com.ralratra.helper.web.HttpRequestHelper;
import com.ralratra.primaryObject.RatingDelta;
import com.ralratra.provider.AuthorizationInformationProvider;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for adding delta of rating to a server. 
 */
public class RatingDeltaAddHelper {
	/**
	 * Set once in the constructor, so a later change in authorization is not seen by an existing
	 * instance.
	 */
	private int authorizedUserId;
	private String authorizationToken;
	
	public RatingDeltaAddHelper(Context context) {
		AuthorizationInformationProvider authorizationInformationProvider = AuthorizationInformationProvider.getInstance(context);
		authorizedUserId = authorizationInformationProvider.getAuthorizedUserId();
		authorizationToken = authorizationInformationProvider.getAuthorizationToken();
	}
	
	/**
	 * Adds rating delta to the server.
	 * 
	 * @param ratingDelta Rating delta to be added to the server.
	 */
	public boolean add(RatingDelta ratingDelta) {
		// Stays false when the request returns null or the reply cannot be parsed, so any failure
		// reads as "not added".
		boolean added = false;
		
		List<Pair<String, String>> urlParameters = new ArrayList<Pair<String, String>>();
		urlParameters.add(new Pair<String, String>("a_u_i", authorizedUserId + ""));
		urlParameters.add(new Pair<String, String>("a_t", authorizationToken));
		urlParameters.add(new Pair<String, String>("r_d_v", ratingDelta.getValue() + ""));
		urlParameters.add(new Pair<String, String>("p_i_i", ratingDelta.getParticipationIntentId() + ""));
		
		HttpRequestHelper httpRequestHelper = new HttpRequestHelper();
		JSONObject jsonObject = httpRequestHelper.makeHttpRequest("add_rating_delta.php", "POST", urlParameters);
		
		if (jsonObject == null) { /* Unable to connect to any host. */ }
		else {
			try {
				// Only code 0 counts as added. Any other code, or a missing "s_r_c" key (a
				// JSONException that is printed and swallowed), returns false.
				int serverResponse = jsonObject.getInt("s_r_c");
				if (serverResponse == 0) { added = true; } 
				else { added = false; }
			} catch (JSONException e) { e.printStackTrace(); }
		}
		return added;
	}
}
