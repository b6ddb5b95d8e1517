/*
 * Holds the avtarimage string and a selection flag; with no constructor, they start as null and
 * false until set.
 */
package com.ralrelin.digitokiql.model;

public class Select_Avtar {

   public String avtarimage;
    public boolean isSelected;

    public boolean isSelected() {
        return isSelected;
    }

    public String getAvtarimage() {

        return avtarimage;
    }

    public void setAvtarimage(String avtarimage) {
        this.avtarimage = avtarimage;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
