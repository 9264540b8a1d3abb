/*
 * Each update collects the current position of every player entity that has a Position and gives
 * that list to the map as flow-field sources. The rebuilt field then leads zombies toward
 * whichever player is nearer.
 */
package com.belvevik.game.systems;

import com.belvevik.game.ecs.ECSWorld;
import com.belvevik.game.ecs.components.Position;
import com.belvevik.game.model.GameMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 流场更新系统 - 每帧重新计算 Dijkstra 流场
 * 
 * 所有玩家的坐标都以 Dijkstra 源点的身份重新计算流场，
 * 这样流场会正确地指向离当前位置更近的玩家。
 */
public class FlowFieldUpdateSystem implements com.belvevik.game.ecs.System {
    
    @Override
    public void update(float dt, ECSWorld world) {
        GameMap map = world.getMap();
        
        // 收集所有玩家的实时坐标作为流场源点
        List<float[]> playerPositions = new ArrayList<>();
        for (int playerEntityId : world.getPlayers()) {
            Position pos = world.getPositions().get(playerEntityId);
            if (pos != null) {
                playerPositions.add(new float[]{pos.getX(), pos.getY()});
            }
        }
        
        // With no positioned players, the map is not asked to rebuild, so whatever field it
        // already held stays as it was.
        if (!playerPositions.isEmpty()) {
            map.updateFlowField(playerPositions);
        }
    }
}
