/*
 * Declares an activity that only inherits its ad-display behaviour from BaseAdShowActivity.
 */
package npcj.pofxbz.sdk;

import mobi.oneway.sdk.base.BaseAdShowActivity;

public class AgShowActivity extends BaseAdShowActivity {}
