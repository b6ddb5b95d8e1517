/*
 * Pairs two image URL strings, one for a background and one for a check image. They are set
 * through the constructor and can be replaced through the setters or the public fields; neither
 * value is checked.
 */
package com.ralrelin.digitokiql.model;

public class Notice_model {
    public String background_imageurl;
    public String check_imageurl;

    public Notice_model(String background_imageurl, String check_imageurl)
    {
        this.background_imageurl=background_imageurl;
        this.check_imageurl=check_imageurl;
    }



    public String getBackground_imageurl() {
        return background_imageurl;
    }

    public String getCheck_imageurl() {
        return check_imageurl;
    }

    public void setBackground_imageurl(String background_imageurl) {
        this.background_imageurl = background_imageurl;
    }

    public void setCheck_imageurl(String check_imageurl) {
        this.check_imageurl = check_imageurl;
    }
}
