package com.Mellador.Pi.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builders for the JSON messages sent to the device's rosbridge socket on port 9090.
 * Service calls look like {"op":"call_service","service":"/name/call","args":{...}}; replies
 * echo "service" and carry "result" and "values". Service names may be given with or without
 * the leading slash.
 */
public class JSONutils {
    private static final String CALL = "call_service";
    private static final String LAB = "/lab_config_manager/";
    /**
     * Message type of the servo command_duration topics.
     */
    private static final String SERVO_MSG_TYPE = "servo_msgs/CommandDuration";
    /**
     * Move time of one slider step and of a return to the start pose, in milliseconds.
     */
    private static final int STEP_MS = 50;
    private static final int BACK_MS = 1000;

    /** {"op":op,"service":"/service","args":{}} */
    public static String send(String op, String service) {
        return call(op, service, new JSONObject());
    }

    /** {"op":op,"service":"/service","args":{"data":true|false}}; data is "true" or "false". */
    public static String send_data(String op, String service, String data) {
        return call(op, service, args("data", Boolean.parseBoolean(data)));
    }

    /** Heartbeat call, same shape as send_data: args {"data":true|false}. */
    public static String Heartbeat_data(String op, String service, String data) {
        return send_data(op, service, data);
    }

    /** Tracking target call: args {"data":target}, e.g. "red" or "#1". */
    public static String object_tracking_data(String op, String service, String target) {
        return call(op, service, args("data", target));
    }

    /** Enters a function mode: "/service/enter" with empty args. */
    public static String modeEnter(String service) {
        return call(CALL, service + "/enter", new JSONObject());
    }

    /** Leaves a function mode: "/service/exit" with empty args. */
    public static String modeExit(String service) {
        return call(CALL, service + "/exit", new JSONObject());
    }

    /** Keeps a function mode alive: "/service/heartbeat" with {"data":true}. */
    public static String sendHeartBeat(String service) {
        return call(CALL, service + "/heartbeat", args("data", true));
    }

    /** Starts or stops a function: "/service/set_running" with {"data":running}. */
    public static String sendRunning(String service, boolean running) {
        return call(CALL, service + "/set_running", args("data", running));
    }

    /** Selects a numbered running mode, 0 meaning stopped: "/service/set_running" {"data":mode}. */
    public static String sendRunningMode(String service, int mode) {
        return call(CALL, service + "/set_running", args("data", mode));
    }

    /** Call without arguments, e.g. the key check. */
    public static String sendString(String service) {
        return call(CALL, service, new JSONObject());
    }

    /** Call with one named string argument, e.g. {"llm_key":value}. */
    public static String sendStringKey(String service, String key, String value) {
        return call(CALL, service, args(key, value));
    }

    /** Advertises a servo topic before publishing to it. */
    public static String Into_Control(String topic) {
        JSONObject root = new JSONObject();
        put(root, "op", "advertise");
        put(root, "topic", topic);
        put(root, "type", SERVO_MSG_TYPE);
        return root.toString();
    }

    /** One servo step: angle in radians, duration in milliseconds. */
    public static String Into_Control_parameter(String topic, String radians) {
        return servo(topic, radians, STEP_MS);
    }

    /** One servo step for version 1.0 devices, whose duration is in seconds. */
    public static String Into_Control_parameter_s(String topic, String radians) {
        return servo(topic, radians, STEP_MS / 1000.0);
    }

    /** Return to a start angle, slower than a step; duration in milliseconds. */
    public static String Into_Control_parameter_back(String topic, String radians) {
        return servo(topic, radians, BACK_MS);
    }

    /** Return to a start angle for version 1.0 devices; duration in seconds. */
    public static String Into_Control_parameter_back_s(String topic, String radians) {
        return servo(topic, radians, BACK_MS / 1000.0);
    }

    /** Asks whether the device supports LAB adjustment; the reply's service contains "lab_adjust". */
    public static String get_color_threshold_suport() {
        return call(CALL, LAB + "lab_adjust", new JSONObject());
    }

    /** Enters threshold setting. */
    public static String enter_color_threshold() {
        return call(CALL, LAB + "enter", new JSONObject());
    }

    /** Leaves threshold setting. */
    public static String exit_color_threshold() {
        return call(CALL, LAB + "exit", new JSONObject());
    }

    /** Asks for the colour names; the reply holds values.color_names. */
    public static String get_color_list_data() {
        return call(CALL, LAB + "get_all_color_name", new JSONObject());
    }

    /** Asks for one colour's range; the reply holds values.min and values.max as [L, A, B]. */
    public static String get_color_threshold_data(String colorName) {
        return call(CALL, LAB + "get_range", args("color_name", colorName));
    }

    /** Sets the live range being tuned, as min and max arrays in [L, A, B] order. */
    public static String change_color_value(int lMin, int lMax, int aMin, int aMax, int bMin, int bMax) {
        JSONObject args = new JSONObject();
        put(args, "min", new JSONArray().put(lMin).put(aMin).put(bMin));
        put(args, "max", new JSONArray().put(lMax).put(aMax).put(bMax));
        return call(CALL, LAB + "set_range", args);
    }

    /** Stashes the tuned range under a colour name, the first step of saving. */
    public static String save1_color_threshold_data(String colorName) {
        return call(CALL, LAB + "stash_range", args("color_name", colorName));
    }

    /** Writes the stashed ranges to disk, the second step of saving. */
    public static String save2_color_threshold_data() {
        return call(CALL, LAB + "save_to_disk", new JSONObject());
    }

    /**
     * Storage targets. Both lists are quoted, comma-separated items such as "\"red\",\"tag3\"";
     * "" sends empty lists, which clears the targets.
     */
    public static String Smatr_Storage_data(String goods, String positions) {
        JSONObject args = new JSONObject();
        put(args, "target", list(goods));
        put(args, "position", list(positions));
        return call(CALL, "/in/set_target", args);
    }

    /** Transfer pairs as a quoted, comma-separated list of slot names (from, to, ...). */
    public static String Smatr_Transfer_data(String positions) {
        return call(CALL, "/exchange/set_target", args("position", list(positions)));
    }

    /** Slots to take out, as a quoted, comma-separated list of slot names. */
    public static String Smatr_Warehouse_data(String positions) {
        return call(CALL, "/out/set_target", args("position", list(positions)));
    }

    private static String servo(String topic, String radians, Object duration) {
        JSONObject msg = new JSONObject();
        put(msg, "data", Double.parseDouble(radians));
        put(msg, "duration", duration);
        JSONObject root = new JSONObject();
        put(root, "op", "publish");
        put(root, "topic", topic);
        put(root, "msg", msg);
        return root.toString();
    }

    private static String call(String op, String service, JSONObject args) {
        JSONObject root = new JSONObject();
        put(root, "op", op);
        put(root, "service", service.startsWith("/") ? service : "/" + service);
        put(root, "args", args);
        return root.toString();
    }

    private static JSONObject args(String key, Object value) {
        JSONObject args = new JSONObject();
        put(args, key, value);
        return args;
    }

    private static JSONArray list(String items) {
        try {
            return new JSONArray("[" + items + "]");
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a quoted list: " + items, e);
        }
    }

    /**
     * JSONObject.put only fails for non-finite numbers, which callers never pass.
     */
    private static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }
}
