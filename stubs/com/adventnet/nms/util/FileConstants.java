/*
 * Stand-in for the host product's constants class, which no registry serves. It holds only the
 * constant this project uses; the path is relative to the working directory, the product's home.
 */
package com.adventnet.nms.util;

public class FileConstants {

    public static final String RESTART_DBAACTION_PROPS = "conf/restart_dbaaction.props";
}
