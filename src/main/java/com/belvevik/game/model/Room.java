/*
 * Tracks a game lobby: a host, up to four players kept in join order, each player's ready flag,
 * and whether the game has started. addPlayer turns away a full room or a repeated id. allReady
 * checks only non-host players. toStateMap and toRoomListMap build ordered key-value views of the
 * room, one for a given player and one for a room listing.
 */
package com.belvevik.game.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Room {
    private String id;
    private String hostId;
    /**
     * LinkedHashMap keeps join order, so the host is first and the players' index values follow
     * join order.
     */
    private Map<String, PlayerInfo> players;
    private boolean gameStarted;
    /**
     * The limit counts the host, leaving three more places.
     */
    private final int maxPlayers = 4;

    public void setGameStarted(boolean started) {
        this.gameStarted = started;
    }

    public Room(String id, String hostId, String hostName) {
        this.id = id;
        this.hostId = hostId;
        this.players = new LinkedHashMap<>();
        players.put(hostId, new PlayerInfo(hostId, hostName));
    }

    public boolean addPlayer(String playerId, String playerName) {
        // The size test runs first, so a full room returns false even for an id already inside.
        if (players.size() >= maxPlayers) return false;
        if (players.containsKey(playerId)) return false;
        players.put(playerId, new PlayerInfo(playerId, playerName));
        return true;
    }

    public void removePlayer(String playerId) {
        // Removing the host leaves hostId unchanged, so toRoomListMap then reports "Unknown".
        players.remove(playerId);
    }

    public PlayerInfo getPlayer(String playerId) {
        return players.get(playerId);
    }

    public Collection<PlayerInfo> getPlayers() {
        return players.values();
    }

    public int getPlayerCount() {
        return players.size();
    }

    public boolean isHost(String playerId) {
        return hostId.equals(playerId);
    }

    public boolean allReady() {
        for (PlayerInfo p : players.values()) {
            // The host is skipped, so a room holding only the host counts as all ready.
            if (!p.getId().equals(hostId) && !p.isReady()) {
                return false;
            }
        }
        return true;
    }

    public Map<String, Object> toStateMap(String playerId) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("roomId", id);
        map.put("hostId", hostId);
        map.put("isHost", hostId.equals(playerId));
        map.put("playerId", playerId);

        List<Map<String, Object>> playerList = new ArrayList<>();
        // Indexes are recomputed on every call, so they shift down when an earlier player leaves.
        int index = 0;
        for (PlayerInfo p : players.values()) {
            Map<String, Object> pm = new LinkedHashMap<>();
            pm.put("id", p.getId());
            pm.put("name", p.getName());
            pm.put("ready", p.isReady());
            pm.put("index", index++);
            playerList.add(pm);
        }
        map.put("players", playerList);
        return map;
    }

    public Map<String, Object> toRoomListMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        PlayerInfo host = players.get(hostId);
        map.put("hostName", host != null ? host.getName() : "Unknown");
        map.put("playerCount", players.size());
        return map;
    }

    public String getId() { return id; }
    public String getHostId() { return hostId; }
    public boolean isGameStarted() { return gameStarted; }
    public int getMaxPlayers() {
        return maxPlayers;
    }
}
