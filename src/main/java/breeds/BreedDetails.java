package breeds;

import af.Image;

/** What the result pie chart shows of a breed: its name and picture. */
public interface BreedDetails {
    Image getImage();

    String getDisplayName();
}
