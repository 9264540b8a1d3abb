/*
 * Tests three game systems on small maps loaded from temporary JSON files. They cover player input
 * against walls, zombie spawning by interval, cap and spawn points, and zombie movement driven by
 * the flow field. The movement test also runs the world's own update and checks at every tick that
 * two zombies never reserve the same cell.
 */
package com.belvevik.game.systems;

import com.belvevik.game.ecs.ECSWorld;
import com.belvevik.game.ecs.components.PlayerInput;
import com.belvevik.game.ecs.components.Position;
import com.belvevik.game.ecs.components.ZombieAI;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class GameSystemsTest {

    /**
     * The map file is deleted as soon as the world is built, so everything a test uses must have
     * been read at load time.
     */
    private static ECSWorld world(String walls, String zombieSpawns, int width, int height) throws Exception {
        Path file = Files.createTempFile("map", ".json");
        Files.writeString(file, "{\"width\":" + width + ",\"height\":" + height + ",\"walls\":[" + walls
                + "],\"zombieSpawns\":[" + zombieSpawns + "]}");
        ECSWorld world = new ECSWorld(file.toString());
        Files.delete(file);
        return world;
    }

    @Test
    void aWallStopsAMoveOnOneAxisOnly() throws Exception {
        // The wall at (3,2) is right of the player's cell (2,2). A move right and down is blocked
        // on x, so x stays 2.5, while y still grows in one 1/30 s step.
        ECSWorld world = world("{\"x\":3,\"y\":2,\"type\":\"static\"}", "", 8, 8);
        int player = world.createPlayerEntity("p", "P", 2.5f, 2.5f);
        PlayerInput input = world.getPlayerInputs().get(player);
        input.setDx(1);
        input.setDy(1);
        new PlayerInputSystem().update(1f / 30, world);

        Position pos = world.getPositions().get(player);
        assertEquals(2.5f, pos.getX());
        assertTrue(pos.getY() > 2.6f);
    }

    @Test
    void zombiesSpawnOncePerIntervalUpToTwentyAndOnlyAtSpawnPoints() throws Exception {
        ECSWorld world = world("", "{\"x\":6,\"y\":6}", 8, 8);
        ZombieSpawnSystem spawner = new ZombieSpawnSystem();
        // 2.9 s is short of the interval. Another 0.2 s makes 3.1 s, which spawns one zombie at
        // the centre of spawn cell (6,6).
        spawner.update(2.9f, world);
        assertEquals(0, world.getZombies().size());
        spawner.update(0.2f, world);
        assertEquals(1, world.getZombies().size());
        assertEquals(6.5f, world.getPositions().get(world.getZombies().iterator().next()).getX());
        spawner.update(9f, world);
        assertEquals(2, world.getZombies().size(), "one per update, however long");

        while (world.getZombies().size() < 20) world.createZombieEntity(1.5f, 1.5f);
        // With twenty zombies already present, a full interval adds none.
        spawner.update(3f, world);
        assertEquals(20, world.getZombies().size());

        ECSWorld noSpawns = world("", "", 8, 8);
        new ZombieSpawnSystem().update(3f, noSpawns);
        assertTrue(noSpawns.getZombies().isEmpty());
    }

    @Test
    void zombiesWaitForTheFlowFieldThenNeverTakeTheSameCell() throws Exception {
        // A one-cell corridor at x = 2 below y = 3, with the player at its far end.
        StringBuilder walls = new StringBuilder();
        // Walls at x = 0, 1, 3 and 4 for y = 3 to 6 leave x = 2 as the only way down.
        for (int y = 3; y < 7; y++) {
            for (int x : new int[]{0, 1, 3, 4}) {
                if (walls.length() > 0) walls.append(',');
                walls.append("{\"x\":").append(x).append(",\"y\":").append(y).append(",\"type\":\"static\"}");
            }
        }
        ECSWorld world = world(walls.toString(), "", 5, 7);
        world.createPlayerEntity("p", "P", 2.5f, 6.5f);
        // Both zombies start above the corridor, one on each side of its entrance.
        int first = world.createZombieEntity(1.5f, 1.5f);
        int second = world.createZombieEntity(3.5f, 1.5f);
        ZombieMovementSystem movement = new ZombieMovementSystem();
        // Before any flow field update the zombie does not move at all.
        movement.update(1f / 30, world);
        assertEquals(1.5f, world.getPositions().get(first).getX());
        assertEquals(1.5f, world.getPositions().get(first).getY());

        // The flow field system is added ahead of movement, and world.update then runs both on
        // each tick.
        world.addSystem(new FlowFieldUpdateSystem());
        world.addSystem(movement);
        for (int tick = 0; tick < 150; tick++) {
            world.update(1f / 30);
            ZombieAI a = world.getZombieAIs().get(first);
            ZombieAI b = world.getZombieAIs().get(second);
            assertFalse(a.isHasReservation() && b.isHasReservation() && a.getReservedGridX() == b.getReservedGridX()
                    && a.getReservedGridY() == b.getReservedGridY(), "same cell reserved at tick " + tick);
        }
        Position a = world.getPositions().get(first);
        Position b = world.getPositions().get(second);
        assertTrue(a.getY() > 4f, "the first zombie went down the corridor");
        // The two zombies end in different rows.
        assertNotEquals((int) Math.floor(a.getY()), (int) Math.floor(b.getY()));
    }
}
