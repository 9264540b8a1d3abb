/*
 * Moves each living zombie along the map's flow field, handling zombies in ascending entity-id
 * order. A zombie chooses the next grid cell the field points to, falling back to single-axis or
 * neighbouring cells when walls or other zombies block it. It reserves that cell and targets its
 * centre, and zombies handled later in the same pass avoid reserved cells. It then steps toward
 * the target at ZOMBIE_SPEED·dt, sliding per axis and checking corners. Finally it is pushed apart
 * from overlapping zombies and turned to face its movement direction.
 */
package com.belvevik.game.systems;

import com.belvevik.game.ecs.ECSWorld;
import com.belvevik.game.ecs.components.Health;
import com.belvevik.game.ecs.components.Position;
import com.belvevik.game.ecs.components.ZombieAI;
import com.belvevik.game.model.Constants;
import com.belvevik.game.model.GameMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 僵尸移动系统 - 僵尸沿 Dijkstra 流场移动，带有预约和目标平滑功能
 */
public class ZombieMovementSystem implements com.belvevik.game.ecs.System {
    
    @Override
    public void update(float dt, ECSWorld world) {
        GameMap map = world.getMap();
        
        // 流场无效时不更新僵尸位置
        if (!map.isFlowFieldValid()) {
            return;
        }
        
        // 1. 按 entityId 排序，保证处理顺序确定
        List<Integer> sortedZombies = new ArrayList<>(world.getZombies());
        // Order matters because reservations are first come, first served: a lower id claims a
        // cell before a higher id checks it.
        Collections.sort(sortedZombies);
        
        for (int zombieId : sortedZombies) {
            Position pos = world.getPositions().get(zombieId);
            Health health = world.getHealths().get(zombieId);
            ZombieAI ai = world.getZombieAIs().get(zombieId);
            
            if (pos == null || health == null || !health.isAlive() || ai == null) {
                continue;
            }
            
            // 检查是否到达目标或需要新的目标
            float centerDist = Float.MAX_VALUE;
            if (ai.isHasTarget()) {
                float dx = ai.getTargetX() - pos.getX();
                float dy = ai.getTargetY() - pos.getY();
                centerDist = (float) Math.sqrt(dx * dx + dy * dy);
            }
            
            // 仅当没有目标或误差容限很小时才获取新目标
            if (!ai.isHasTarget() || centerDist < Constants.GRID_CENTER_THRESHOLD) {
                // 获取流场指向的方向
                float[] flowDir = map.getFlowDirection(pos.getX(), pos.getY());
                float dirX = flowDir[0];
                float dirY = flowDir[1];
                
                // A zero direction skips the rest of this zombie's update, including movement and
                // separation. Its existing target and reservation are left unchanged.
                if (dirX == 0 && dirY == 0) continue; // 已经很接近或者不可达
                
                int currentGridX = (int) Math.floor(pos.getX());
                int currentGridY = (int) Math.floor(pos.getY());
                
                // 首先尝试主要方向
                int nextGridX = currentGridX + Math.round(dirX);
                int nextGridY = currentGridY + Math.round(dirY);
                
                // 如果有墙壁，尝试分轴移动（确保僵尸贴墙滑动而不是卡住）
                if (map.isWall(nextGridX, nextGridY)) {
                    // 尝试按方向符号移动
                    nextGridX = currentGridX + (int)Math.signum(dirX);
                    nextGridY = currentGridY + (int)Math.signum(dirY);
                    
                    if (map.isWall(nextGridX, nextGridY)) {
                        // 尝试仅移动 X
                        if (!map.isWall(currentGridX + (int)Math.signum(dirX), currentGridY)) {
                            nextGridX = currentGridX + (int)Math.signum(dirX);
                            nextGridY = currentGridY;
                        } 
                        // 尝试仅移动 Y
                        else if (!map.isWall(currentGridX, currentGridY + (int)Math.signum(dirY))) {
                            nextGridX = currentGridX;
                            nextGridY = currentGridY + (int)Math.signum(dirY);
                        } else {
                            // 各方向均被墙阻挡
                            ai.setHasReservation(false);
                            continue; 
                        }
                    }
                }
                
                // 检查网格是否已被占用或预约
                if (isGridOccupiedOrReserved(nextGridX, nextGridY, world, zombieId)) {
                    // 如果不能走主要方向，尝试寻找“平行”或“对角”空闲格子
                    int[] altGrid = findAlternativeDirection(currentGridX, currentGridY, dirX, dirY, map, world, zombieId);
                    if (altGrid == null) {
                        ai.setHasReservation(false);
                        continue;
                    }
                    nextGridX = altGrid[0];
                    nextGridY = altGrid[1];
                }
                
                // 预约下一个网格并设置目标（网格中心）
                ai.setReservedGridX(nextGridX);
                ai.setReservedGridY(nextGridY);
                ai.setHasReservation(true);
                // The target is the cell centre, so cell (3, 5) gives target (3.5, 5.5).
                ai.setTargetX(nextGridX + 0.5f);
                ai.setTargetY(nextGridY + 0.5f);
                ai.setHasTarget(true);
            }
            
            // 2. 向目标移动（平滑且具有碰撞检测）
            float dx = ai.getTargetX() - pos.getX();
            float dy = ai.getTargetY() - pos.getY();
            float dist = (float) Math.sqrt(dx * dx + dy * dy);
            
            // Within 0.01 counts as arrived. The target is cleared so the next frame picks a new
            // cell, and this frame skips movement, separation and turning.
            if (dist < 0.01f) {
                ai.setHasTarget(false); // 已到达目标
                continue;
            }
            
            float moveDirX = dx / dist;
            float moveDirY = dy / dist;
            
            float moveX = moveDirX * Constants.ZOMBIE_SPEED * dt;
            float moveY = moveDirY * Constants.ZOMBIE_SPEED * dt;
            
            // 各个轴独立进行碰撞检测（滑动）
            float newX = pos.getX() + moveX;
            float newY = pos.getY() + moveY;
            
            // Both axis tests start from the old position, unlike the player system, which tests Y
            // after applying X.
            boolean canMoveX = map.isWalkable(newX, pos.getY(), Constants.ZOMBIE_SIZE);
            boolean canMoveY = map.isWalkable(pos.getX(), newY, Constants.ZOMBIE_SIZE);
            
            // 防止斜角穿墙
            if (moveX != 0 && moveY != 0) {
                int checkX = (int) Math.floor(newX);
                int checkY = (int) Math.floor(newY);
                int checkCurrentX = (int) Math.floor(pos.getX());
                int checkCurrentY = (int) Math.floor(pos.getY());
                
                boolean blockedByCorner = false;
                // This branch runs only when the step changes both cell indices, that is, when it
                // crosses a grid corner. For example, going from (2.9, 2.9) to (3.05, 3.05) moves
                // from cell (2,2) to (3,3), so the side cells (3,2) and (2,3) are checked.
                if (checkX != checkCurrentX && checkY != checkCurrentY) {
                    // 如果同时穿过了两个格子的对角，检查任一侧是否为墙壁
                    boolean wallInX = map.isWall(checkX, checkCurrentY);
                    boolean wallInY = map.isWall(checkCurrentX, checkY);
                    
                    if (wallInX || wallInY) {
                        blockedByCorner = true;
                        // 强制外切滑动
                        if (!wallInX && canMoveX) {
                            pos.setX(newX);
                        } else if (!wallInY && canMoveY) {
                            pos.setY(newY);
                        }
                    }
                }
                
                if (!blockedByCorner) {
                    // Otherwise the full diagonal is tried first. If it fails, each axis is
                    // applied separately according to the tests made from the old position.
                    boolean canMoveDiag = map.isWalkable(newX, newY, Constants.ZOMBIE_SIZE);
                    if (canMoveDiag) {
                        pos.setX(newX);
                        pos.setY(newY);
                    } else {
                        // 如果新位置不可通行，尝试先移动到单轴合法位置
                        if (canMoveX) pos.setX(newX);
                        if (canMoveY) pos.setY(newY);
                    }
                }
            } else {
                // 直行移动合法碰撞检测
                if (canMoveX) pos.setX(newX);
                if (canMoveY) pos.setY(newY);
            }
            
            // 3. 应用僵尸之间的分离力
            for (int otherZombieId : world.getZombies()) {
                if (otherZombieId == zombieId) continue;
                Health otherHealth = world.getHealths().get(otherZombieId);
                if (otherHealth == null || !otherHealth.isAlive()) continue;
                
                Position otherPos = world.getPositions().get(otherZombieId);
                if (otherPos == null) continue;
                
                float sepDx = pos.getX() - otherPos.getX();
                float sepDy = pos.getY() - otherPos.getY();
                float sepDist = (float) Math.sqrt(sepDx * sepDx + sepDy * sepDy);
                
                // 维持最小间距
                if (sepDist < Constants.ZOMBIE_SIZE && sepDist > 0.01f) {
                    float overlap = Constants.ZOMBIE_SIZE - sepDist;
                    float pushX = (sepDx / sepDist) * overlap * 0.5f;
                    float pushY = (sepDy / sepDist) * overlap * 0.5f;
                    
                    // 检查推力是否将僵尸推入墙壁
                    if (map.isWalkable(pos.getX() + pushX, pos.getY() + pushY, Constants.ZOMBIE_SIZE)) {
                        pos.setX(pos.getX() + pushX);
                        pos.setY(pos.getY() + pushY);
                    } else {
                        // 尝试使用增量 X/Y 进行推动
                        if (map.isWalkable(pos.getX() + pushX, pos.getY(), Constants.ZOMBIE_SIZE)) {
                            pos.setX(pos.getX() + pushX);
                        }
                        if (map.isWalkable(pos.getX(), pos.getY() + pushY, Constants.ZOMBIE_SIZE)) {
                            pos.setY(pos.getY() + pushY);
                        }
                    }
                }
            }
            
            // 更新僵尸朝向角度
            if (moveDirX != 0 || moveDirY != 0) {
                // moveDir is a unit vector, and the angle uses the same atan2(x, y) convention as
                // the players.
                float angle = (float) Math.atan2(moveDirX, moveDirY);
                pos.setAngle(angle);
            }
        }
    }

    /**
     * 检查网格是否已被占用或预约
     */
    private boolean isGridOccupiedOrReserved(int gridX, int gridY, ECSWorld world, int selfId) {
        // A linear scan over all zombies for each query. Dead zombies and those without a Position
        // are ignored, so their cells and reservations never block.
        for (int otherId : world.getZombies()) {
            if (otherId == selfId) continue;
            
            Health health = world.getHealths().get(otherId);
            if (health == null || !health.isAlive()) continue;
            
            Position otherPos = world.getPositions().get(otherId);
            if (otherPos == null) continue;
            
            // 身体所在网格
            int otherGridX = (int) Math.floor(otherPos.getX());
            int otherGridY = (int) Math.floor(otherPos.getY());
            if (otherGridX == gridX && otherGridY == gridY) {
                return true;
            }
            
            // 其他僵尸的预约格
            ZombieAI otherAi = world.getZombieAIs().get(otherId);
            if (otherAi != null && otherAi.isHasReservation() && otherAi.getReservedGridX() == gridX && otherAi.getReservedGridY() == gridY) {
                return true;
            }
        }
        return false;
    }

    /**
     * 寻找空闲的邻居网格（优先选择与当前流场方向最接近的）
     */
    private int[] findAlternativeDirection(int currentGridX, int currentGridY, float dirX, float dirY, GameMap map, ECSWorld world, int selfId) {
        // 可能的移动方向（四向 + 四向斜角）
        int[][] allDirs = {
            {0, -1}, {0, 1}, {-1, 0}, {1, 0}, // 直行
            {-1, -1}, {1, -1}, {-1, 1}, {1, 1} // 对角
        };
        
        // 收集可通行格
        List<int[]> candidates = new ArrayList<>();
        for (int[] dir : allDirs) {
            int nx = currentGridX + dir[0];
            int ny = currentGridY + dir[1];
            
            // Any neighbour that is a wall is discarded before scoring.
            if (map.isWall(nx, ny)) continue;
            
            // 斜角穿墙检查
            if (dir[0] != 0 && dir[1] != 0) { // 对角
                // A diagonal needs both orthogonal side cells open, so a zombie cannot cut across
                // a wall corner.
                if (map.isWall(currentGridX + dir[0], currentGridY) || map.isWall(currentGridX, currentGridY + dir[1])) {
                    continue; // 一部分墙壁，禁止穿过
                }
            }
            
            if (isGridOccupiedOrReserved(nx, ny, world, selfId)) continue;
            
            // 计算点积以衡量和主流场方向的“接近度”
            float dotProduct = dir[0] * dirX + dir[1] * dirY;
            // The dot product is scaled by 1000 and truncated to int. With flow (0.6, 0.8), step
            // (1,0) scores 600 and step (1,1) scores 1400, so diagonals can outscore straight
            // moves.
            candidates.add(new int[]{nx, ny, (int)(dotProduct * 1000)});
        }
        
        // null tells the caller that every neighbour is walled off, corner-blocked or taken.
        if (candidates.isEmpty()) return null;
        
        // 选取匹配度最高（同向夹角最小）的
        candidates.sort((a, b) -> b[2] - a[2]);
        return new int[]{candidates.get(0)[0], candidates.get(0)[1]};
    }
}
