/*
 * Holds one row of the ORMLite table ItemBeacon, keyed by name, with a beacon's ids, four option
 * strings, an info id and a region id. Rows come either from ORMLite through the empty constructor
 * or from the full constructor, and afterwards only regionId can change.
 */
package pt.aldalor.thesam.bd;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "ItemBeacon")
public class ItemBeacon {

    /**
     * name is the primary key, so two beacons with the same name map to the same row.
     */
    @DatabaseField (id = true)
    private String name;

    @DatabaseField
    private String beaconId;

    @DatabaseField
    private String minor;

    @DatabaseField
    private String major;

    @DatabaseField
    private String option1;

    @DatabaseField
    private String option2;

    @DatabaseField
    private String option3;

    @DatabaseField
    private String option4;

    @DatabaseField
    private String infoId;

    @DatabaseField
    private String regionId;

    /**
     * ORMLite needs a no-argument constructor to build instances from rows, and it fills the
     * fields afterwards.
     */
    public ItemBeacon(){

    }
    /**
     * beaconId comes before name here, the reverse of the field order, so swapping the first two
     * arguments silently changes the primary key.
     */
    public ItemBeacon(String beaconId, String name, String minor, String major, String option1, String option2, String option3, String option4, String infoId, String regionIdentifier){
        this.beaconId = beaconId;
        this.name = name;
        this.minor = minor;
        this.major = major;
        this.option1 = option1;
        this.option2 = option2;
        this.option3 = option3;
        this.option4 = option4;
        this.infoId = infoId;
        this.regionId = regionIdentifier;
    }

    public String getBeaconId(){return beaconId;}
    public String getName() { return name; }
    public String getMinor() { return minor; }
    public String getMajor() { return major; }
    /**
     * Three option columns are read back under other names: option1 as the menu id, option2 as URL
     * options and option3 as the title.
     */
    public String getMenuId(){return option1;}
    public String getUrlOptions() { return option2; }
    public String getTitle() { return option3; }
    public String getOption4() { return option4; }
    public String getInfoId() { return infoId; }

    public void setRegionId(String regionIdentifier){
        this.regionId = regionIdentifier;
    }
    public String getRegionId() { return regionId; }


}
