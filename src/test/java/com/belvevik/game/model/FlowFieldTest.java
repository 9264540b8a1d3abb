/*
 * Tests the flow field that steers units toward players. Walls are registered in three lookups
 * keyed by a running id, a field is built from them with update, and then directions and distances
 * are sampled at cell centres. The cases are routing around walls without cutting corners
 * diagonally, walls that can be crossed at a cost next to walls that block, and fields with no
 * player that can be reached.
 */
package com.belvevik.game.model;

import com.belvevik.game.ecs.components.BlocksMovement;
import com.belvevik.game.ecs.components.MovementCost;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class FlowFieldTest {
    private final Map<String, Integer> wallGrid = new HashMap<>();
    private final Map<Integer, BlocksMovement> blocks = new HashMap<>();
    private final Map<Integer, MovementCost> costs = new HashMap<>();

    /**
     * The id is the count of walls so far, so each new cell gets the next id. A null cost leaves
     * the wall without a MovementCost entry, which makes it a blocking wall.
     */
    private void wall(int x, int y, Float cost) {
        int id = wallGrid.size();
        wallGrid.put(x + "," + y, id);
        blocks.put(id, new BlocksMovement());
        if (cost != null) costs.put(id, new MovementCost(cost));
    }

    /**
     * Builds a field of the given size from the walls registered so far and from any player
     * positions.
     */
    private FlowField field(int width, int height, float[]... players) {
        FlowField field = new FlowField(width, height);
        field.update(wallGrid, blocks, costs, List.of(players));
        return field;
    }

    @Test
    void pathGoesAroundWallsWithoutCuttingCorners() {
        // Column of walls at x = 2, open only at y = 4; the player stands at (4, 0).
        for (int y = 0; y < 4; y++) wall(2, y, null);
        FlowField field = field(5, 5, new float[]{4.5f, 0.5f});

        assertArrayEquals(new float[]{0, 1}, field.getDirection(1.5f, 3.5f), "no diagonal past the wall's corner");
        assertArrayEquals(new float[]{1, 0}, field.getDirection(2.5f, 4.5f));
        // Cell (4,1) is one straight step from the player's cell (4,0).
        assertEquals(1f, field.getDistance(4.5f, 1.5f));
        // From (1,3) the path goes to (1,4), then along to (3,4), then one diagonal to (4,3), then
        // three steps to (4,0). That is six straight steps at 1 and one diagonal at 1.414.
        assertEquals(6f + 1.414f, field.getDistance(1.5f, 3.5f), 1e-4);
        assertArrayEquals(new float[]{0, 0}, field.getDirection(4.5f, 0.5f), "the player's own cell");
    }

    @Test
    void nutWallsArePassableAtTheirCostStaticWallsAreNot() {
        wall(1, 0, 20f);
        // Going from (0,0) to (2,0) takes two straight steps at 1, plus the wall's extra cost of
        // 20, which gives 22.
        assertEquals(22f, field(3, 1, new float[]{2.5f, 0.5f}).getDistance(0.5f, 0.5f));

        // With no cost entry the same wall blocks, so (0,0) cannot be reached: its distance stays
        // MAX_VALUE and its direction stays zero.
        costs.clear();
        FlowField blocked = field(3, 1, new float[]{2.5f, 0.5f});
        assertEquals(Float.MAX_VALUE, blocked.getDistance(0.5f, 0.5f));
        assertArrayEquals(new float[]{0, 0}, blocked.getDirection(0.5f, 0.5f));
    }

    @Test
    void withoutAReachablePlayerEveryDirectionStaysZero() {
        wall(1, 1, null);
        // The three cases are no players at all, a player standing inside the wall cell (1,1), and
        // a player off the map. Each field is still valid but gives no direction and no finite
        // distance.
        for (FlowField field : new FlowField[]{field(3, 3), field(3, 3, new float[]{1.5f, 1.5f}),
                field(3, 3, new float[]{-0.5f, 1.5f})}) {
            assertTrue(field.isValid());
            assertArrayEquals(new float[]{0, 0}, field.getDirection(0.5f, 0.5f));
            assertEquals(Float.MAX_VALUE, field.getDistance(2.5f, 2.5f));
        }
    }
}
