/*
 * Common base for the app's fragments. It adds nothing to the support Fragment.
 */
package com.wellaren.fragment;

import android.support.v4.app.Fragment;

public abstract class BaseFragment extends Fragment {
}
