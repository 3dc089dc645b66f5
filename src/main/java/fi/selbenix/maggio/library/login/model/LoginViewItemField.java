package fi.selbenix.maggio.library.login.model;

/**
 * A field of a login view item. The name "username", "password" or "email" gives the field its
 * kind of input; the label names a string resource.
 */
public class LoginViewItemField {
    public String name;
    public String label;

    /**
     * Prints name and label only; a field holds no entered value.
     */
    @Override
    public String toString() {
        return "LoginViewItemField{name='" + name + "', label='" + label + "'}";
    }
}
