/*
 * Step callback that ECSWorld.update calls with elapsed time and the world.
 */
package com.belvevik.game.ecs;

public interface System {
    void update(float dt, ECSWorld world);
}
