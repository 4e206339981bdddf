/*
 * Holds one parsed post for display. All text comes from parseJSONFeed, with "" for missing
 * values, and only the picture and the large-image flag change after construction. The creation
 * time is turned into display text once, in the constructor.
 */
package pt.aldalor.thesam.socialNetworks.facebook;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Feed
{
	/**
	 * The adapter compares this ignoring case: "link" and "video" get their own layouts, and every
	 * other type shares the image layout.
	 */
	private String type; // text , link , photo, video

	private String message;
	private String name;
	private String description;
	private String picture;
	private String source;

	private String originName;
	private String objectId; 
	private String createdAt;
	private String link;
	/**
	 * Starts false. The adapter sets it true once the larger photo has been requested.
	 */
	private boolean hasBigImage;


	public Feed(String name, String message, String picture, String link, String originName, String description, String type, String createdAt, String objectId, String source)
	{
		super();
		this.name = name;
		this.message = message;
		this.picture = picture;
		this.link = link;
		this.originName = originName;
		this.description = description;
		this.type = type;
		// Only the formatted text is kept, so getCreatedAt returns display text, not the server
		// timestamp.
		this.createdAt = formatDate(createdAt);
		this.objectId = objectId;
		this.hasBigImage = false;
		this.source = source;
	}

	public String getName()
	{
		return name;
	}

	public String getMessage()
	{
		return message;
	}

	public String getPicture()
	{
		return picture;
	}

	public String getLink()
	{
		return link;
	}

	public String getOriginName()
	{
		return originName;
	}

	public String getDescription()
	{
		return description;
	}

	public String getType()
	{
		return type;
	}

	public String getCreatedAt()
	{
		return createdAt;
	}

	public String getObjectId()
	{
		return objectId;
	}

	
	public void setPicture(String picture)
	{
		this.picture = picture;
	}

	/**
	 * Parses the server time, such as 2015-03-07T14:05:00+0000, and formats it in the device's
	 * time zone as "dd-MM às HH:mm" (07-03 às 14:05 in UTC). The year is added as "dd-MM-yyyy"
	 * when the post is not from the current year. Unparseable input returns "", so the row shows
	 * no date.
	 */
	private String formatDate(String createdAt)
	{
		String formatted = "";

		try
		{
			DateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
			Date date = input.parse(createdAt);

			TimeZone tz = TimeZone.getDefault(); // get default timezone
			Calendar calInput = Calendar.getInstance();
			Calendar calToday = Calendar.getInstance();

			calInput.setTime(date); // given date
			calToday.setTime(new Date()); // current date

			// Both calendars use the default time zone, so a post near New Year can count as this
			// year or last year depending on the device zone.
			boolean sameYear = (calInput.get(Calendar.YEAR) == calToday.get(Calendar.YEAR));

			DateFormat output = new SimpleDateFormat("dd-MM-yyyy' às 'HH:mm", Locale.getDefault());

			if(sameYear)
				output = new SimpleDateFormat("dd-MM' às 'HH:mm", Locale.getDefault());

			output.setTimeZone(tz); // apply local time zone

			formatted = output.format(date);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return formatted;
	}
	
	public void setHasBigImage(boolean value)
	{
		hasBigImage = value;
	}
	
	public boolean getHasBigImage()
	{
		return hasBigImage;
	}

	public String getSource()
	{
		return source;
	}
}
