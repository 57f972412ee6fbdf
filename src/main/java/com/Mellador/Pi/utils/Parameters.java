package com.Mellador.Pi.utils;

/**
 * Values shared across screens for the lifetime of the process.
 */
public class Parameters {
    /**
     * Product family chosen on the guidance screen, e.g. "SPIDER"; the device list matches ids
     * against it with contains, so it must never be null.
     */
    public static String name = "";
    /**
     * Address of the device last opened from the device list; the ROS screens open
     * ws://ArmPi_FPV_ip:9090 with it.
     */
    public static String ArmPi_FPV_ip = "";
    /**
     * Obstacle distance threshold of the spider screens; their slider shows size - 30.
     */
    public static int size = 50;
    /**
     * Obstacle distance threshold of the tank screen, within 50..80.
     */
    public static int TankPi_size = 60;
    /**
     * Avoidance speed of the tank screen; its slider shows TankPi_speed - 40.
     */
    public static int TankPi_speed = 60;
    /**
     * Walking speed of the spider control screen; its slider shows the value - 50.
     */
    public static int SpiderPi_control_speed = 100;
    /**
     * Language reported by the device's key check, e.g. "English".
     */
    public static String language = "";
    /**
     * Keys reported by the device.
     */
    public static String llmKey = "";
    public static String vllmKey = "";
    /**
     * Keys typed by the user, to be sent to the device.
     */
    public static String input_llmKey = "";
    public static String input_vllmKey = "";

    /**
     * The one place that redirects the code's fixed addresses: returns the system property
     * "pi.host" when it is set, otherwise codeAddress unchanged.
     */
    public static String host(String codeAddress) {
        String override = System.getProperty("pi.host");
        return override == null || override.isEmpty() ? codeAddress : override;
    }

    /**
     * The update check's address: with "pi.host" set, the same path over plain HTTP on port 8070 of
     * that host, where the update server's stand-in answers; otherwise codeUrl unchanged.
     */
    public static String url(String codeUrl) {
        String host = host(null);
        return host == null ? codeUrl : "http://" + host + ":8070" + codeUrl.substring(codeUrl.indexOf('/', 8));
    }
}
