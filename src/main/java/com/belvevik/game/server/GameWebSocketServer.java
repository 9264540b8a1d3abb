/*
 * Runs the WebSocket front end. Each text message is parsed as JSON with a type and an optional
 * data object, then dispatched to a handler for room setup, readiness, game start or player input.
 * Two concurrent maps link sockets and player ids; they are set on create or join and cleared on
 * leave or close, while room membership lives in RoomManager and Room. A daemon timer pushes the
 * open room list every two seconds to sockets without a player, and GameService calls
 * broadcastGameState from each room's loop thread to push per-tick state.
 */
package com.belvevik.game.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belvevik.game.ecs.ECSWorld;
import com.belvevik.game.model.PlayerInfo;
import com.belvevik.game.model.Room;
import com.belvevik.game.systems.StateSyncSystem;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebSocket game room server with real-time game logic.
 * Handles room lifecycle, player connections, and game loop.
 */
public class GameWebSocketServer extends WebSocketServer {

    private static final Logger logger = LoggerFactory.getLogger(GameWebSocketServer.class);
    private Gson gson = new Gson();
    private RoomManager roomManager = new RoomManager();
    private GameService gameService;

    // Connection -> playerId mapping
    private Map<WebSocket, String> connectionToPlayer = new ConcurrentHashMap<>();
    /**
     * The reverse of connectionToPlayer, used to reach a player's socket when sending to a whole
     * room; each handler that changes one map changes the other with it.
     */
    private Map<String, WebSocket> playerToConnection = new ConcurrentHashMap<>();

    /**
     * Created in onStart and cancelled in stop.
     */
    private Timer roomListTimer;

    public GameWebSocketServer(int port) {
        super(new InetSocketAddress(port));
        // Passes broadcastGameState as the GameService callback, so game_state sending runs on
        // each room's loop thread, not on a socket thread.
        this.gameService = new GameService(this::broadcastGameState);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // No state is kept on open; a socket gets a player id only when it creates or joins a
        // room.
        logger.info("New connection: {}", conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        logger.info("Connection closed: {}", conn.getRemoteSocketAddress());
        // Closing a socket counts as leaving its room, which may delete the room and stop its
        // game.
        handleLeaveRoomByConn(conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JsonObject msg = gson.fromJson(message, JsonObject.class);
            // A message without a type field throws here and gets an error reply; an unknown type
            // falls through the switch and gets no reply.
            String type = msg.get("type").getAsString();
            // Missing data becomes an empty object, so each handler's own required-field check
            // reports what is missing.
            JsonObject data = msg.has("data") ? msg.getAsJsonObject("data") : new JsonObject();

            switch (type) {
                case "create_room":
                    handleCreateRoom(conn, data);
                    break;
                case "join_room":
                    handleJoinRoom(conn, data);
                    break;
                case "leave_room":
                    handleLeaveRoomByConn(conn);
                    break;
                case "room_list":
                    handleRoomList(conn);
                    break;
                case "ready":
                    handleReady(conn);
                    break;
                case "start_game":
                    handleStartGame(conn);
                    break;
                case "player_input":
                    handlePlayerInput(conn, data);
                    break;
            }
        } catch (Exception e) {
            // Any exception from a handler also lands here, not only parse errors, and the sender
            // is told the format was invalid.
            logger.error("Error processing message from {}", conn.getRemoteSocketAddress(), e);
            sendError(conn, "Invalid message format");
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        // The library can pass a null conn for errors not tied to one socket, hence the guard.
        logger.error("WebSocket error on {}", conn != null ? conn.getRemoteSocketAddress() : "null", ex);
    }

    @Override
    public void onStart() {
        logger.info("Game WebSocket Server started on port {}", getPort());
        // Periodically broadcast room list
        roomListTimer = new Timer(true);
        // The first run is immediate, then one every 2000 ms on the timer's daemon thread.
        roomListTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                broadcastRoomList();
            }
        }, 0, 2000);
    }

    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        // stop() and stop(int) come here too, so the room-list timer ends with the server.
        if (roomListTimer != null) roomListTimer.cancel();
        super.stop(timeout, closeMessage);
    }

    private void handleCreateRoom(WebSocket conn, JsonObject data) {
        if (!MessageUtils.hasRequired(data, "playerName")) {
            sendError(conn, "Missing playerName");
            return;
        }

        String playerName = MessageUtils.getString(data, "playerName");
        // A connection already in a room leaves it first, so its old player is not left behind.
        handleLeaveRoomByConn(conn);
        String playerId = UUID.randomUUID().toString();
        // A room id is the first 8 characters of a random UUID; a player id is a full UUID.
        String roomId = UUID.randomUUID().toString().substring(0, 8);

        connectionToPlayer.put(conn, playerId);
        playerToConnection.put(playerId, conn);

        Room room = new Room(roomId, playerId, playerName);
        roomManager.addRoom(roomId, room);

        // Send room state to host
        sendToConnection(conn, "room_state", room.toStateMap(playerId));
        logger.info("Room created: {} by {}", roomId, playerName);
    }

    // Synchronized so that joins on different worker threads cannot both pass the capacity check.
    private synchronized void handleJoinRoom(WebSocket conn, JsonObject data) {
        if (!MessageUtils.hasRequired(data, "roomId", "playerName")) {
            sendError(conn, "Missing roomId or playerName");
            return;
        }

        String roomId = MessageUtils.getString(data, "roomId");
        String playerName = MessageUtils.getString(data, "playerName");
        // A connection already in a room leaves it first, so its old player is not left behind.
        handleLeaveRoomByConn(conn);

        Room room = roomManager.getRoom(roomId);
        if (room == null) {
            sendError(conn, "Room not found");
            return;
        }

        // The capacity check comes after the leave, so leaving and rejoining the same full room
        // frees the slot first.
        if (room.getPlayerCount() >= room.getMaxPlayers()) {
            sendError(conn, "Room is full");
            return;
        }

        String playerId = UUID.randomUUID().toString();
        connectionToPlayer.put(conn, playerId);
        playerToConnection.put(playerId, conn);

        room.addPlayer(playerId, playerName);
        roomManager.joinRoom(roomId, playerId, playerName);

        // Broadcast room state to all in room, each with their own playerId
        broadcastRoomState(room);
        logger.info("Player {} joined room {}", playerName, roomId);
    }

    private void handleLeaveRoomByConn(WebSocket conn) {
        // Also used on close. Unmapped first, so the connection is in no room again and gets room_list.
        String playerId = connectionToPlayer.remove(conn);
        // A socket that never created or joined a room has no mapping, so nothing more happens.
        if (playerId == null) return;
        playerToConnection.remove(playerId);
        handleLeaveRoomByPlayerId(playerId);
    }

    private void handleLeaveRoomByPlayerId(String playerId) {
        // A null result means no room was left, so there is nothing to update or stop.
        Room room = roomManager.leaveRoom(playerId);
        if (room == null) return;

        Room updatedRoom = roomManager.getRoom(room.getId());
        // A room that is gone from RoomManager after the leave is treated as deleted, and its game
        // is stopped; for a room whose game never started, stopGame finds no loop and only logs.
        if (updatedRoom == null) {
            // Room was deleted
            gameService.stopGame(room.getId());
        } else {
            broadcastRoomState(updatedRoom);
        }
    }

    /**
     * Builds the same payload as the timed broadcast, but sends it on request to any socket,
     * including players already in a room.
     */
    private void handleRoomList(WebSocket conn) {
        List<Map<String, Object>> roomList = new ArrayList<>();
        for (Room room : roomManager.getAvailableRooms()) {
            roomList.add(room.toRoomListMap());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rooms", roomList);
        sendToConnection(conn, "room_list", data);
    }

    private void handleReady(WebSocket conn) {
        String playerId = connectionToPlayer.get(conn);
        if (playerId == null) return;

        Room room = roomManager.getRoomByPlayerId(playerId);
        if (room == null) return;

        PlayerInfo player = room.getPlayer(playerId);
        if (player != null) {
            // Ready is a toggle, so sending ready twice returns the player to not ready; every
            // member then gets the new room state.
            player.setReady(!player.isReady());
            broadcastRoomState(room);
        }
    }

    private void handleStartGame(WebSocket conn) {
        String playerId = connectionToPlayer.get(conn);
        if (playerId == null) {
            sendError(conn, "Not in a room / 未在房间中");
            return;
        }

        Room room = roomManager.getRoomByPlayerId(playerId);
        if (room == null) {
            sendError(conn, "Room not found / 房间不存在");
            return;
        }

        // Checks run in a fixed order (mapped, in a room, host, not started, all ready), and the
        // first one that fails sends its error and stops.
        if (!room.isHost(playerId)) {
            sendError(conn, "Only host can start game / 只有房主可以开始游戏");
            return;
        }

        if (room.isGameStarted()) {
            sendError(conn, "Game already started / 游戏已经开始");
            return;
        }

        if (!room.allReady()) {
            sendError(conn, "Not all players are ready / 不是所有玩家都已准备");
            return;
        }

        try {
            // gameStarted is set only if startGame returns normally, and only after the loop is
            // already running; handlePlayerInput drops input until then.
            startGame(room);
            room.setGameStarted(true);
        } catch (Exception e) {
            logger.error("Failed to start game for room {}", room.getId(), e);
            sendError(conn, "Failed to start game: " + e.getMessage());
        }
    }

    /**
     * The order matters: every game_started message goes out before the loop starts, so no client
     * gets game_state before its map and player id.
     */
    private void startGame(Room room) {
        // GameService 返回每个玩家各自的 game_started 数据
        Map<String, Map<String, Object>> playerInitData = gameService.startGame(room);

        // 逐个玩家发送（每人看到自己的 playerId）
        for (Map.Entry<String, Map<String, Object>> entry : playerInitData.entrySet()) {
            // A player whose socket mapping is gone by now is skipped, though their entity already
            // exists in the world.
            WebSocket pConn = playerToConnection.get(entry.getKey());
            if (pConn != null) {
                sendToConnection(pConn, "game_started", entry.getValue());
            }
        }

        // 所有消息发送完成后再启动游戏循环
        gameService.startGameLoop(room.getId());
    }

    private void handlePlayerInput(WebSocket conn, JsonObject data) {
        String playerId = connectionToPlayer.get(conn);
        if (playerId == null) return;

        Room room = roomManager.getRoomByPlayerId(playerId);
        // Input sent before the game starts, or after the player's room is gone, is dropped
        // without a reply.
        if (room == null || !room.isGameStarted()) return;

        // Missing or non-numeric fields become 0, so a message carrying only seq means no movement
        // and aim at (0, 0).
        float dx = MessageUtils.getFloat(data, "dx", 0);
        float dy = MessageUtils.getFloat(data, "dy", 0);
        float aimX = MessageUtils.getFloat(data, "aimX", 0);
        float aimY = MessageUtils.getFloat(data, "aimY", 0);
        int seq = MessageUtils.getInt(data, "seq", 0);

        gameService.processPlayerInput(room.getId(), playerId, dx, dy, aimX, aimY, seq);
    }

    private void broadcastGameState(String roomId, ECSWorld world) {
        // 在 ECSWorld 同步锁下构建整个状态，防止 ECS 线程并发修改组件数据
        Room room = roomManager.getRoom(roomId);
        if (room == null) return;

        // 使用 StateSyncSystem 构建完整游戏状态
        StateSyncSystem syncSystem = new StateSyncSystem();
        // Sending happens inside the lock too, because gson serializes the state inside
        // sendToConnection; input for this room waits until every member's message is built.
        synchronized (world.getLock()) {
            Map<String, Object> state = syncSystem.buildGameState(world);
            for (PlayerInfo playerInfo : room.getPlayers()) {
                WebSocket pConn = playerToConnection.get(playerInfo.getId());
                if (pConn != null && pConn.isOpen()) {
                    sendToConnection(pConn, "game_state", state);
                }
            }
        }
    }

    private void broadcastRoomState(Room room) {
        for (PlayerInfo player : room.getPlayers()) {
            WebSocket pConn = playerToConnection.get(player.getId());
            if (pConn != null && pConn.isOpen()) {
                // 通过 toStateMap 附带接收者的 playerId
                sendToConnection(pConn, "room_state", room.toStateMap(player.getId()));
            }
        }
    }

    private void broadcastRoomList() {
        List<Map<String, Object>> roomList = new ArrayList<>();
        for (Room room : roomManager.getAvailableRooms()) {
            roomList.add(room.toRoomListMap());
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("rooms", roomList);

        for (WebSocket conn : getConnections()) {
            // Only send to non-player connections (watchers)
            // Player connections are inside rooms
            if (connectionToPlayer.get(conn) == null) {
                sendToConnection(conn, "room_list", data);
            }
        }
    }

    /**
     * Wraps every outgoing message as an object with type then data; LinkedHashMap keeps that
     * order in the JSON. Null or closed sockets are skipped without error.
     */
    private void sendToConnection(WebSocket conn, String type, Object data) {
        if (conn != null && conn.isOpen()) {
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("type", type);
            msg.put("data", data);
            conn.send(gson.toJson(msg));
        }
    }

    /**
     * Errors are ordinary messages of type error whose data holds a single message field.
     */
    private void sendError(WebSocket conn, String message) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("message", message);
        sendToConnection(conn, "error", data);
    }
}
