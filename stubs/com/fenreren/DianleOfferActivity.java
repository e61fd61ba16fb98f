/*
 * Stand-in for the Dianle offer wall's screen (an ad service, not rebuilt): a plain Activity, so
 * that Dianle.showOffers opens a screen that exists.
 */
package com.fenreren;

import android.app.Activity;

public class DianleOfferActivity extends Activity {
}
