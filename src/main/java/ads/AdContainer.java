package ads;

import android.app.Activity;

/** A banner loaded ahead of the screen that will show it; its controller hands it over to that screen. */
public class AdContainer {
    public interface Controller {
        void attach(Activity activity);
    }

    private final Controller controller;

    public AdContainer(Controller controller) {
        this.controller = controller;
    }

    public Controller getController() {
        return controller;
    }
}
