package com.ralratra.primaryObject;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message of a meeting. creationTime is in UTC seconds, like TimeUtils.currentSecondsUTC().
 */
public class Message implements Serializable
{
	private int id;
	private int meetingId;
	private int senderId;
	private String text;
	private int creationTime;

	public Message(int id, int meetingId, int senderId, String text, int creationTime)
	{
		this.id = id;
		this.meetingId = meetingId;
		this.senderId = senderId;
		this.text = text;
		this.creationTime = creationTime;
	}

	/**
	 * Reads a "MSG" element of get_messages.php, into which the caller has put "m_i". Fields after
	 * a failing key stay at Java defaults.
	 */
	public Message(JSONObject messageInJSON)
	{
		try
		{
			this.id = messageInJSON.getInt("msg_i");
			this.meetingId = messageInJSON.getInt("m_i");
			this.senderId = messageInJSON.getInt("u_i");
			this.text = messageInJSON.getString("msg_t");
			this.creationTime = messageInJSON.getInt("c_t");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public int getId()
	{
		return id;
	}

	public int getMeetingId()
	{
		return meetingId;
	}

	public int getSenderId()
	{
		return senderId;
	}

	public String getText()
	{
		return text;
	}

	public int getCreationTime()
	{
		return creationTime;
	}
}
