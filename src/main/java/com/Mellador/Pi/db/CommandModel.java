package com.Mellador.Pi.db;

/**
 * One row of the command table: a named action in three title languages.
 */
public class CommandModel {
    /** Row id; -1 until the row is stored or read. */
    private int id = -1;
    /** Simplified Chinese, traditional Chinese and English titles. */
    private final String title;
    private final String titleTw;
    private final String titleEn;
    /** What is sent to the robot when the command is chosen. */
    private final String action;
    /** Whether the user may edit or delete it. */
    private final boolean canEdit;
    /** Which list it belongs to, e.g. 0 for fixed show buttons, 1 for custom actions. */
    private final int type;

    public CommandModel(String title, String titleTw, String titleEn, String action, boolean canEdit, int type) {
        this.title = title;
        this.titleTw = titleTw;
        this.titleEn = titleEn;
        this.action = action;
        this.canEdit = canEdit;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleTw() {
        return titleTw;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public String getAction() {
        return action;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public int getType() {
        return type;
    }
}
