package com.draletro;

import android.support.v4.app.Fragment;

/**
 * A page the main screen keeps a slot for (comm.myFragment4); it has no view of its own.
 */
public class MyFragment4 extends Fragment {
}
