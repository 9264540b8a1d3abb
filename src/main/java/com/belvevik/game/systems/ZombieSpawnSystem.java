/*
 * Accumulates frame time and, once per ZOMBIE_SPAWN_INTERVAL, creates one zombie at the centre of
 * a randomly chosen spawn cell on the map. Nothing is spawned when the count of living zombies has
 * reached ZOMBIE_MAX_COUNT or the map has no spawn points.
 */
package com.belvevik.game.systems;

import com.belvevik.game.ecs.ECSWorld;
import com.belvevik.game.ecs.components.Health;
import com.belvevik.game.model.Constants;
import com.belvevik.game.model.GameMap;

import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 僵尸生成系统 - 从生成点周期性生成僵尸
 */
public class ZombieSpawnSystem implements com.belvevik.game.ecs.System {
    private static final Logger logger = LoggerFactory.getLogger(ZombieSpawnSystem.class);
    
    private final Random random = new Random();
    /**
     * Seconds gathered toward the next spawn attempt; the value lives in this instance and
     * persists across updates.
     */
    private float spawnTimer = 0.0f;
    
    @Override
    public void update(float dt, ECSWorld world) {
        spawnTimer += dt;
        
        if (spawnTimer < Constants.ZOMBIE_SPAWN_INTERVAL) {
            return;
        }
        // Subtracting keeps leftover time: with an interval of 2 and a timer of 2.3, 0.3 carries
        // over. Only one spawn happens per update even if dt spans several intervals; the excess
        // stays in the timer.
        spawnTimer -= Constants.ZOMBIE_SPAWN_INTERVAL;
        
        // 检查当前存续（存活）的僵尸数量
        int aliveZombies = 0;
        // Only living zombies count toward ZOMBIE_MAX_COUNT.
        for (int zombieId : world.getZombies()) {
            Health health = world.getHealths().get(zombieId);
            if (health != null && health.isAlive()) {
                aliveZombies++;
            }
        }
        
        // Don't spawn if at max capacity
        if (aliveZombies >= Constants.ZOMBIE_MAX_COUNT) {
            return;
        }
        
        // Get spawn points from map
        GameMap map = world.getMap();
        List<int[]> spawnPoints = map.getZombieSpawnPoints();
        
        if (spawnPoints.isEmpty()) {
            return;
        }
        
        // Randomly pick a spawn point
        int[] sp = spawnPoints.get(random.nextInt(spawnPoints.size()));
        
        // Create zombie entity at spawn point
        int newZombie = world.createZombieEntity(sp[0] + 0.5f, sp[1] + 0.5f);
        // The logged alive count is the pre-spawn count plus the zombie just created.
        logger.info("Zombie spawned: id={} at ({}, {}), alive={}", newZombie, sp[0], sp[1], aliveZombies + 1);
    }
}
