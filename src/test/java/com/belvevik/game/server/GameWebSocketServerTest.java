/*
 * Runs the real game server on a free loopback port and drives it with real WebSocket clients.
 * Each message is a JSON envelope with a type and a data object. Each Client queues what it
 * receives, and next() works through that queue in order until a message of the wanted type passes
 * a predicate. All tests share one server, so each test makes its own rooms and finds them by the
 * roomId in its room_state.
 */
package com.belvevik.game.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

/** The jobs, through a real server on a free loopback port and real WebSocket clients. */
class GameWebSocketServerTest {
    private static GameWebSocketServer server;
    private static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 makes the OS pick a free port. The socket is closed at once so that the server
        // can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // start() runs the server on its own thread. The latch, counted down in onStart, holds the
        // tests back until the server is listening, for up to ten seconds.
        CountDownLatch started = new CountDownLatch(1);
        server = new GameWebSocketServer(port) {
            @Override
            public void onStart() {
                super.onStart();
                started.countDown();
            }
        };
        server.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop(1000);
    }

    @Test
    void createJoinAndReadyToggle() throws Exception {
        Client nameless = new Client();
        nameless.send("create_room", "{}");
        // The nameless client never enters a room, so it is used to draw error replies.
        assertEquals("Missing playerName", nameless.error());

        Client host = Client.create("Alice");
        assertTrue(host.state.get("isHost").getAsBoolean());
        nameless.send("join_room", "{\"roomId\":\"nope\",\"playerName\":\"Bob\"}");
        assertEquals("Room not found", nameless.error());

        Client bob = Client.join(host.roomId(), "Bob");
        assertFalse(bob.state.get("isHost").getAsBoolean());
        assertEquals(2, bob.state.getAsJsonArray("players").size());
        // Carol and Dave bring the room to four players, so Eve's join is refused as full.
        Client.join(host.roomId(), "Carol");
        Client.join(host.roomId(), "Dave");
        nameless.send("join_room", "{\"roomId\":\"" + host.roomId() + "\",\"playerName\":\"Eve\"}");
        assertEquals("Room is full", nameless.error());

        // Each ready message toggles Bob's flag: the first sets it and the second clears it.
        // next() drops the host's earlier room_state messages, from the joins, until one matches.
        bob.send("ready", "{}");
        host.next("room_state", s -> ready(s, 1));
        bob.send("ready", "{}");
        JsonObject state = host.next("room_state", s -> !ready(s, 1) && s.getAsJsonArray("players").size() == 4);
        assertFalse(ready(state, 0));
    }

    @Test
    void startGameRefusalsThenGameStartedToEachPlayer() throws Exception {
        Client host = Client.create("Alice");
        Client bob = Client.join(host.roomId(), "Bob");
        // The refusals come in order: a guest may not start the game, and the host may not start
        // it while Bob is not ready.
        bob.send("start_game", "{}");
        assertTrue(bob.error().startsWith("Only host can start game"));
        host.send("start_game", "{}");
        assertTrue(host.error().startsWith("Not all players are ready"));

        // Once Bob is ready, each player gets a game_started carrying its own playerId, the map
        // data and both players.
        Client.startWithReady(host, bob);
        for (Client c : new Client[]{host, bob}) {
            JsonObject started = c.next("game_started", s -> true);
            assertEquals(c.state.get("playerId").getAsString(), started.get("playerId").getAsString());
            assertEquals(32, started.getAsJsonArray("mapData").size());
            JsonArray players = started.getAsJsonArray("players");
            assertEquals(2, players.size());
            assertEquals(4.5f, players.get(0).getAsJsonObject().get("x").getAsFloat());
        }
        // Once the game has started, a second start is refused, and the room drops out of the room
        // list, which shows only rooms whose game has not started.
        host.send("start_game", "{}");
        assertTrue(host.error().startsWith("Game already started"));
        host.send("room_list", "{}");
        assertFalse(listed(host.next("room_list", s -> true), host.roomId()));
    }

    @Test
    void playerInputMovesOnlyThatPlayer() throws Exception {
        Client host = Client.create("Alice");
        Client bob = Client.join(host.roomId(), "Bob");
        Client.startWithReady(host, bob);
        JsonObject first = host.next("game_state", s -> true);

        // Moves the host right with sequence 5. The wait ends at a state that has processed that
        // sequence and shows the host past x = 6.
        host.send("player_input", "{\"dx\":1,\"dy\":0,\"aimX\":10,\"aimY\":10,\"seq\":5}");
        JsonObject moved = host.next("game_state", s -> player(s, 0).get("lastProcessedSeq").getAsInt() == 5
                && player(s, 0).get("x").getAsFloat() > 6f);
        // Only the host's x has changed: its y and all of Bob's coordinates match the first state,
        // and Bob's lastProcessedSeq is still 0.
        assertEquals(player(first, 0).get("y"), player(moved, 0).get("y"));
        assertEquals(player(first, 1).get("x"), player(moved, 1).get("x"));
        assertEquals(player(first, 1).get("y"), player(moved, 1).get("y"));
        assertEquals(0, player(moved, 1).get("lastProcessedSeq").getAsInt());
    }

    @Test
    void zombiesComeNearerAndMoreSpawn() throws Exception {
        Client host = Client.create("Alice");
        // A host alone may start at once, because the host needs no ready flag.
        host.send("start_game", "{}");
        JsonObject first = host.next("game_state", s -> true);
        // The game begins with two zombies. Once game time passes 3.2 s a third has spawned, and
        // the nearest zombie has closed in by more than three cells.
        assertEquals(2, first.getAsJsonArray("zombies").size());
        JsonObject later = host.next("game_state", s -> s.get("gameTime").getAsFloat() > 3.2f);
        assertEquals(3, later.getAsJsonArray("zombies").size());
        assertTrue(nearestZombie(later) < nearestZombie(first) - 3f);
    }

    @Test
    void roomListAndEmptiedRoomsRemoved() throws Exception {
        // The watcher never asks for a list, so every room_list it gets is pushed by the server.
        Client watcher = new Client();
        watcher.next("room_list", s -> true);
        Client host = Client.create("Alice");
        host.send("room_list", "{}");
        assertTrue(listed(host.next("room_list", s -> true), host.roomId()));

        Client bob = Client.join(host.roomId(), "Bob");
        // After Bob leaves, the host's room shows one player, and Bob, now outside any room, sees
        // it listed again.
        bob.send("leave_room", "{}");
        host.next("room_state", s -> s.getAsJsonArray("players").size() == 1);
        bob.next("room_list", s -> listed(s, host.roomId()));
        // Once the host leaves too, the room is empty and disappears from the list.
        host.send("leave_room", "{}");
        watcher.next("room_list", s -> !listed(s, host.roomId()));

        Client other = Client.create("Carol");
        Client dave = Client.join(other.roomId(), "Dave");
        // Closing the socket works like leave_room, first for the guest and then for the last
        // player.
        dave.closeBlocking();
        other.next("room_state", s -> s.getAsJsonArray("players").size() == 1);
        watcher.next("room_list", s -> listed(s, other.roomId()));
        other.closeBlocking();
        watcher.next("room_list", s -> !listed(s, other.roomId()));
    }

    @Test
    void unreadableMessagesAreAnsweredWithInvalidFormat() throws Exception {
        Client client = new Client();
        // The bad messages are text that is not JSON, an envelope without a type, and data that is
        // an array rather than an object.
        for (String bad : new String[]{"not json{", "{\"data\":{}}", "{\"type\":\"join_room\",\"data\":[]}"}) {
            client.send(bad);
            assertEquals("Invalid message format", client.error());
        }
    }

    private static boolean ready(JsonObject roomState, int index) {
        return roomState.getAsJsonArray("players").get(index).getAsJsonObject().get("ready").getAsBoolean();
    }

    private static JsonObject player(JsonObject gameState, int index) {
        return gameState.getAsJsonArray("players").get(index).getAsJsonObject();
    }

    private static boolean listed(JsonObject roomList, String roomId) {
        for (JsonElement room : roomList.getAsJsonArray("rooms")) {
            if (room.getAsJsonObject().get("id").getAsString().equals(roomId)) return true;
        }
        return false;
    }

    /**
     * Returns the smallest straight-line distance from the first player to any zombie, or
     * Float.MAX_VALUE when there are no zombies.
     */
    private static float nearestZombie(JsonObject gameState) {
        JsonObject p = player(gameState, 0);
        float best = Float.MAX_VALUE;
        for (JsonElement z : gameState.getAsJsonArray("zombies")) {
            float dx = z.getAsJsonObject().get("x").getAsFloat() - p.get("x").getAsFloat();
            float dy = z.getAsJsonObject().get("y").getAsFloat() - p.get("y").getAsFloat();
            best = Math.min(best, (float) Math.hypot(dx, dy));
        }
        return best;
    }

    /** Collects what the server sends; next() waits for a message of a type that matches. */
    private static class Client extends WebSocketClient {
        /**
         * The queue is filled by onMessage on the client's socket thread and drained by next() on
         * the test thread, hence a blocking queue.
         */
        private final BlockingQueue<JsonObject> inbox = new LinkedBlockingQueue<>();
        private JsonObject state;

        Client() throws Exception {
            super(new URI("ws://localhost:" + port));
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        }

        static Client create(String name) throws Exception {
            return enter("create_room", "{\"playerName\":\"" + name + "\"}");
        }

        static Client join(String roomId, String name) throws Exception {
            return enter("join_room", "{\"roomId\":\"" + roomId + "\",\"playerName\":\"" + name + "\"}");
        }

        /**
         * Connects, sends the create or join message, and keeps the first room_state as this
         * client's state.
         */
        private static Client enter(String type, String data) throws Exception {
            Client client = new Client();
            client.send(type, data);
            client.state = client.next("room_state", s -> true);
            return client;
        }

        /**
         * Waits until the host sees the guest's flag set, so that start_game is not refused for
         * players not being ready.
         */
        static void startWithReady(Client host, Client guest) throws Exception {
            guest.send("ready", "{}");
            host.next("room_state", s -> ready(s, 1));
            host.send("start_game", "{}");
        }

        String roomId() {
            return state.get("roomId").getAsString();
        }

        void send(String type, String data) {
            // The data text is inserted as it stands, so it must already be valid JSON.
            send("{\"type\":\"" + type + "\",\"data\":" + data + "}");
        }

        String error() throws InterruptedException {
            return next("error", s -> true).get("message").getAsString();
        }

        JsonObject next(String type, Predicate<JsonObject> until) throws InterruptedException {
            // One eight-second deadline covers the whole wait. Once it passes, poll returns null
            // and the assertion fails.
            long end = System.currentTimeMillis() + 8000;
            while (true) {
                JsonObject msg = inbox.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                assertNotNull(msg, "no matching " + type);
                JsonObject data = msg.getAsJsonObject("data");
                // Messages that do not match are dropped for good, so a later call cannot see
                // them.
                if (type.equals(msg.get("type").getAsString()) && until.test(data)) return data;
            }
        }

        @Override public void onOpen(ServerHandshake handshake) { }
        @Override public void onMessage(String message) { inbox.add(JsonParser.parseString(message).getAsJsonObject()); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }
    }
}
