/*
 * Builds a snapshot of the world as nested maps and lists for broadcast to clients. It holds one
 * entry per player, one per living zombie, and one per other entity that has Health, blocks
 * movement and has a Position, which is reported as a nut wall. The game time is added at the end.
 * The per-frame update does no work; callers invoke buildGameState whenever they need a snapshot.
 * LinkedHashMap keeps keys in insertion order, so serialized fields come out in a fixed order.
 */
package com.belvevik.game.systems;

import com.belvevik.game.ecs.ECSWorld;
import com.belvevik.game.ecs.components.Health;
import com.belvevik.game.ecs.components.PlayerInput;
import com.belvevik.game.ecs.components.Position;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 状态同步系统 - 序列化游戏状态以广播到客户端
 */
public class StateSyncSystem implements com.belvevik.game.ecs.System {
    
    @Override
    public void update(float dt, ECSWorld world) {
        // 状态由 buildGameState 按需构建，每帧无需处理
    }
    
    /**
     * 构建完整游戏状态用于广播
     */
    public Map<String, Object> buildGameState(ECSWorld world) {
        Map<String, Object> state = new LinkedHashMap<>();
        
        // 构建玩家状态
        List<Map<String, Object>> playerStates = new ArrayList<>();
        // Players are listed even when dead. Keys for a missing Position, Health or PlayerInput
        // are simply left out of that player's map.
        for (int playerEntityId : world.getPlayers()) {
            Map<String, Object> playerMap = new LinkedHashMap<>();
            Position pos = world.getPositions().get(playerEntityId);
            Health health = world.getHealths().get(playerEntityId);
            
            // 通过反向映射查找 playerId
            String playerId = null;
            for (Map.Entry<String, Integer> entry : world.getPlayerIdToEntity().entrySet()) {
                // getValue() is unboxed against the int here, so this is a numeric comparison, not
                // a reference one.
                if (entry.getValue() == playerEntityId) {
                    playerId = entry.getKey();
                    break;
                }
            }
            
            playerMap.put("id", playerId);
            
            if (pos != null) {
                playerMap.put("x", pos.getX());
                playerMap.put("y", pos.getY());
                playerMap.put("angle", pos.getAngle());
            }
            if (health != null) {
                playerMap.put("health", health.getHealth());
            }
            
            PlayerInput input = world.getPlayerInputs().get(playerEntityId);
            if (input != null) {
                // The sequence number of the input currently stored for this player is sent back
                // under lastProcessedSeq.
                playerMap.put("lastProcessedSeq", input.getSeq());
            }
            
            playerStates.add(playerMap);
        }
        
        // 构建僵尸状态
        List<Map<String, Object>> zombieStates = new ArrayList<>();
        for (int zombieId : world.getZombies()) {
            Health health = world.getHealths().get(zombieId);
            // Unlike players, zombies that are dead or have no Health are left out entirely. The
            // "id" sent is the entity id itself.
            if (health != null && health.isAlive()) {
                Map<String, Object> zombieMap = new LinkedHashMap<>();
                Position pos = world.getPositions().get(zombieId);
                
                zombieMap.put("id", zombieId);
                if (pos != null) {
                    zombieMap.put("x", pos.getX());
                    zombieMap.put("y", pos.getY());
                    zombieMap.put("angle", pos.getAngle());
                }
                zombieMap.put("health", health.getHealth());
                zombieMap.put("maxHealth", health.getMaxHealth());
                
                zombieStates.add(zombieMap);
            }
        }
        
        // 构建坚果墙状态（动态生成，包含血量）
        List<Map<String, Object>> nutWallStates = new ArrayList<>();
        // Walls are found by scanning every entity that has Health. Players and zombies are
        // skipped, and of the rest only those with a blocks-movement component and a Position are
        // kept.
        for (Map.Entry<Integer, Health> entry : world.getHealths().entrySet()) {
            int entityId = entry.getKey();
            // 跳过玩家和僵尸
            if (world.getPlayers().contains(entityId) || world.getZombies().contains(entityId)) {
                continue;
            }
            // 阻挡类实体认为是坚果墙
            if (world.getBlocksMovements().containsKey(entityId)) {
                Health health = entry.getValue();
                Position pos = world.getPositions().get(entityId);
                if (pos == null) continue;
                
                Map<String, Object> wallState = new LinkedHashMap<>();
                wallState.put("id", entityId);
                // Wall coordinates are floored to integer cells, so a wall at (4.5, 7.5) is sent
                // as (4, 7). Players and zombies keep float coordinates.
                wallState.put("x", (int)Math.floor(pos.getX()));
                wallState.put("y", (int)Math.floor(pos.getY()));
                wallState.put("health", health.getHealth());
                wallState.put("maxHealth", health.getMaxHealth());
                
                nutWallStates.add(wallState);
            }
        }
        
        // 构建最终状态
        state.put("players", playerStates);
        state.put("zombies", zombieStates);
        state.put("nutWalls", nutWallStates);
        state.put("gameTime", world.getGameTime());
        
        return state;
    }
}
