/*
 * Tests room capacity and ready rules, and how RoomManager tracks which room each player is in and
 * removes rooms once they are empty.
 */
package com.belvevik.game.server;

import com.belvevik.game.model.Room;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RoomManagerTest {

    @Test
    void roomCapacityAndReadyRules() {
        Room room = new Room("r", "h", "Host");
        // A room with only its host counts as all ready.
        assertTrue(room.allReady(), "the host is exempt from ready");
        assertTrue(room.addPlayer("a", "A"));
        // A repeated player id is refused.
        assertFalse(room.addPlayer("a", "A again"));
        assertFalse(room.allReady());
        room.getPlayer("a").setReady(true);
        assertTrue(room.allReady());
        assertTrue(room.addPlayer("b", "B"));
        assertTrue(room.addPlayer("c", "C"));
        // The host plus three guests makes four players, so a fifth is refused.
        assertFalse(room.addPlayer("d", "D"));
        assertEquals(4, room.getPlayerCount());
    }

    @Test
    void leavingPlayersAndTheHostThenTheEmptiedRoomIsRemoved() {
        RoomManager manager = new RoomManager();
        Room room = new Room("r", "h", "Host");
        manager.addRoom("r", room);
        assertSame(room, manager.getRoomByPlayerId("h"));
        room.addPlayer("a", "A");
        manager.joinRoom("r", "a", "A");
        assertSame(room, manager.getRoomByPlayerId("a"));

        // The host leaves while a player remains, so the room stays. Its host name then reads
        // Unknown, and the remaining player does not become host.
        assertSame(room, manager.leaveRoom("h"));
        assertSame(room, manager.getRoom("r"));
        assertNull(manager.getRoomByPlayerId("h"));
        // A second leave finds no entry for the host and returns null.
        assertNull(manager.leaveRoom("h"));
        assertEquals("Unknown", room.toRoomListMap().get("hostName"));
        assertFalse(room.isHost("a"));

        // The last player leaving removes both the room and that player's entry.
        assertSame(room, manager.leaveRoom("a"));
        assertNull(manager.getRoom("r"));
        assertNull(manager.getRoomByPlayerId("a"));
    }

    @Test
    void availableRoomsLeaveOutStartedAndFullOnes() {
        RoomManager manager = new RoomManager();
        Room open = new Room("open", "h1", "One");
        Room started = new Room("started", "h2", "Two");
        started.setGameStarted(true);
        Room full = new Room("full", "h3", "Three");
        // The host plus three players makes this room full.
        for (String id : new String[]{"x", "y", "z"}) full.addPlayer(id, id);
        manager.addRoom("open", open);
        manager.addRoom("started", started);
        manager.addRoom("full", full);
        assertEquals(List.of(open), manager.getAvailableRooms());
    }
}
