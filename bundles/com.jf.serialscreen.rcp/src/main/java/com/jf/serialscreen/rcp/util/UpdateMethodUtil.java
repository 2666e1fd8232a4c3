/*
 * Holds the update_ methods that UpgradeUtil looks up by reflection.
 */
package com.jf.serialscreen.rcp.util;

public class UpdateMethodUtil {
}
