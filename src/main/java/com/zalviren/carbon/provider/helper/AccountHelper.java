package com.zalviren.carbon.provider.helper;

import com.drarerex.frame.provider.utils.TextUtilsFrame;

/**
 * Names and links of the account kinds a profile or an event lists (account type ids).
 */
public final class AccountHelper {

    static final int TYPE_FACEBOOK = 1;
    static final int TYPE_TWITTER = 2;
    static final int TYPE_LINKEDIN = 3;
    static final int TYPE_INSTAGRAM = 4;
    static final int TYPE_EMAIL = 5;
    static final int TYPE_YOUTUBE = 6;
    static final int TYPE_SKYPE = 7;
    static final int TYPE_PHONE = 8;
    static final int TYPE_WEBSITE = 10;

    private AccountHelper() {
    }

    public static String getVisibleName(int typeId) {
        switch (typeId) {
            case TYPE_FACEBOOK:
                return "Facebook";
            case TYPE_TWITTER:
                return "Twitter";
            case TYPE_LINKEDIN:
                return "LinkedIn";
            case TYPE_INSTAGRAM:
                return "Instagram";
            case TYPE_EMAIL:
                return "E-mail";
            case TYPE_YOUTUBE:
                return "YouTube";
            case TYPE_SKYPE:
                return "Skype";
            case TYPE_PHONE:
                return "Phone";
            default:
                return "Website";
        }
    }

    public static String getListItemOpenUrl(int typeId, String detail) {
        return getListItemOpenUrl(typeId, detail, false);
    }

    /**
     * A full address stays as it is; a user name becomes the network's profile address, an e-mail
     * a mailto: and a phone number a tel: link. With withScheme, a bare web address gets https://.
     */
    public static String getListItemOpenUrl(int typeId, String detail, boolean withScheme) {
        if (!TextUtilsFrame.isNotEmpty(detail) || detail.contains("://")) {
            return detail;
        }
        String name = detail.startsWith("@") ? detail.substring(1) : detail;
        switch (typeId) {
            case TYPE_FACEBOOK:
                return "https://www.facebook.com/" + name;
            case TYPE_TWITTER:
                return "https://twitter.com/" + name;
            case TYPE_LINKEDIN:
                return "https://www.linkedin.com/in/" + name;
            case TYPE_INSTAGRAM:
                return "https://www.instagram.com/" + name;
            case TYPE_YOUTUBE:
                return "https://www.youtube.com/" + name;
            case TYPE_SKYPE:
                return "skype:" + name + "?chat";
            case TYPE_EMAIL:
                return "mailto:" + detail;
            case TYPE_PHONE:
                return "tel:" + detail;
            default:
                return withScheme ? "https://" + detail : detail;
        }
    }
}
