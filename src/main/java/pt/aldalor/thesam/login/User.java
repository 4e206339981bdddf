/*
 * A bare data holder for one person: id, name, email, three option slots, frontal and picture, all
 * kept as strings. It has no constructor arguments, so each field is null until its setter is
 * called. The getters return whatever was last set, null included.
 */
package pt.aldalor.thesam.login;

/**
 * A public user of the event, as listed by Networking from the back office.
 */
public class User {

    /**
     * Text, not a number, so any code comparing it with an int id must first turn that int into a
     * string.
     */
    private String id;
    private String name;
    private String email;
    private String option1;
    private String option2;
    private String option3;
    private String frontal;
    /**
     * An image reference kept as text; nothing here loads or checks it.
     */
    private String picture;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public void setFrontal(String frontal) {
        this.frontal = frontal;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
