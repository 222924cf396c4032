package unnamed;

/**
 * The user's profile as the controller reads it back; the user id is the stored user name.
 */
public final class ProfileForm {

    private String username = "";

    public void setUsername(String username) {
        this.username = username == null ? "" : username;
    }

    public String getUserId() {
        return username;
    }
}
