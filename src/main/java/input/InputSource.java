package input;

/** Where the user's image or video came from. */
public enum InputSource {
    CAMERA, GALLERY, OTHER_APP
}
