package fi.selbenix.maggio.library.login.model;

import fi.selbenix.maggio.library.util.LocaleContext;

/**
 * The login views of the app config: signing in, registering, resetting a password.
 */
public class LoginViewConfiguration {
    public LoginViewItem[] items;

    /**
     * @return the first item of the type, or null
     */
    public LoginViewItem getItem(LoginViewItem.Type type) {
        // A null items array gives null for every type.
        if (items != null) {
            for (LoginViewItem item : items) {
                if (item.getType() == type) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Signing in with a username and a password, for when there is no app config.
     */
    public static LoginViewConfiguration createBasicLoginConfiguration(LocaleContext localeContext) {
        // The labels are string resource names, not text. The button's "sign_in" type leads to
        // this same item.
        LoginViewItemField username = new LoginViewItemField();
        username.name = "username";
        username.label = "ui_field_username";
        LoginViewItemField password = new LoginViewItemField();
        password.name = "password";
        password.label = "ui_field_password";
        LoginViewItemButton signIn = new LoginViewItemButton();
        signIn.label = "ui_button_title_sign_in";
        signIn.type = "sign_in";

        LoginViewItem item = new LoginViewItem();
        item.title = "ui_title_activity_login";
        item.type = "sign_in";
        item.fields = new LoginViewItemField[] {username, password};
        item.buttons = new LoginViewItemButton[] {signIn};

        LoginViewConfiguration configuration = new LoginViewConfiguration();
        configuration.items = new LoginViewItem[] {item};
        return configuration;
    }
}
