package fi.selbenix.maggio.library.login.model;

/**
 * A button of a login view item, which leads to the item of its type. The label names a string
 * resource, or is the text itself.
 */
public class LoginViewItemButton {
    public String label;
    String type;

    /**
     * Goes through LoginViewItem so that buttons and items map the same type strings to the same
     * Type.
     */
    public LoginViewItem.Type getType() {
        LoginViewItem item = new LoginViewItem();
        item.type = type;
        return item.getType();
    }

    @Override
    public String toString() {
        return "LoginViewItemButton{label='" + label + "', type='" + type + "'}";
    }
}
