/*
 * Stand-in for the OneWay ad SDK's ad screen base class.
 */
package mobi.oneway.sdk.base;

import android.app.Activity;

public class BaseAdShowActivity extends Activity {
}
