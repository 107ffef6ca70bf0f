/*
 * Plain data holder that carries one comment between the app and the web service. It has a public
 * no-argument constructor and a getter and setter for each field, the shape a bean-based JSON
 * converter such as Jackson needs to build and fill it. Each setter stores its argument as given,
 * with no checks.
 */
package com.zalteto.HospitalMapGoogleSide.model;

/**
 * Commentaire échangé avec le service web. date est en millisecondes depuis l'epoch; dans une
 * requête getAllComments, id porte le nombre maximum de commentaires attendus.
 */
public class Comment {
    private int id;
    private String title;
    private String description;
    private long date;
    private String pseudonyme;
    /**
     * The underscore is kept in the field and in both accessor names, so a mapping built from
     * getAndroid_version and setAndroid_version sees the property as android_version.
     */
    private String android_version;

    public Comment() {
    }

    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    public long getDate() {
        return date;
    }
    public void setDate(long date) {
        this.date = date;
    }
    public String getPseudonyme() {
        return pseudonyme;
    }
    public void setPseudonyme(String pseudonyme) {
        this.pseudonyme = pseudonyme;
    }
    public String getAndroid_version() {
        return android_version;
    }
    public void setAndroid_version(String android_version) {
        this.android_version = android_version;
    }
}
