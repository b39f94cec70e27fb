/*
 * Stand-in for OpenFeint's dashboard screen: a plain activity.
 */
package com.openfeint.api.ui;

import android.app.Activity;

public class Dashboard extends Activity
{
}
