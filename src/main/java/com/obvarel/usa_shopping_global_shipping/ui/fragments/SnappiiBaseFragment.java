package com.obvarel.usa_shopping_global_shipping.ui.fragments;

import android.app.Fragment;

/**
 * Base of the app's plain fragments. It makes no assumption about its host activity, so it can be
 * added to TabBottomAppActivity as well as to a stand-alone activity.
 */
public class SnappiiBaseFragment extends Fragment {
}
