package com.syrorex.system.variable;

/**
 * App-wide values that Splash sets at start.
 */
public class Variable {
    /**
     * Both start empty and keep that value until Splash sets them.
     */
    public static String APP_ID = "";
    public static String TMP_PW = "";
}
