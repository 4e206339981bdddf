package pt.aldalor.thesam.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONException;
import org.json.JSONObject;
import pt.aldalor.thesam.bd.ItemCalendar;
import pt.aldalor.thesam.bd.ItemCategory;
import pt.aldalor.thesam.bd.ItemCategoryTrialRel;
import pt.aldalor.thesam.bd.ItemCountry;
import pt.aldalor.thesam.bd.ItemFile360;
import pt.aldalor.thesam.bd.ItemNew;
import pt.aldalor.thesam.bd.ItemPoint;
import pt.aldalor.thesam.bd.ItemPublicity;

import timber.log.Timber;

// Turns backend JSON rows into item objects and saves their images in the app's files directory.
public class BackOffice {

    private Context context;


    /**
     * Shared by every instance and public. A SimpleDateFormat holds mutable state, so parsing from
     * several threads at once is not supported. Its time zone is whatever the last setTimeZone
     * call left.
     */
    public static final SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    private static final SimpleDateFormat hourFormat =
            new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat dayFormat =
            new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private static final SimpleDateFormat dateAndTimeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());


    private SharedPreferences preferences;



    // getting item from json
    private ItemCategory getItemCategory(JSONObject item) throws JSONException {
        ItemCategory newItem = new ItemCategory();
        String id = item.getString("ROW_ID");
        // getString turns a JSON null into the text "null", so both "" and "null" mean "no value".
        // ROW_ID is required and throws JSONException if absent. If it is absent-as-null, the id
        // is unset but image names still use it, as in "categorynull.jpg".
        if(!id.equals("") && !id.equals("null"))
           newItem.setId(id);
        String name = "";
        // The has() guard makes the field optional. Without it, getString throws JSONException for
        // a missing key.
        if (item.has("NAME")) {
           name = item.getString("NAME");
        }

        if(!name.equals("") && !name.equals("null"))
            newItem.setName(name);

        String desc = "";
        if (item.has("DESCRIPTION")) {
            desc = item.getString("DESCRIPTION");
        }
        if(!desc.equals("") && !desc.equals("null"))
            newItem.setDescription(desc);

        String orderValue = "";
        if (item.has("ORDER_VALUE")) {
            orderValue = item.getString("ORDER_VALUE");
        }
        if(!orderValue.equals("") && !orderValue.equals("null"))
            newItem.setOrderValue(Integer.parseInt(orderValue));

        String  option_1 = "";
        if (item.has("OPTION_1")) {
            option_1 = item.getString("OPTION_1");
        }
        if(!option_1.equals("") && !option_1.equals("null"))
            newItem.setOption_1(option_1);

        String  option_2 = "";
        if (item.has("OPTION_2")) {
            option_2 = item.getString("OPTION_2");
        }
        if(!option_2.equals("") && !option_2.equals("null"))
            newItem.setOption_2(option_2);

        String tag = "";
        if (item.has("TAG")) {
            tag = item.getString("TAG");
        }
        if(!tag.equals("") && !tag.equals("null"))
            newItem.setTag(tag);

        String image = "";
        if (item.has("IMAGE")) {
            image = item.getString("IMAGE");
        }
        if(!image.equals("") && !image.equals("null")) {
            // Base64.decode throws IllegalArgumentException on malformed input. The file name is
            // derived from the row id, so a re-sync overwrites the same file.
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            String imgLink = "category" + id + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setImage(imgLink);
        }
        String imageThumb = "";
        if (item.has("IMAGE_THUMB")) {
            imageThumb = item.getString("IMAGE_THUMB");
        }
        if(!imageThumb.equals("") && !imageThumb.equals("null")) {
            byte[] bte = Base64.decode(imageThumb,Base64.DEFAULT);
            String thumbLink = "categoryThumb" + id + ".jpg";
            saveImageBytesOnSDCard(bte,thumbLink);
            newItem.setThumbnail(thumbLink);
        }

        return newItem;
    }


    // getting item from json
    private ItemCategoryTrialRel getItemCategoryTrialRel(String categoryId, String categoryName,JSONObject item) throws JSONException {
        ItemCategoryTrialRel newItem = new ItemCategoryTrialRel();

        newItem.setCategoryId(categoryId);
        newItem.setCategoryName(categoryName);

        String trialId = item.getString("TRIAL_ID");
        if(!trialId.equals("") && !trialId.equals("null"))
            newItem.setTrialId(trialId);

        String trialName = item.getString("NAME_TRIAL");
        if(!trialName.equals("") && !trialName.equals("null"))
            newItem.setTrialName(trialName);

        String orderValue = item.getString("ORDER_VALUE");
        if(!orderValue.equals("") && !orderValue.equals("null"))
            newItem.setOrderValue(Integer.parseInt(orderValue));


        return newItem;
    }



    // getting item from json
    private ItemCountry getItemCountry(JSONObject item) throws JSONException {
        ItemCountry newItem = new ItemCountry();


        String id = item.getString("ROW_ID");
        if(!id.equals("") && !id.equals("null"))
            newItem.setId(id);

        String name = item.getString("NAME");
        if(!name.equals("") && !name.equals("null"))
            newItem.setName(name);

        String image = "";
        if (item.has("IMAGE")) {
            image = item.getString("IMAGE");
        }
        if(!image.equals("") && !image.equals("null")) {
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            String imgLink = "country" + id + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setImage(imgLink);
        }
        // IMAGE_THUMB is read without a has() check here, so a country row without it throws
        // JSONException.
        String imageMini = item.getString("IMAGE_THUMB");
        if(!imageMini.equals("") && !imageMini.equals("null")) {
            byte[] bte = Base64.decode(imageMini, Base64.DEFAULT);
            String thumbLink = "countryThumb" + id + ".jpg";
            saveImageBytesOnSDCard(bte,thumbLink);
            newItem.setThumbnail(thumbLink);
        }

        return newItem;
    }






    // getting item from json
    private ItemFile360 getItemFile360(JSONObject item) throws JSONException {
        ItemFile360 newItem = new ItemFile360();

        String id = item.getString("ROW_ID");
        if(!id.equals("") && !id.equals("null"))
            newItem.setId(id);

        String name = item.getString("NAME");
        if(!name.equals("") && !name.equals("null"))
            newItem.setName(name);

        String extension = item.getString("EXTENSION");
        if(!extension.equals("") && !extension.equals("null"))
            newItem.setExtension(extension);

        String url = item.getString("LINK");
        if(!url.equals("") && !url.equals("null"))
            newItem.setUrl(url);

        String location_opc = item.getString("LOCATION");
        if(!location_opc.equals("") && !location_opc.equals("null"))
            newItem.setLocation_opc(location_opc);

        String title_opc = item.getString("TITLE");
        if(!title_opc.equals("") && !title_opc.equals("null"))
            newItem.setTitle_opc(title_opc);

        String type = item.getString("TYPE");
        if(!type.equals("") && !type.equals("null"))
            newItem.setType(type);

        String tag_opc = item.getString("TAG");
        // TAG must be numeric text, or parseInt throws.
        if(!tag_opc.equals("") && !tag_opc.equals("null"))
            newItem.setTag_opc(Integer.parseInt(tag_opc));

        String description_opc_1 = item.getString("DESCRIPTION_2");
        if(!description_opc_1.equals("") && !description_opc_1.equals("null"))
            newItem.setDescricao_opc_1(description_opc_1);

        String description_opc_2 = item.getString("DESCRIPTION_3");
        if(!description_opc_2.equals("") && !description_opc_2.equals("null"))
            newItem.setDescricao_opc_2(description_opc_2);

        String image = "";
        if (item.has("IMAGE")) {
            image = item.getString("IMAGE");
        }

        if(!image.equals("") && !image.equals("null")) {
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            String thumbLink = "file360Thumb" + id + ".jpg";
            saveImageBytesOnSDCard(bte,thumbLink);
            newItem.setThumbnail_opc(thumbLink);
        }
        return newItem;
    }


    // getting item from json
    private ItemPoint getItemPoint(JSONObject item) throws JSONException {
        // The counter is read once per call and written back right after use. For example, a
        // stored value of 4 names this point's image "point4.jpg" and stores 5. apply() writes
        // asynchronously, but the in-memory preferences see the new value at once.
        int countInfo = preferences.getInt("COUNT_INFO", 0);

        ItemPoint newItem = new ItemPoint();
        String id = item.getString("ROW_ID");
        String latitude = item.getString("LATITUDE");
        String longitude = item.getString("LONGITUDE");
        String title = item.getString("NOME");
        String description = item.getString("DESCRIPTION");
        String theme = item.getString("THEME_ID");
        String tag_opc = item.getString("TAG");
        String optional_1 = item.getString("OPTION_1");
        String optional_2 = item.getString("OPTION_2");
        String optional_3 = item.getString("OPTION_3");
        String optional_4 = item.getString("OPTION_4");


        if (item.has("IMAGE")) {
            String thumbnail = item.getString("IMAGE");
            if(!thumbnail.equals("") && !thumbnail.equals("null")) {
                byte[] bte = Base64.decode(thumbnail, Base64.DEFAULT);
                Calendar cal = Calendar.getInstance();
                // The current millis sit before the id, so each parse writes a new file instead of
                // overwriting the old one. Earlier files for the same point stay on disk.
                String imgLink = "pointthumbnail" + cal.getTimeInMillis() + id + ".jpg";
                saveImageBytesOnSDCard(bte, imgLink);
                newItem.setThumbnail(imgLink);
            }

        }



        // Unlike description, these values are stored as received, including the text "null" that
        // getString returns for a JSON null.
        newItem.setLatitude(latitude);
        newItem.setLongitude(longitude);
        newItem.setTheme(theme);
        newItem.setTitle(title);
        newItem.setId(id);
        newItem.setTag_opc(tag_opc);
        newItem.setOptional_1(optional_1);
        newItem.setOptional_2(optional_2);
        newItem.setOptional_3(optional_3);
        newItem.setOptional_4(optional_4);
        if(!description.equals("") && !description.equals("null"))
            newItem.setDescricao(description);



        String image = item.getString("IMAGE_THUMB");
        if(!image.equals("") && !image.equals("null")) {
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            String imgLink = "point" + countInfo + ".jpg";
            countInfo++;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("COUNT_INFO", countInfo);
            editor.apply();
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setImageLink(imgLink);
        }




        // IMAGE_DETAIL's presence switches on the detail block. Once it is present, LINK,
        // DESCRIPTION_2, DESCRIPTION_3, DESCRIPTION_4, LOCATION and TITLE are all required, and
        // getString throws JSONException if any is missing.
        if (item.has("IMAGE_DETAIL")) {
            String url = item.getString("LINK");
            String descricao_opc_1 = item.getString("DESCRIPTION_2");
            String descricao_opc_2 = item.getString("DESCRIPTION_3");
            String descricao_opc_3 = item.getString("DESCRIPTION_4");
            String location_opc = item.getString("LOCATION");
            String title_opc = item.getString("TITLE");

            newItem.setUrl(url);
            newItem.setDescricao_opc_1(descricao_opc_1);
            newItem.setDescricao_opc_2(descricao_opc_2);
            newItem.setDescricao_opc_3(descricao_opc_3);
            newItem.setLocation_opc(location_opc);
            newItem.setTitle_opc(title_opc);

            String image_detail = item.getString("IMAGE_DETAIL");
            if(!image_detail.equals("") && !image_detail.equals("null")) {
                byte[] bte = Base64.decode(image_detail, Base64.DEFAULT);
                String imgLink = "pointdetail" + id + ".jpg";
                saveImageBytesOnSDCard(bte, imgLink);
                newItem.setImageLinkOpc(imgLink);
            }
        }

        return newItem;
    }

    private ItemNew getItemNewWithoutImage(JSONObject item) throws JSONException {
        ItemNew newItem = new ItemNew();

        String newId = item.getString("ROW_ID");
        newItem.setId(newId);

        newItem.setTitle(item.getString("TITLE"));
        newItem.setSubtitle(item.getString("SUB_TITLE"));
        newItem.setDescription(item.getString("TEXT_DESCRIPTION"));
        newItem.setUrl(item.getString("URL"));
        String created = item.getString("CREATED");
        newItem.setCreated(created);

        String imageMini = item.getString("IMAGES_MINI");
        if(!imageMini.equals("") && !imageMini.equals("null")) {
            byte[] bte = Base64.decode(imageMini,Base64.DEFAULT);
            String imgLink = "newsThumb" + newId + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setThumbnail(imgLink);
        }else{
            // Rows without a thumbnail point at the shared default name instead of leaving the
            // field unset.
            newItem.setThumbnail("newsDefault.jpg");
        }
        return newItem;
    }



    private ItemNew getItemNew(JSONObject item) throws JSONException {
        ItemNew newItem = new ItemNew();

        String newId = item.getString("ROW_ID");
        newItem.setId(newId);

        newItem.setTitle(item.getString("TITLE"));
        newItem.setSubtitle(item.getString("SUB_TITLE"));
        newItem.setDescription(item.getString("TEXT_DESCRIPTION"));
        newItem.setUrl(item.getString("URL"));
        String created = item.getString("CREATED");
        newItem.setCreated(created);


        String image = item.getString("IMAGES");
        if(!image.equals("") && !image.equals("null")) {
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            String imgLink = "news" + newId + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setImagelink(imgLink);
        }else{
            newItem.setImagelink("newsDefault.jpg");
        }
        String imageMini = item.getString("IMAGES_MINI");
        if(!imageMini.equals("") && !imageMini.equals("null")) {
            byte[] bte = Base64.decode(imageMini,Base64.DEFAULT);
            String imgLink = "newsThumb" + newId + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setThumbnail(imgLink);
        }else{
            newItem.setThumbnail("newsDefault.jpg");
        }

        return newItem;
    }

    private ItemCalendar getItemCalendar(JSONObject item) throws JSONException, ParseException {
        ItemCalendar newItem = new ItemCalendar();


        String id = item.getString("ROW_ID");
        // This changes the time zone of the shared static dateFormat, and the change stays, so
        // every later parse through dateFormat (getItemPublicity, formatMyDate) also reads its
        // input as UTC. dayFormat and hourFormat keep the device zone, so a DATA time of 10:00:00
        // on a device at UTC+1 is stored as "11:00".
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date data = dateFormat.parse(item.getString("DATA"));

        newItem.setTitle(item.getString("TITLE"));
        newItem.setId(id);

        newItem.setDescription(item.getString("TEXT_DESCRIPTION"));
        newItem.setTag(item.getString("TAG"));
        newItem.setData(dayFormat.format(data));
        newItem.setTime(hourFormat.format(data));

        newItem.setLocalDetail(item.getString("LOCAL"));

        newItem.setDescriptionDetail(item.getString("DESCRIPTION_2"));
        newItem.setLinkDetail(item.getString("LINK"));

        String image = item.getString("IMAGE");
        if(!image.equals("") && !image.equals("null")) {
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            String imgLink = "agenda" + id + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setImageDetail(imgLink);
        }

        // the thumbnail may come as IMAGES_THUMB or as IMAGE_THUMB
        String thumbnail = "";
        if (item.has("IMAGES_THUMB")) {
            thumbnail = item.getString("IMAGES_THUMB");
        }
        // The fallback is only taken when IMAGES_THUMB is missing or empty. An IMAGES_THUMB of
        // JSON null reads as "null", so IMAGE_THUMB is not consulted and no thumbnail is set.
        if(thumbnail.equals("")) {
            if (item.has("IMAGE_THUMB")) {
                thumbnail = item.getString("IMAGE_THUMB");
            }
        }

        if(!thumbnail.equals("") && !thumbnail.equals("null")) {
            byte[] bte = Base64.decode(thumbnail,Base64.DEFAULT);
            String imgLink = "agendathumb" + id + ".jpg";
            saveImageBytesOnSDCard(bte,imgLink);
            newItem.setThumbnail(imgLink);
        }

        return newItem;
    }


    private ItemPublicity getItemPublicity(JSONObject item) throws JSONException, ParseException {
        ItemPublicity pubItem = new ItemPublicity();

        String pubId = item.getString("ROW_ID");
        pubItem.setId(pubId);

        pubItem.setUrl(item.getString("URL"));
        pubItem.setWeight(item.getString("PUB_WEIGHT"));
        // PUB_ORDER and PUB_AUTOCLOSE must be integer text, or parseInt throws
        // NumberFormatException.
        pubItem.setOrder(Integer.parseInt(item.getString("PUB_ORDER")));

        // The stored dates are reformatted, for example "…T08:30:00" becomes "… 08:30:00". Only
        // the text "true" counts as true for ACTIVE and PUB_TYPE, and anything else falls to the
        // second branch.
        if(item.getString("DATA_INI") != null && !item.getString("DATA_INI").equals("null") && !item.getString("DATA_INI").equals("")) {
            Date data_inicio = dateFormat.parse(item.getString("DATA_INI"));
            pubItem.setBeginDate(dateAndTimeFormat.format(data_inicio));
        }
        if(item.getString("DATA_FIM") != null && !item.getString("DATA_FIM").equals("null") && !item.getString("DATA_FIM").equals("")) {
            Date data_fim = dateFormat.parse(item.getString("DATA_FIM"));
            pubItem.setEndDate(dateAndTimeFormat.format(data_fim));
        }

        if(item.getString("ACTIVE") != null && item.getString("ACTIVE").equals("true")) {
            pubItem.setActive("active");
        }
        else{
            pubItem.setActive("inactive");
        }

        if(item.getString("PUB_TYPE") != null && item.getString("PUB_TYPE").equals("true"))
            pubItem.setType("Interstitial");
        else
            pubItem.setType("Banner");

        pubItem.setAutoClose(Integer.parseInt(item.getString("PUB_AUTOCLOSE")));

        String image = item.getString("IMAGES");
        if(!image.equals("") && !image.equals("null")) {
            byte[] bte = Base64.decode(image,Base64.DEFAULT);
            String imgLink;
            // The file prefix follows the same PUB_TYPE test as the type, so Interstitial and
            // Banner images with one id do not collide.
            if(item.getString("PUB_TYPE") != null && item.getString("PUB_TYPE").equals("true")) {
                imgLink = "Interstitial" + pubId + ".jpg";
            }
            else {
                imgLink = "Banner" + pubId + ".jpg";
            }
            saveImageBytesOnSDCard(bte,imgLink);
            pubItem.setImagelink(imgLink);
        }else{
            pubItem.setImagelink("newsDefault.jpg");
        }

        return pubItem;
    }


    private Response.ErrorListener errorListener(final String method, final Response.Listener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkResponse is null when no HTTP response arrived, for example on a timeout.
                // In that case only the message below is logged.
                if(error.networkResponse != null) {
                    Timber.e(method +" error status code: " + error.networkResponse.statusCode);
                    try {
                        String stringData = new String(error.networkResponse.data, "UTF-8");
                        Timber.e(  "error data: " + stringData);

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Map<String, String> x = error.networkResponse.headers;

                    Collection<String> values = x.values();
                    for (String value: values) {

                        Timber.e(  method + " error: " + value );

                    }

                    Timber.e( "ERROR: " + error.getMessage());
                    // unauthorized: ask for a new token
                    if(error.networkResponse.statusCode == 401)
                        getTokenFromService(null);
                }
                // This runs whether or not a response arrived. The listener is always told "error"
                // as a plain string, so success handlers must tell it apart from real data.
                Timber.e(  method + " error status deu null" );
                if(listener != null)
                    if(listener != null)
                        listener.onResponse("error");
            }
        };
    }


    public void saveImageBytesOnSDCard(byte[] buffer,String Filename){
        try {
            // Files go to the app's internal files directory, and a file with the same name is
            // replaced. context must be set before any image is saved.
            File outFile = new File(context.getFilesDir(),Filename);
            OutputStream out = new FileOutputStream(outFile);
            out.write(buffer);
            out.flush();
            out.close();

        } catch (IOException e) {

            // Failures are only logged. The caller still stores the file name, so the item can
            // point at a file that was never written.
            e.printStackTrace();
        }
    }


    /**
     * The input must match "yyyy-MM-dd'T'HH:mm:ss". It is read in whatever zone dateFormat
     * currently holds.
     */
    public Date formatMyDate(String date) throws ParseException {
        Date data = dateFormat.parse(date);
        return data;
    }

    /**
     * hour is milliseconds since the epoch, shown as "HH:mm" in the device zone.
     */
    public String formatMyHour(long hour){

        Date date = new Date(hour);
        return hourFormat.format(date);
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The match is on the fully qualified class name, so only a service of exactly that class
        // counts.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
