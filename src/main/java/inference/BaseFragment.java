package inference;

import androidx.fragment.app.Fragment;

/** Base of the app's fragments (AndroidX). */
public abstract class BaseFragment extends Fragment {
}
