package com.gardevex.app.data.model;

import java.io.Serializable;
import java.util.List;

/**
 * One profile from api/girls. App's Gson maps the fields to short_info, about and photo.
 */
public class Girl implements Serializable {

    private String shortInfo;
    private String about;
    private String photo;

    public String getShortInfo() {
        return shortInfo;
    }

    public String getAbout() {
        return about;
    }

    public String getPhoto() {
        return photo;
    }

    public interface GirlsResponseListener {

        void onStart();

        void onComplete();

        void onError();

        void onProceedGirls(List<Girl> girls);
    }
}
