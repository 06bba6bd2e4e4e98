package com.ralratra.primaryObject;

/**
 * A kind of meeting, such as a sport or a game. The keyword is its short name, the description
 * the phrase used inside sentences.
 */
public class MeetingActivity
{
	/**
	 * Not 0, which is the Java default of an unset id.
	 */
	public static final int UNKNOWN_MEETING_ACTIVITY_ID = -1;

	private final int id;
	private final String keyword;
	private final String description;

	public MeetingActivity(int id, String keyword, String description)
	{
		this.id = id;
		this.keyword = keyword;
		this.description = description;
	}

	public int getId()
	{
		return id;
	}

	public String getKeyword()
	{
		return keyword;
	}

	public String getDescription()
	{
		return description;
	}
}
