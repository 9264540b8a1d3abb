/*
 * Moves each living player by its input direction and turns it toward its aim point. X and Y are
 * tested and applied separately against map walkability using the player's collision size. A move
 * blocked on one axis can therefore still slide along a wall on the other.
 */
package com.belvevik.game.systems;

import com.belvevik.game.ecs.ECSWorld;
import com.belvevik.game.ecs.components.Health;
import com.belvevik.game.ecs.components.PlayerInput;
import com.belvevik.game.ecs.components.Position;
import com.belvevik.game.model.Constants;

/**
 * 玩家输入系统 - 处理玩家移动和瞄准输入
 * 
 * 使用碰撞尺寸进行逐轴移动，确保玩家不会卡在墙壁内
 */
public class PlayerInputSystem implements com.belvevik.game.ecs.System {
    private static final float PLAYER_SPEED = 10.0f; // blocks/s
    
    @Override
    public void update(float dt, ECSWorld world) {
        // 遍历所有玩家
        for (int playerEntityId : world.getPlayers()) {
            PlayerInput input = world.getPlayerInputs().get(playerEntityId);
            Position pos = world.getPositions().get(playerEntityId);
            Health health = world.getHealths().get(playerEntityId);
            
            if (input == null || pos == null || health == null || !health.isAlive()) {
                continue;
            }
            
            // Update position based on movement direction
            float dx = input.getDx();
            float dy = input.getDy();
            
            // The step is fixed per call rather than scaled by dt: 10 / 60 ≈ 0.167 blocks. A unit
            // dx therefore moves that far whatever the real frame time was.
            float speed = PLAYER_SPEED / 60.0f; // 假设该方法在 60 FPS 更新
            float newX = pos.getX() + dx * speed;
            float newY = pos.getY() + dy * speed;
            
            // Walkability check and boundary clamp
            if (world.getMap().isWalkable(newX, pos.getY(), Constants.PLAYER_SIZE)) {
                // The result is clamped to [0.5, 31.5], so a step of 0.167 from x = 31.4 stops at
                // 31.5.
                pos.setX(Math.max(0.5f, Math.min(31.5f, newX)));
            }
            
            // Y is tested from the X already written above, so a diagonal step checks the cell it
            // would actually end in.
            if (world.getMap().isWalkable(pos.getX(), newY, Constants.PLAYER_SIZE)) {
                pos.setY(Math.max(0.5f, Math.min(31.5f, newY)));
            }
            
            // Update aiming angle
            float angle = (float) Math.atan2(input.getAimX() - pos.getX(), input.getAimY() - pos.getY());
            pos.setAngle(angle);
        }
    }
}
