/*
 * A room member: its id and name are fixed at creation, and its ready flag starts false until it
 * is set.
 */
package com.belvevik.game.model;

public class PlayerInfo {
    private final String id;
    private final String name;
    private boolean ready;

    public PlayerInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public boolean isReady() { return ready; }
    public void setReady(boolean ready) { this.ready = ready; }
}
