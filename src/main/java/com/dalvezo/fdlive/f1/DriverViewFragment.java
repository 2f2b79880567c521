/*
 * A support-library fragment with no layout or behaviour of its own.
 */
package com.dalvezo.fdlive.f1;

import android.support.v4.app.Fragment;

public class DriverViewFragment extends Fragment {

}
