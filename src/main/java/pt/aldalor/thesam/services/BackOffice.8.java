package pt.aldalor.thesam.services;

import android.util.Base64;
import org.json.JSONException;
import org.json.JSONObject;
import pt.aldalor.thesam.bd.ItemBeacon;
import pt.aldalor.thesam.bd.ItemInfo;
import pt.aldalor.thesam.bd.ItemRanking;
import pt.aldalor.thesam.bd.ItemRegisteredUser;
import pt.aldalor.thesam.bd.ItemSubcategory;
import pt.aldalor.thesam.bd.ItemTeam;
import pt.aldalor.thesam.bd.ItemTrial;

/**
 * Turns back-office JSON records into local items. Every mapper reads values with getString, which
 * throws JSONException when a key is absent and returns a JSON null as the text "null". So each
 * optional field is skipped when it is either "" or "null", and its setter is never called.
 */
public class BackOffice {
	/**
	 * Mapping between JSON data and the item associated with the beacon
	 */
	private ItemBeacon getItemBeacon(JSONObject item) throws JSONException
	{
		// All nine keys are required here, and one missing key fails the whole beacon. The UUID is
		// stored upper-cased, so "ab12-..." is kept as "AB12-...". Anything that matches against
		// it must compare in upper case.
		return new ItemBeacon(item.getString("UUID").toUpperCase()
				, item.getString("NAME")
				, item.getString("MINOR")
				, item.getString("MAJOR")
				, item.getString("OPTION1")
				, item.getString("OPTION2")
				, item.getString("OPTION3")
				, item.getString("OPTION4")
				, item.getString("INFOID")
				, null);
	}

	/**
	 * Mapping between JSON data and the info item
	 */
	private ItemInfo getItemInfo(JSONObject item) throws JSONException
	{
		// Unlike the other mappers, this one checks no key with has(). Every key read below must
		// be present, or the item is lost to a JSONException.
		ItemInfo newItem = new ItemInfo();
		String id = item.getString("ROW_ID");
		if (!id.equals("") && !id.equals("null"))
			newItem.setId(id);
		newItem.setTitle(item.getString("TITLE"));
		String desc = item.getString("TEXT_DESCRIPTION");
		if (!desc.equals("") && !desc.equals("null"))
			newItem.setDescription(desc);
		String url = item.getString("URL");
		if (!url.equals("") && !url.equals("null"))
			newItem.setUrl(url);
		String created = item.getString("CREATED");
		// CREATED, TITLE and THEME are set without the ""/"null" filter, so a JSON null is stored
		// as the text "null".
		newItem.setCreated(created);
		String orderValue = item.getString("ORDER_VALUE");
		if (!orderValue.equals("") && !orderValue.equals("null"))
			newItem.setOrderValue(Integer.parseInt(orderValue));
		String option_1 = item.getString("OPTION_1");
		if (!option_1.equals("") && !option_1.equals("null"))
			newItem.setOption_1(option_1);
		String option_2 = item.getString("OPTION_2");
		if (!option_2.equals("") && !option_2.equals("null"))
			newItem.setOption_2(option_2);
		String option_3 = item.getString("OPTION_3");
		if (!option_3.equals("") && !option_3.equals("null"))
			newItem.setOption_3(option_3);
		String option_4 = item.getString("OPTION_4");
		if (!option_4.equals("") && !option_4.equals("null"))
			newItem.setOption_4(option_4);
		newItem.setTheme(item.getString("THEME"));
		String subcategory = item.getString("SUBCATEGORY");
		if (!subcategory.equals("") && !subcategory.equals("null"))
			newItem.setSubcategory(subcategory);
		String subcategoryId = item.getString("SUBCATEGORY_ID");
		if (!subcategoryId.equals("") && !subcategoryId.equals("null"))
			newItem.setSubcategory_id(subcategoryId);

		// The image is decoded and written before TAG and IMAGES_MINI are read. If one of those
		// keys is missing, the file is already saved but no item is returned.
		String image = item.getString("IMAGES");
		if (!image.equals("") && !image.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(image, Base64.DEFAULT);
			// The file name comes from the raw ROW_ID text, even when the id itself was not set.
			// Records with the same id write to the same file, so the later one wins.
			String imgLink = "info" + id + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImageLink(imgLink);
		}

		String tag_opc = item.getString("TAG");
		if (!tag_opc.equals("") && !tag_opc.equals("null"))
			newItem.setTag(tag_opc);

		String imageMini = item.getString("IMAGES_MINI");
		if (!imageMini.equals("") && !imageMini.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(imageMini, Base64.DEFAULT);
			// The thumbnail uses its own prefix, so it never overwrites the full image of the same
			// id.
			String thumbLink = "infoThumb" + id + ".jpg";
			saveImageBytesOnSDCard(bte,thumbLink);
			newItem.setThumbnail(thumbLink);
		}

		return newItem;
	}

	/**
	 * Mapping between JSON data and Subcategories item
	 */
	private ItemSubcategory getItemSubcategory(JSONObject item) throws JSONException
	{
		ItemSubcategory newItem = new ItemSubcategory();
		// ROW_ID is the only required key in this mapper. Every other field falls back to "" and
		// is then skipped.
		String id = item.getString("ROW_ID");
		if (!id.equals("") && !id.equals("null"))
			newItem.setId(id);
		String name;
		if (item.has("NAME"))
			name = item.getString("NAME");
		else
			name = "";
		if (!name.equals("") && !name.equals("null"))
			newItem.setName(name);
		String desc;
		if (item.has("DESC"))
			desc = item.getString("DESC");
		else
			desc = "";
		if (!desc.equals("") && !desc.equals("null"))
			newItem.setDescription(desc);
		String desc2;
		if (item.has("DESC2"))
			desc2 = item.getString("DESC2");
		else
			desc2 = "";
		if (!desc2.equals("") && !desc2.equals("null"))
			newItem.setDescription2(desc2);
		String keywords;
		if (item.has("KEYWORDS"))
			keywords = item.getString("KEYWORDS");
		else
			keywords = "";
		if (!keywords.equals("") && !keywords.equals("null"))
			newItem.setKeywords(keywords);
		String url;
		if (item.has("LINK"))
			url = item.getString("LINK");
		else
			url = "";
		if (!url.equals("") && !url.equals("null"))
			newItem.setLink(url);
		String theme;
		if (item.has("THEME"))
			theme = item.getString("THEME");
		else
			theme = "";
		if (!theme.equals("") && !theme.equals("null"))
			newItem.setTheme(theme);
		String created;
		if (item.has("CREATED"))
			created = item.getString("CREATED");
		else
			created = "";
		if (!created.equals("") && !created.equals("null"))
			newItem.setCreated(created);

		String image;
		if (item.has("IMAGE"))
			image = item.getString("IMAGE");
		else
			image = "";
		if (!image.equals("") && !image.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(image, Base64.DEFAULT);
			// This uses the same "stage" prefix and id pattern as the trial image, so both map to
			// one file name when their ids are equal.
			String imgLink = "stage" + id + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImageLink(imgLink);
		}

		return newItem;
	}

	/**
	 * Mapping between JSON data and Trial item
	 */
	private ItemTrial getItemTrial(JSONObject item) throws JSONException
	{
		ItemTrial newItem = new ItemTrial();
		// ROW_ID is read without has() and throws if absent, while every other key here is
		// optional.
		String id = item.getString("ROW_ID");
		if (!id.equals("") && !id.equals("null"))
			newItem.setId(id);
		String name;
		if (item.has("NAME"))
			name = item.getString("NAME");
		else
			name = "";
		if (!name.equals("") && !name.equals("null"))
			newItem.setName(name);
		String subtitle;
		if (item.has("SUBTITLE"))
			subtitle = item.getString("SUBTITLE");
		else
			subtitle = "";
		if (!subtitle.equals("") && !subtitle.equals("null"))
			newItem.setSubtitle(subtitle);
		String desc;
		if (item.has("DESCRIPTION"))
			desc = item.getString("DESCRIPTION");
		else
			desc = "";
		if (!desc.equals("") && !desc.equals("null"))
			newItem.setDescription(desc);
		String htmlDesc;
		if (item.has("HTML_DESCRIPTION"))
			htmlDesc = item.getString("HTML_DESCRIPTION");
		else
			htmlDesc = "";
		if (!htmlDesc.equals("") && !htmlDesc.equals("null"))
			newItem.setHTMLDescription(htmlDesc);
		String url;
		if (item.has("LINK"))
			url = item.getString("LINK");
		else
			url = "";
		if (!url.equals("") && !url.equals("null"))
			newItem.setUrl(url);
		String linkVideo;
		if (item.has("LINK_VIDEO"))
			linkVideo = item.getString("LINK_VIDEO");
		else
			linkVideo = "";
		if (!linkVideo.equals("") && !linkVideo.equals("null"))
			newItem.setLinkVideo(linkVideo);
		String orderValue;
		if (item.has("ORDER_VALUE"))
			orderValue = item.getString("ORDER_VALUE");
		else
			orderValue = "";
		if (!orderValue.equals("") && !orderValue.equals("null"))
			newItem.setOrderValue(Integer.parseInt(orderValue));
		String option_1;
		if (item.has("OPTION_1"))
			option_1 = item.getString("OPTION_1");
		else
			option_1 = "";
		if (!option_1.equals("") && !option_1.equals("null"))
			newItem.setOption_1(option_1);
		String option_2;
		if (item.has("OPTION_2"))
			option_2 = item.getString("OPTION_2");
		else
			option_2 = "";
		if (!option_2.equals("") && !option_2.equals("null"))
			newItem.setOption_2(option_2);
		String tag;
		if (item.has("TAG"))
			tag = item.getString("TAG");
		else
			tag = "";
		if (!tag.equals("") && !tag.equals("null"))
			newItem.setTag(tag);

		// Image
		String image;
		if (item.has("IMAGE"))
			image = item.getString("IMAGE");
		else
			image = "";
		if (!image.equals("") && !image.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(image, Base64.DEFAULT);
			String imgLink = "stage" + id + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImage(imgLink);
		}
		String image2;
		if (item.has("IMAGE_2"))
			image2 = item.getString("IMAGE_2");
		else
			image2 = "";
		if (!image2.equals("") && !image2.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(image2, Base64.DEFAULT);
			// IMAGE_2 is stored through the same setImage as IMAGE. When both are present, this
			// link replaces the one set above, though both files remain on disk.
			String imgLink = "stage2" + id + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImage(imgLink);
		}
		String string;
		if (item.has("IMAGE_THUMB"))
			string = item.getString("IMAGE_THUMB");
		else
			string = "";
		if (!string.equals("") && !string.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(string, Base64.DEFAULT);
			String thumbLink = "stageThumb" + id + ".jpg";
			saveImageBytesOnSDCard(bte,thumbLink);
			newItem.setThumbnail(thumbLink);
		}

		return newItem;
	}

	/**
	 * Mapping between JSON data and Registered User item
	 */
	private ItemRegisteredUser getItemRegisteredUser(JSONObject item) throws JSONException
	{
		ItemRegisteredUser newItem = new ItemRegisteredUser();
		// ROW_ID is the only required key. It also names the user's image files below.
		String id = item.getString("ROW_ID");
		if (!id.equals("") && !id.equals("null"))
			newItem.setId(id);
		String name;
		if (item.has("NAME"))
			name = item.getString("NAME");
		else
			name = "";
		if (!name.equals("") && !name.equals("null"))
			newItem.setName(name);
		String dorsal;
		if (item.has("DORSAL"))
			dorsal = item.getString("DORSAL");
		else
			dorsal = "";
		if (!dorsal.equals("") && !dorsal.equals("null"))
			newItem.setDorsal(dorsal);
		String frontal;
		if (item.has("FRONTAL"))
			frontal = item.getString("FRONTAL");
		else
			frontal = "";
		if (!frontal.equals("") && !frontal.equals("null"))
			newItem.setFrontal(frontal);
		String countryId;
		if (item.has("COUNTRY_ID"))
			countryId = item.getString("COUNTRY_ID");
		else
			countryId = "";
		if (!countryId.equals("") && !countryId.equals("null"))
			newItem.setCountryId(countryId);
		String country;
		if (item.has("COUNTRY"))
			country = item.getString("COUNTRY");
		else
			country = "";
		if (!country.equals("") && !country.equals("null"))
			newItem.setCountry(country);
		String teamId;
		if (item.has("TEAM_ID"))
			teamId = item.getString("TEAM_ID");
		else
			teamId = "";
		if (!teamId.equals("") && !teamId.equals("null"))
			newItem.setTeamId(teamId);
		String team;
		if (item.has("TEAM"))
			team = item.getString("TEAM");
		else
			team = "";
		if (!team.equals("") && !team.equals("null"))
			newItem.setTeam(team);

		String desc;
		if (item.has("DESCRIPTION"))
			desc = item.getString("DESCRIPTION");
		else
			desc = "";
		if (!desc.equals("") && !desc.equals("null"))
			newItem.setDescription(desc);
		String option_1;
		if (item.has("OPTION_1"))
			option_1 = item.getString("OPTION_1");
		else
			option_1 = "";
		// This item uses the setters setOption1/2/3, not the setOption_N names of the other items.
		if (!option_1.equals("") && !option_1.equals("null"))
			newItem.setOption1(option_1);
		String option_2;
		if (item.has("OPTION_2"))
			option_2 = item.getString("OPTION_2");
		else
			option_2 = "";
		if (!option_2.equals("") && !option_2.equals("null"))
			newItem.setOption2(option_2);
		String option3;
		if (item.has("OPTION_3"))
			option3 = item.getString("OPTION_3");
		else
			option3 = "";
		if (!option3.equals("") && !option3.equals("null"))
			newItem.setOption3(option3);

		String image;
		if (item.has("IMAGE"))
			image = item.getString("IMAGE");
		else
			image = "";
		if (!image.equals("") && !image.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(image, Base64.DEFAULT);
			// The file names take "registeredUser" and "registeredUserThumb" prefixes, so they
			// cannot clash with team or stage files of the same id.
			String imgLink = "registeredUser" + id + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImage(imgLink);
		}
		String string;
		if (item.has("IMAGE_THUMB"))
			string = item.getString("IMAGE_THUMB");
		else
			string = "";
		if (!string.equals("") && !string.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(string, Base64.DEFAULT);
			String thumbLink = "registeredUserThumb" + id + ".jpg";
			saveImageBytesOnSDCard(bte,thumbLink);
			newItem.setImageThumb(thumbLink);
		}

		return newItem;
	}

	/**
	 * Mapping between JSON data and Ranking item
	 */
	private ItemRanking getItemRanking(JSONObject item) throws JSONException
	{
		ItemRanking newItem = new ItemRanking();
		// ROW_ID is required and also names the ranking thumbnail file.
		String id = item.getString("ROW_ID");
		if (!id.equals("") && !id.equals("null"))
			newItem.setId(id);
		String categoryName;
		if (item.has("CATEGORY_NAME"))
			categoryName = item.getString("CATEGORY_NAME");
		else
			categoryName = "";
		if (!categoryName.equals("") && !categoryName.equals("null"))
			newItem.setCategoryName(categoryName);
		String categoryId;
		if (item.has("CATEGORY_ID"))
			categoryId = item.getString("CATEGORY_ID");
		else
			categoryId = "";
		if (!categoryId.equals("") && !categoryId.equals("null"))
			newItem.setCategoryId(categoryId);
		String trialId;
		if (item.has("TRIAL_ID"))
			trialId = item.getString("TRIAL_ID");
		else
			trialId = "";
		if (!trialId.equals("") && !trialId.equals("null"))
			newItem.setTrialId(trialId);
		String trialName;
		if (item.has("TRIAL_NAME"))
			trialName = item.getString("TRIAL_NAME");
		else
			trialName = "";
		if (!trialName.equals("") && !trialName.equals("null"))
			newItem.setTrialName(trialName);
		String type;
		if (item.has("TYPE"))
			type = item.getString("TYPE");
		else
			type = "";
		if (!type.equals("") && !type.equals("null"))
			newItem.setType(type);
		String classified;
		// PARTICIPANT_NAME and PARTICIPANT_ID are stored as the classified name and id.
		if (item.has("PARTICIPANT_NAME"))
			classified = item.getString("PARTICIPANT_NAME");
		else
			classified = "";
		if (!classified.equals("") && !classified.equals("null"))
			newItem.setClassified(classified);
		String classifiedId;
		if (item.has("PARTICIPANT_ID"))
			classifiedId = item.getString("PARTICIPANT_ID");
		else
			classifiedId = "";
		if (!classifiedId.equals("") && !classifiedId.equals("null"))
			newItem.setClassifiedId(classifiedId);
		String rank;
		if (item.has("CLASSIFICATION"))
			rank = item.getString("CLASSIFICATION");
		else
			rank = "";
		// CLASSIFICATION must be an integer: "3" gives rank 3, while a value such as "3rd" throws
		// NumberFormatException.
		if (!rank.equals("") && !rank.equals("null"))
			newItem.setRank(Integer.parseInt(rank));
		String time;
		if (item.has("TIME"))
			time = item.getString("TIME");
		else
			time = "";
		if (!time.equals("") && !time.equals("null"))
			newItem.setTime(time);
		String progress;
		if (item.has("PROGRESS"))
			progress = item.getString("PROGRESS");
		else
			progress = "";
		if (!progress.equals("") && !progress.equals("null"))
			newItem.setProgress(progress);
		String date;
		if (item.has("CLASSIFICATION_DATE"))
			date = item.getString("CLASSIFICATION_DATE");
		else
			date = "";
		if (!date.equals("") && !date.equals("null"))
			newItem.setDate(date);
		String option_1;
		// The single OPTIONS key feeds the one option field, and no OPTION_N keys are read for
		// rankings.
		if (item.has("OPTIONS"))
			option_1 = item.getString("OPTIONS");
		else
			option_1 = "";
		if (!option_1.equals("") && !option_1.equals("null"))
			newItem.setOption(option_1);
		String teamName;
		if (item.has("TEAM_NAME"))
			teamName = item.getString("TEAM_NAME");
		else
			teamName = "";
		if (!teamName.equals("") && !teamName.equals("null"))
			newItem.setTeamName(teamName);

		String string;
		if (item.has("IMAGE_THUMB"))
			string = item.getString("IMAGE_THUMB");
		else
			string = "";
		if (!string.equals("") && !string.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(string, Base64.DEFAULT);
			// Only a thumbnail is saved for rankings. No full-size image key is read.
			String thumbLink = "rankingThumb" + id + ".jpg";
			saveImageBytesOnSDCard(bte,thumbLink);
			newItem.setThumbnail(thumbLink);
		}

		return newItem;
	}

	/**
	 * Mapping between JSON data and Team item
	 */
	private ItemTeam getItemTeam(JSONObject item) throws JSONException
	{
		ItemTeam newItem = new ItemTeam();
		// ROW_ID is required and is used in both image file names below.
		String id = item.getString("ROW_ID");
		if (!id.equals("") && !id.equals("null"))
			newItem.setId(id);
		String name;
		if (item.has("NAME"))
			name = item.getString("NAME");
		else
			name = "";
		if (!name.equals("") && !name.equals("null"))
			newItem.setName(name);
		String countryId;
		if (item.has("COUNTRY_ID"))
			countryId = item.getString("COUNTRY_ID");
		else
			countryId = "";
		if (!countryId.equals("") && !countryId.equals("null"))
			newItem.setCountryId(countryId);
		String country;
		if (item.has("COUNTRY"))
			country = item.getString("COUNTRY");
		else
			country = "";
		if (!country.equals("") && !country.equals("null"))
			newItem.setCountry(country);

		String desc;
		if (item.has("DESCRIPTION"))
			desc = item.getString("DESCRIPTION");
		else
			desc = "";
		if (!desc.equals("") && !desc.equals("null"))
			newItem.setDescription(desc);

		String url;
		if (item.has("LINK"))
			url = item.getString("LINK");
		else
			url = "";
		if (!url.equals("") && !url.equals("null"))
			newItem.setUrl(url);

		String orderValue;
		if (item.has("ORDER_VALUE"))
			orderValue = item.getString("ORDER_VALUE");
		else
			orderValue = "";
		// ORDER_VALUE must parse as an integer, otherwise NumberFormatException ends the mapping.
		if (!orderValue.equals("") && !orderValue.equals("null"))
			newItem.setOrderValue(Integer.parseInt(orderValue));
		String option_1;
		if (item.has("OPTION_1"))
			option_1 = item.getString("OPTION_1");
		else
			option_1 = "";
		if (!option_1.equals("") && !option_1.equals("null"))
			newItem.setOption_1(option_1);
		String option_2;
		if (item.has("OPTION_2"))
			option_2 = item.getString("OPTION_2");
		else
			option_2 = "";
		if (!option_2.equals("") && !option_2.equals("null"))
			newItem.setOption_2(option_2);
		String tag;
		if (item.has("TAG"))
			tag = item.getString("TAG");
		else
			tag = "";
		if (!tag.equals("") && !tag.equals("null"))
			newItem.setTag(tag);

		String image;
		if (item.has("IMAGE"))
			image = item.getString("IMAGE");
		else
			image = "";
		if (!image.equals("") && !image.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(image, Base64.DEFAULT);
			// Full image and thumbnail get distinct prefixes, "team" and "teamThumb", so both can
			// exist for one id.
			String imgLink = "team" + id + ".jpg";
			saveImageBytesOnSDCard(bte,imgLink);
			newItem.setImage(imgLink);
		}
		String string;
		if (item.has("IMAGE_THUMB"))
			string = item.getString("IMAGE_THUMB");
		else
			string = "";
		if (!string.equals("") && !string.equals("null")) {
			// create the image file on the local directory
			byte[] bte = Base64.decode(string, Base64.DEFAULT);
			String thumbLink = "teamThumb" + id + ".jpg";
			saveImageBytesOnSDCard(bte,thumbLink);
			newItem.setThumbnail(thumbLink);
		}

		return newItem;
	}

}
