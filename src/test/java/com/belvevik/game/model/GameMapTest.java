/*
 * Tests map loading through ECSWorld from temporary JSON files, and tests the box-shaped
 * walkability check.
 */
package com.belvevik.game.model;

import com.belvevik.game.ecs.ECSWorld;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class GameMapTest {

    @Test
    void loadingDropsOutOfBoundsAndUnknownWallsAndCellsMarkEachKind() throws Exception {
        Path file = Files.createTempFile("map", ".json");
        // Of the five walls only the static one at (1,0) and the nut one at (2,0) are kept: x = 4
        // is past width 4, x = -1 is negative, and the last wall has an unknown type.
        Files.writeString(file, "{\"width\":4,\"height\":3,\"walls\":["
                + "{\"x\":1,\"y\":0,\"type\":\"static\"},{\"x\":2,\"y\":0,\"type\":\"nut\"},"
                + "{\"x\":4,\"y\":0,\"type\":\"static\"},{\"x\":-1,\"y\":1,\"type\":\"nut\"},"
                + "{\"x\":3,\"y\":2,\"type\":\"glass\"}],"
                + "\"playerSpawns\":[{\"x\":0,\"y\":2}],\"zombieSpawns\":[{\"x\":3,\"y\":1}]}");
        ECSWorld world = new ECSWorld(file.toString());
        GameMap map = world.getMap();

        assertEquals(1, map.getStaticWallData().size());
        assertEquals(1, map.getNutWallData().size());
        // Rows are indexed by y. A static wall reads 1, a nut wall 4, a player spawn 2, a zombie
        // spawn 3, and an empty cell 0.
        assertArrayEquals(new int[][]{{0, 1, 4, 0}, {0, 0, 0, 3}, {2, 0, 0, 0}}, world.getMapData());
        assertArrayEquals(new int[]{3, 1}, map.getZombieSpawnPoints().get(0));
        Files.delete(file);
    }

    @Test
    void isWalkableTestsAllFourCornersAgainstWallsAndTheEdge() throws Exception {
        Path file = Files.createTempFile("map", ".json");
        Files.writeString(file, "{\"width\":3,\"height\":3,\"walls\":[{\"x\":1,\"y\":0,\"type\":\"static\"}]}");
        GameMap map = new ECSWorld(file.toString()).getMap();

        // A size of 0.8 puts each corner 0.4 from the centre, so (0.5,0.5) spans 0.1 to 0.9 and
        // stays inside cell (0,0).
        assertTrue(map.isWalkable(0.5f, 0.5f, 0.8f));
        assertTrue(map.isWalkable(1.0f, 1.5f, 0.8f));
        // Here the top right corner lands at (1.4,0.6), which is in the wall cell (1,0).
        assertFalse(map.isWalkable(1.0f, 1.0f, 0.8f), "top right corner in the wall");
        assertFalse(map.isWalkable(0.7f, 0.5f, 0.8f), "right corners in the wall");
        assertFalse(map.isWalkable(0.3f, 1.5f, 0.8f), "left corners off the map");
        // The bottom edge reaches y = 3.1, which is past height 3.
        assertFalse(map.isWalkable(2.5f, 2.7f, 0.8f), "bottom corners off the map");
        Files.delete(file);
    }
}
