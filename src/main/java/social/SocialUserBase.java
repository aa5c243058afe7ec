/*
 * Holds the stored fields of a user behind plain getters. Setters exist only for the display name
 * and the description, the two fields a profile edit changes; every other field is final after
 * construction. SocialUser and AuthenticatedSocialUser build on it and also read the protected
 * fields directly.
 */
package social;

import data.GamingProfile;
import data.UserStats;

/**
 * The stored fields of a user. Java getters and setters, so that Kotlin callers can use both the property form
 * (user.isAnonymous, user.displayName) and the call form (isAnonymous(), setDisplayName(..)).
 */
public class SocialUserBase {
    protected final String id;
    /**
     * Not final, because an edit sets it and AuthenticatedSocialUser.endSave() writes the saved
     * value back.
     */
    protected String displayName;
    protected String userDescription;
    protected final boolean anonymous;
    protected final String imageUri;
    protected final UserStats stats;
    protected final GamingProfile gamingProfile;

    /**
     * No argument is checked; null names, descriptions and image URIs are stored as given.
     */
    protected SocialUserBase(String id, String displayName, String userDescription, boolean anonymous,
                             String imageUri, UserStats stats, GamingProfile gamingProfile) {
        this.id = id;
        this.displayName = displayName;
        this.userDescription = userDescription;
        this.anonymous = anonymous;
        this.imageUri = imageUri;
        this.stats = stats;
        this.gamingProfile = gamingProfile;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getUserDescription() { return userDescription; }
    public void setUserDescription(String userDescription) { this.userDescription = userDescription; }
    public boolean isAnonymous() { return anonymous; }
    public String getImageUri() { return imageUri; }
    public UserStats getStats() { return stats; }
    public GamingProfile getGamingProfile() { return gamingProfile; }
}
