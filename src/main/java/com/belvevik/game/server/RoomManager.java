package com.belvevik.game.server;

import com.belvevik.game.model.Room;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 房间管理 — 按 id 保存房间，并记录每个玩家所在的房间。
 * Called from socket threads, the room-list timer and game-loop threads, so the maps are concurrent.
 */
public class RoomManager {
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();
    // playerId -> roomId
    private final Map<String, String> playerRooms = new ConcurrentHashMap<>();

    public void addRoom(String roomId, Room room) {
        rooms.put(roomId, room);
        playerRooms.put(room.getHostId(), roomId);
    }

    public Room getRoom(String roomId) {
        return rooms.get(roomId);
    }

    /** The caller has already added the player to the room itself. */
    public void joinRoom(String roomId, String playerId, String playerName) {
        playerRooms.put(playerId, roomId);
    }

    public Room getRoomByPlayerId(String playerId) {
        String roomId = playerRooms.get(playerId);
        return roomId == null ? null : rooms.get(roomId);
    }

    /**
     * Takes the player out of its room and removes the room once it is empty.
     *
     * @return the room the player was in, or null if none
     */
    public Room leaveRoom(String playerId) {
        String roomId = playerRooms.remove(playerId);
        Room room = roomId == null ? null : rooms.get(roomId);
        if (room == null) return null;
        room.removePlayer(playerId);
        if (room.getPlayerCount() == 0) {
            rooms.remove(roomId);
        }
        return room;
    }

    /** Rooms whose game has not started and that still have a free place. */
    public List<Room> getAvailableRooms() {
        List<Room> available = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (!room.isGameStarted() && room.getPlayerCount() < room.getMaxPlayers()) {
                available.add(room);
            }
        }
        return available;
    }
}
