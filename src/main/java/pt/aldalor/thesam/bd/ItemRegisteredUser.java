/*
 * Holds one registered user as a row of the REGISTERED_USERS table through ORMLite, with every
 * column a String and id as the primary key. An instance is built empty, from explicit values or
 * from a JSON object, and is then passed between Android components as a Parcel. writeToParcel and
 * the Parcel constructor must list the fields in the same order, because the Parcel carries no
 * field names; both put country and team last.
 */
package pt.aldalor.thesam.bd;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "REGISTERED_USERS")
public class ItemRegisteredUser implements Parcelable {
    /**
     * ORMLite primary key: createOrUpdate and id lookups match rows on this value, so two objects
     * with the same id map to one row.
     */
    @DatabaseField(id = true)
    private String id;

    @DatabaseField
    private String name;

    @DatabaseField
    private String dorsal;

    @DatabaseField
    private String frontal;

    @DatabaseField
    private String image;

    @DatabaseField
    private String imagethumb;

    @DatabaseField
    private String countryId;

    @DatabaseField
    private String country;

    @DatabaseField
    private String teamId;

    @DatabaseField
    private String team;

    @DatabaseField
    private String description;


    @DatabaseField
    private String option1;

    @DatabaseField
    private String option2;

    @DatabaseField
    private String option3;

    /**
     * ORMLite builds rows through this no-argument constructor and then fills the columns itself,
     * so it must stay; every field starts as null.
     */
    public ItemRegisteredUser() {
        id = null;
        name = null;
        dorsal = null;
        frontal = null;
        image = null;
        imagethumb = null;
        countryId = null;
        country = null;
        teamId = null;
        team = null;
        description = null;
        option1 = null;
        option2 = null;
        option3 = null;
    }

    /**
     * Takes the fields in the order they are declared, which differs from the Parcel order used
     * further down.
     */
    public ItemRegisteredUser(String id, String name, String dorsal, String frontal, String image, String imagethumb, String countryId, String country, String teamId, String team, String description, String option1, String option2, String option3) {
        this.id = id;
        this.name = name;
        this.dorsal = dorsal;
        this.frontal = frontal;
        this.image = image;
        this.imagethumb = imagethumb;
        this.countryId = countryId;
        this.country = country;
        this.teamId = teamId;
        this.team = team;
        this.description = description;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
    }

    /**
     * Reads upper-case keys; getString throws JSONException when a key is absent, so a payload
     * missing any of the twelve keys yields no object. The country id comes from the PAIS key and
     * the team id from TEAM, while the country and team names are not read and stay null until
     * setCountry and setTeam are called. getString also turns a number into text, so an ID of 42
     * becomes "42".
     */
    public ItemRegisteredUser(JSONObject object) throws JSONException {
        this.setId(object.getString("ID"));
        this.setName(object.getString("NAME"));
        this.setDorsal(object.getString("DORSAL"));
        this.setFrontal(object.getString("FRONTAL"));
        this.setImage(object.getString("IMAGE"));
        this.setImageThumb(object.getString("IMAGETHUMB"));
        this.setCountryId(object.getString("PAIS"));
        this.setTeamId(object.getString("TEAM"));
        this.setDescription(object.getString("DESCRIPTION"));
        this.setOption1(object.getString("OPTION1"));
        this.setOption2(object.getString("OPTION2"));
        this.setOption3(object.getString("OPTION3"));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String nome) {
        this.name = nome;
    }

    public String getDorsal() {
        return dorsal;
    }

    public void setDorsal(String dorsal) {
        this.dorsal = dorsal;
    }

    public String getFrontal() {
        return frontal;
    }

    public void setFrontal(String frontal) {
        this.frontal = frontal;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String foto) {
        this.image = foto;
    }

    public void setImageThumb(String foto){
        this.imagethumb = foto;
    }

    public String getImageThumb(){
        return imagethumb;
    }

    public String getCountryId() {
        return countryId;
    }

    public void setCountryId(String pais) {
        this.countryId = pais;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String descricao) {
        this.description = descricao;
    }

    public String getOption1() {
        return option1;
    }

    public void setOption1(String option1) {
        this.option1 = option1;
    }

    public String getOption2() {
        return option2;
    }

    public void setOption2(String option2) {
        this.option2 = option2;
    }

    public String getOption3() {
        return option3;
    }

    public void setOption3(String option3) {
        this.option3 = option3;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public  void setTeam(String team){
        this.team = team;
    }

    public String getCountry() {
        return country;
    }

    public String getTeam() {
        return team;
    }

    /**
     * Returns 0 because the Parcel holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes all fourteen fields as strings, with country and team after option3 rather than in
     * declaration order; a null field is written as null and read back as null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.dorsal);
        dest.writeString(this.frontal);
        dest.writeString(this.image);
        dest.writeString(this.imagethumb);
        dest.writeString(this.countryId);
        dest.writeString(this.teamId);
        dest.writeString(this.description);
        dest.writeString(this.option1);
        dest.writeString(this.option2);
        dest.writeString(this.option3);
        dest.writeString(this.country);
        dest.writeString(this.team);
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; adding a field means
     * inserting it at the same position in both methods, or every later field is shifted.
     */
    protected ItemRegisteredUser(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.dorsal = in.readString();
        this.frontal = in.readString();
        this.image = in.readString();
        this.imagethumb = in.readString();
        this.countryId = in.readString();
        this.teamId = in.readString();
        this.description = in.readString();
        this.option1 = in.readString();
        this.option2 = in.readString();
        this.option3 = in.readString();
        this.country = in.readString();
        this.team = in.readString();
    }

    /**
     * Required by Parcelable so the platform can rebuild single instances, and arrays of them,
     * from a Parcel.
     */
    public static final Parcelable.Creator<ItemRegisteredUser> CREATOR = new Parcelable.Creator<ItemRegisteredUser>() {
        @Override
        public ItemRegisteredUser createFromParcel(Parcel source) {
            return new ItemRegisteredUser(source);
        }

        @Override
        public ItemRegisteredUser[] newArray(int size) {
            return new ItemRegisteredUser[size];
        }
    };
}
