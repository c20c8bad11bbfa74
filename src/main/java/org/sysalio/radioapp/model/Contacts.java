/*
 * Holds a station's contact details as plain fields and derives two display names from them: the
 * part of the Facebook address after its host, and the last path segment of the site address read
 * from string resources.
 */
package org.sysalio.radioapp.model;

import android.content.Context;

import com.makemyradio.radioappcore.R;

import java.net.URLDecoder;

public class Contacts {

    private String name;
    private String phone;
    private String email;
    private String marketingEmail;
    private String facebook;

    public Contacts(String name, String phone, String email, String marketingEmail,String facebook) {
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.marketingEmail = marketingEmail;
        this.facebook = facebook;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMarketingEmail() {
        return marketingEmail;
    }

    public void setMarketingEmail(String marketingEmail) {
        this.marketingEmail = marketingEmail;
    }

    public String getFacebook() {
        return facebook;
    }

    public String getFacebookName() {
           try {
               // Adding 13 skips past the 13-character marker "facebook.com/", and the rest is
               // URL-decoded, so %20 becomes a space; without the marker indexOf gives -1 and
               // decoding starts at index 12.
               String in = facebook.substring(facebook.indexOf("facebook.com/") + 13, facebook.length());
               return URLDecoder.decode(in, "UTF-8");
           } catch (Exception e ) {
               e.printStackTrace();
           }
           return "";
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getSiteUrl(Context ctx) {
        return ctx.getResources().getString(R.string.SITE_URL);
    }
    public String getSiteName(Context ctx) {
        // Keeps the text after the last slash; with no slash lastIndexOf gives -1, so the whole
        // string is kept, and a trailing slash gives an empty name.
        String rep = getSiteUrl(ctx);
        return rep.substring(rep.lastIndexOf("/")+1, rep.length());
    }
}
