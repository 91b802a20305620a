/*
 * Adds nothing to FileProvider; all of its file-sharing behaviour is inherited.
 */
package npcj.pofxbz.sdk.common;

import android.support.v4.content.FileProvider;

public class PXProvider extends FileProvider{}
