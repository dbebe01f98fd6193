/*
 * Holds the settings for one banner, read from an INI section by fromSection and passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must keep the same
 * field order. showBanner is a nullable Boolean and travels as one byte: 0 for null, 1 for true, 2
 * for false.
 */
package com.talriro.talkingboobaselfie.model;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.Nullable;

import org.ini4j.Profile;

public class Banner implements Parcelable {

    /**
     * Null means the section had no show_banner key, which is different from an explicit false.
     */
    private Boolean showBanner;
    private String bannerImageUrl;
    private String advertisementUrl;
    private String backgroundColorRgb;

    private Banner() {}

    private Banner(Parcel in) {
        byte showBannerFlag = in.readByte();
        // Reverses the byte written by writeToParcel: 0 restores null, 1 restores true, and any
        // other value, normally 2, restores false.
        this.showBanner = showBannerFlag == 0 ? null : showBannerFlag == 1;
        this.bannerImageUrl = in.readString();
        this.advertisementUrl = in.readString();
        this.backgroundColorRgb = in.readString();
    }

    public static final Creator<Banner> CREATOR = new Creator<Banner>() {
        @Override
        public Banner createFromParcel(Parcel in) {
            return new Banner(in);
        }

        @Override
        public Banner[] newArray(int size) {
            return new Banner[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (showBanner == null ? 0 : showBanner ? 1 : 2));
        dest.writeString(this.bannerImageUrl);
        dest.writeString(this.advertisementUrl);
        dest.writeString(this.backgroundColorRgb);
    }

    /**
     * Returns null only for a null section, and missing keys leave the matching fields null.
     * show_banner must be an integer string, or parseInt throws NumberFormatException to the
     * caller. "1" gives true, and any other number, such as "0" or "2", gives false.
     */
    @Nullable
    public static Banner fromSection(Profile.Section section) {
        if (section == null) {
            return null;
        }
        Banner banner = new Banner();
        String showBanner = section.get("show_banner");
        if (showBanner != null) {
            banner.showBanner = Integer.parseInt(showBanner) == 1;
        }
        banner.bannerImageUrl = section.get("image_url");
        banner.advertisementUrl = section.get("url");

        banner.backgroundColorRgb = section.get("color");
        return banner;
    }

    public Boolean isShowBanner() {
        return showBanner;
    }

    public String getBannerImageUrl() {
        return bannerImageUrl;
    }

    public String getAdvertisementUrl() {
        return advertisementUrl;
    }

    public String getBackgroundColorRgb() {
        return backgroundColorRgb;
    }

    @Override
    public String toString() {
        return "Banner{" +
                "showBanner=" + showBanner +
                ", bannerImageUrl='" + bannerImageUrl + '\'' +
                ", advertisementUrl='" + advertisementUrl + '\'' +
                ", backgroundColorRgb='" + backgroundColorRgb + '\'' +
                '}';
    }
}
