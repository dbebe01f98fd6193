/*
 * Describes one on-screen button: where it is drawn (left, top, width, height), which part of a
 * source image it shows (imageRect), its anchor and the action it triggers. fromSection builds it
 * from an INI section, and the Parcelable methods copy it between components, writing and reading
 * fields in the same order. name is not read from the section; it is set afterwards through
 * setName.
 */
package com.talriro.talkingboobaselfie.model;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import org.ini4j.Profile;

public class ButtonData implements Parcelable{
    public static final int ANCHOR_TOP = 0;
    public static final int ANCHOR_BOTTOM = 1;

    public int left, top, width, height;
    public Rect imageRect;
    public int anchor;
    /**
     * Defaults to 1 and keeps that value when the section has no android key that parses as an
     * integer.
     */
    public int android = 1;
    public String name;
    public String actionName;

    private ButtonData() {
    }

    public ButtonData(Parcel in) {
        name = in.readString();
        actionName = in.readString();
        left = in.readInt();
        top = in.readInt();
        width = in.readInt();
        height = in.readInt();
        imageRect = in.readParcelable(Rect.class.getClassLoader());
        anchor = in.readInt();
        android = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(actionName);
        dest.writeInt(left);
        dest.writeInt(top);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeParcelable(imageRect,0);
        dest.writeInt(anchor);
        dest.writeInt(android);
    }

    public static final Parcelable.Creator<ButtonData> CREATOR = new Parcelable.Creator<ButtonData>(){
        public ButtonData createFromParcel(Parcel in){
            return new ButtonData(in);
        }
        public ButtonData[] newArray(int size){
            return new ButtonData[size];
        }
    };

    /**
     * width and height fall back to src_width and src_height when their own keys are missing or
     * not numbers. If the fallback also fails, or src_left, src_top, left, top or anchor is
     * missing, the exception reaches the caller.
     */
    public static ButtonData fromSection(final Profile.Section section) {
        ButtonData btn = new ButtonData();
        btn.actionName = section.get("action");
        int width, height;
        try {
            width = Integer.parseInt(section.get("width"));
        } catch (Exception e) {
            width = Integer.parseInt(section.get("src_width"));
        }
        try {
            height = Integer.parseInt(section.get("height"));
        } catch (Exception e) {
            height = Integer.parseInt(section.get("src_height"));
        }
        btn.imageRect = new Rect(Integer.parseInt(section.get("src_left")),
                Integer.parseInt(section.get("src_top")),
                width, height);
        btn.width = width;
        btn.height = height;
        btn.left = Integer.parseInt(section.get("left"));
        btn.top = Integer.parseInt(section.get("top"));
        try {
            btn.android = Integer.parseInt(section.get("android"));
        } catch (Exception e) {
        }
        btn.setAnchor(section.get("anchor"));
        return btn;
    }



    public void setName(String name) {
        this.name = name;
    }

    /**
     * Only "top" and "bottom" change the anchor. Any other value leaves it unchanged, at
     * ANCHOR_TOP (0) for a new object, and a null value throws NullPointerException.
     */
    public void setAnchor(String value) {
        if (value.equals("top")) {
            anchor = ANCHOR_TOP;
        } else if (value.equals("bottom")) {
            anchor = ANCHOR_BOTTOM;
        }
    }

    @Override
    public String toString() {
        return "Buba button: " + (name != null ? name : "<null>") + ", params: " + top + " " + left + " " + width + " " + height + ", Action: " + (actionName != null ? actionName : "<null>");
   }
}
