/*
 * Creates one ECS world per room, keeps the world and its loop keyed by room id, and routes player
 * input into the right world. startGame builds the world, places entities and returns per-player
 * start payloads but does not start ticking; the caller must send those payloads and then call
 * startGameLoop. stopGame removes both map entries. processPlayerInput writes input components
 * under the same world lock the loop holds while updating, and input for a room with no active
 * world is dropped.
 */
package com.belvevik.game.server;

import com.belvevik.game.ecs.ECSWorld;
import com.belvevik.game.ecs.components.Health;
import com.belvevik.game.ecs.components.PlayerInput;
import com.belvevik.game.ecs.components.Position;
import com.belvevik.game.model.PlayerInfo;
import com.belvevik.game.model.Room;
import com.belvevik.game.systems.FlowFieldUpdateSystem;
import com.belvevik.game.systems.PlayerInputSystem;
import com.belvevik.game.systems.ZombieMovementSystem;
import com.belvevik.game.systems.ZombieSpawnSystem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 游戏服务 — 管理游戏实例，编排 ECS System 初始化和游戏循环
 */
public class GameService {

    /** 状态广播回调接口 */
    public interface GameStateBroadcast {
        /**
         * Called on the room's loop thread after every tick with the live world; an implementation
         * reading components should take the world lock itself.
         */
        void broadcast(String roomId, ECSWorld world);
    }

    private static final Logger logger = LoggerFactory.getLogger(GameService.class);

    // 活跃游戏: roomId -> ECSWorld
    private final Map<String, ECSWorld> activeGames = new ConcurrentHashMap<>();

    // 游戏循环: roomId -> GameLoop
    private final Map<String, GameLoop> gameLoops = new ConcurrentHashMap<>();

    // 状态广播回调
    private final GameStateBroadcast broadcaster;

    public GameService(GameStateBroadcast broadcaster) {
        this.broadcaster = broadcaster;
    }

    /**
     * 开始游戏: 创建 ECS World 和各 System，初始化玩家实体
     *
     * @return 每个玩家的 game_started 数据（玩家ID -> Map<String, Object>），
     *         由 WebSocketServer 逐玩家发送（每人看到自己的 playerId）
     */
    public Map<String, Map<String, Object>> startGame(Room room) {
        // The map file comes from the map.path system property, with a fixed default path when it
        // is unset.
        String mapPath = System.getProperty("map.path", "maps/d540209a.json");
        ECSWorld world = new ECSWorld(mapPath);

        // 注册 ECS Systems（注册顺序即执行顺序）
        world.addSystem(new PlayerInputSystem());
        world.addSystem(new FlowFieldUpdateSystem());
        world.addSystem(new ZombieSpawnSystem());
        world.addSystem(new ZombieMovementSystem());

        // 为每个房间玩家创建实体
        int index = 0;
        // Players take spawn points round-robin: with 2 points, players 0, 1 and 2 get points 0, 1
        // and 0. An empty spawn list makes the modulo throw ArithmeticException.
        List<int[]> spawnPoints = world.getMap().getSpawnPoints();
        for (PlayerInfo playerInfo : room.getPlayers()) {
            int[] sp = spawnPoints.get(index % spawnPoints.size());
            // Adding 0.5 puts the entity in the centre of its tile, so tile (3, 7) becomes world
            // position (3.5, 7.5).
            float wx = sp[0] + 0.5f;
            float wy = sp[1] + 0.5f;

            world.createPlayerEntity(playerInfo.getId(), playerInfo.getName(), wx, wy);
            index++;
        }

        // 生成初始僵尸（每个僵尸出生点生成一个）
        List<int[]> zombieSpawns = world.getMap().getZombieSpawnPoints();
        for (int[] zsp : zombieSpawns) {
            int zombieId = world.createZombieEntity(zsp[0] + 0.5f, zsp[1] + 0.5f);
            logger.info("Initial zombie created: id={} at ({}, {})", zombieId, zsp[0], zsp[1]);
        }

        // Registered before any loop exists, so processPlayerInput can already write inputs into
        // this world; nothing moves until startGameLoop runs.
        activeGames.put(room.getId(), world);

        // 构建每个玩家的 game_started 数据（每人的 playerId 不同）
        Map<String, Map<String, Object>> playerInitData = new LinkedHashMap<>();
        for (PlayerInfo playerInfo : room.getPlayers()) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("playerId", playerInfo.getId());
            // The grid is serialized again for every recipient, and every payload carries the same
            // map.
            data.put("mapData", serializeMapData(world.getMapData()));
            List<Map<String, Object>> playerList = new ArrayList<>();
            int idx = 0;
            // Every recipient gets the full player list; only playerId differs between payloads.
            // index counts players in the order room.getPlayers() yields them.
            for (PlayerInfo p : room.getPlayers()) {
                Integer entityId = world.getPlayerEntity(p.getId());
                Map<String, Object> pm = new LinkedHashMap<>();
                pm.put("id", p.getId());
                pm.put("name", p.getName());
                // x and y are left out when the player has no entity or position, so a client must
                // cope with entries that lack them.
                if (entityId != null) {
                    Position pos = world.getPositions().get(entityId);
                    if (pos != null) {
                        pm.put("x", pos.getX());
                        pm.put("y", pos.getY());
                    }
                }
                pm.put("index", idx++);
                playerList.add(pm);
            }
            data.put("players", playerList);
            playerInitData.put(playerInfo.getId(), data);
        }

        // 创建游戏循环（由 WebSocketServer 在所有消息发送完成后启动）
        GameLoop loop = new GameLoop(room.getId(), world, broadcaster);
        gameLoops.put(room.getId(), loop);

        logger.info("Game initialized for room: {}", room.getId());
        return playerInitData;
    }

    /**
     * 启动游戏循环（由 WebSocketServer 在消息发送完成后调用）
     */
    public void startGameLoop(String roomId) {
        GameLoop loop = gameLoops.get(roomId);
        if (loop != null) {
            loop.start();
        }
    }

    /**
     * 停止游戏
     */
    public void stopGame(String roomId) {
        // Removing before stopping means a second stopGame for the same room finds no loop and
        // only removes and logs.
        GameLoop loop = gameLoops.remove(roomId);
        if (loop != null) {
            loop.stop();
        }
        activeGames.remove(roomId);
        logger.info("Game stopped for room: {}", roomId);
    }

    /**
     * 处理玩家输入（同步在 ECSWorld 锁上，并发安全）
     */
    public void processPlayerInput(String roomId, String playerId,
                                    float dx, float dy, float aimX, float aimY, int seq) {
        ECSWorld world = activeGames.get(roomId);
        if (world == null) return;

        // This is the same lock the loop holds during update, so a tick never reads a half-written
        // input.
        synchronized (world.getLock()) {
            Integer entityId = world.getPlayerEntity(playerId);
            if (entityId == null) return;

            // 检查玩家是否还活着
            Health health = world.getHealths().get(entityId);
            // Input for a player whose Health is missing or not alive is ignored.
            if (health == null || !health.isAlive()) return;

            // 更新输入组件
            PlayerInput input = world.getPlayerInputs().get(entityId);
            if (input == null) return;
            // Only the latest values are kept: several messages arriving between two ticks
            // overwrite each other, and seq holds the number of the last one written.
            input.setDx(dx);
            input.setDy(dy);
            input.setAimX(aimX);
            input.setAimY(aimY);
            input.setSeq(seq);
        }
    }

    /** 序列化 mapData (int[][] 转 List<List<Integer>> 用于 JSON) */
    private List<List<Integer>> serializeMapData(int[][] cells) {
        // Rows keep their order and their own lengths, so a ragged grid stays ragged in the JSON.
        List<List<Integer>> result = new ArrayList<>();
        for (int[] row : cells) {
            List<Integer> rowList = new ArrayList<>();
            for (int cell : row) {
                rowList.add(cell);
            }
            result.add(rowList);
        }
        return result;
    }
}
