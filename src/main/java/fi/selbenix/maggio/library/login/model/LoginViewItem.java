/*
 * Describes one login view item decoded from JSON: its texts, fields, buttons, target url,
 * optional external authenticator and button colours. getType turns the raw type string into the
 * Type enum, and getResourceId maps that type to a button title string resource. Colours stay hex
 * strings until a getter converts them to ints.
 */
package fi.selbenix.maggio.library.login.model;

import com.google.gson.annotations.SerializedName;

import fi.selbenix.maggio.library.R;
import fi.selbenix.richiekit.utils.ColorUtils;

import java.util.Arrays;

public class LoginViewItem {

    public String title;
    public String subtitle;
    public String description;

    @SerializedName("external_authenticator")
    public String externalAuthenticator;

    @SerializedName("button_background_color")
    String buttonBackgroundColor;
    @SerializedName("button_text_color")
    String buttonTextColor;

    public LoginViewItemField[] fields;

    public LoginViewItemButton[] buttons;
    public String url;
    String type;

    /**
     * The match is exact and case-sensitive. An unknown string gives INVALID, but a null type
     * throws NullPointerException.
     */
    public Type getType() {
        return type.equals("register") ? Type.REGISTER :
                type.equals("forgot_password") ? Type.FORGOT_PASSWORD :
                        type.equals("sign_in") ? Type.SIGN_IN :
                                type.equals("reset_password_external") ? Type.RESET_PASSWORD_EXTERNAL :
                                        type.equals("register_external") ? Type.REGISTER_EXTERNAL :
                                                type.equals("sign_in_external") ? Type.SIGN_IN_EXTERNAL :
                                                        Type.INVALID;
    }

    /**
     * SIGN_IN_EXTERNAL and INVALID give -1, so check the result before using it as a resource id.
     * For example, "register_external" maps to the register title, the same as "register".
     */
    public int getResourceId() {
        return getType() == Type.SIGN_IN ? R.string.ui_button_title_sign_in :
                getType() == Type.REGISTER || getType() == Type.REGISTER_EXTERNAL ? R.string.ui_button_title_register :
                        getType() == Type.FORGOT_PASSWORD ? R.string.ui_button_title_forgot_password :
                                getType() == Type.RESET_PASSWORD_EXTERNAL ? R.string.ui_button_title_reset_password_external :
                                        -1;
    }

    /**
     * Only the background value is tested; buttonTextColor is not checked here.
     */
    public boolean hasCustomButtonColors() {
        return buttonBackgroundColor != null;
    }

    public int getButtonBackgroundColor() {
        return ColorUtils.colorFromRGBHexString(buttonBackgroundColor);
    }

    public int getButtonTextColor() {
        return ColorUtils.colorFromRGBHexString(buttonTextColor);
    }

    /**
     * Leaves out description, externalAuthenticator and the colour strings.
     */
    @Override
    public String toString() {
        return "LoginViewItem{" +
                "title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", buttons=" + Arrays.toString(buttons) +
                ", fields=" + Arrays.toString(fields) +
                ", url='" + url + '\'' +
                ", type='" + type + '\'' +
                '}';
    }

    /**
     * The constants' order does not follow the JSON strings; the string-to-constant mapping is in
     * getType.
     */
    public enum Type {
        REGISTER,
        FORGOT_PASSWORD,
        SIGN_IN,
        INVALID,
        RESET_PASSWORD_EXTERNAL,
        REGISTER_EXTERNAL,
        SIGN_IN_EXTERNAL
    }
}
