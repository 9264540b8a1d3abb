/*
 * Holds shared tuning values for the grid, tick timing, player and zombie movement, nut walls and
 * zombie spawning, plus the string tags that name each message type.
 */
package com.belvevik.game.model;

public class Constants {
    public static final int GRID_SIZE = 32;

    public static final int TICK_RATE = 30;
    /**
     * Derived from TICK_RATE so the two always agree: with a rate of 30 the interval is 1/30 ≈
     * 0.0333.
     */
    public static final float TICK_INTERVAL = 1f / TICK_RATE;

    public static final float PLAYER_SIZE = 0.8f;
    public static final float PLAYER_SPEED = 5.0f;

    public static final float ZOMBIE_SIZE = 0.8f;
    public static final float ZOMBIE_SPEED = 2.0f;

    /**
     * A nut wall's full health and the extra step cost of entering its cell, kept side by side
     * because both describe the same destructible wall.
     */
    public static final float NUT_WALL_MAX_HEALTH = 500.0f;
    public static final float NUT_WALL_MOVEMENT_COST = 20.0f;

    /** grid-center snap radius */
    public static final float GRID_CENTER_THRESHOLD = 0.15f;

    public static final float ZOMBIE_SPAWN_INTERVAL = 3.0f;
    public static final int ZOMBIE_MAX_COUNT = 20;

    // Message types
    public static final String MSG_CREATE_ROOM = "create_room";
    /**
     * Each tag is a distinct lowercase string, so a new message type needs a value not already
     * used here.
     */
    public static final String MSG_JOIN_ROOM = "join_room";
    public static final String MSG_LEAVE_ROOM = "leave_room";
    public static final String MSG_ROOM_LIST = "room_list";
    public static final String MSG_ROOM_STATE = "room_state";
    public static final String MSG_READY = "ready";
    public static final String MSG_START_GAME = "start_game";
    public static final String MSG_GAME_STARTED = "game_started";
    public static final String MSG_PLAYER_INPUT = "player_input";
    public static final String MSG_GAME_STATE = "game_state";
    public static final String MSG_PLAYER_JOIN = "player_join";
    public static final String MSG_PLAYER_LEAVE = "player_leave";
    public static final String MSG_ERROR = "error";
}
