/*
 * Builds a navigation field over a width-by-height grid of cells. update runs Dijkstra outward
 * from every in-grid, unblocked player cell across eight neighbours. It then stores, for each
 * reachable open cell, a unit vector toward its lowest-distance neighbour. Walls come from a "x,y"
 * key to entity-id map: an entity blocks when it has a BlocksMovement entry, and a MovementCost
 * entry makes its cell passable at extra cost instead of impassable. getDirection and getDistance
 * only read the arrays filled by the last update, while valid is set by update and cleared by
 * invalidate so a caller can tell a rebuild is due.
 */
package com.belvevik.game.model;

import com.belvevik.game.ecs.components.BlocksMovement;
import com.belvevik.game.ecs.components.MovementCost;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

/**
 * Dijkstra-based flow field for zombie pathfinding.
 * Computes a distance field from all player positions, then provides
 * per-cell direction vectors for zombies to follow.
 *
 * Uses per-entity MovementCost for terrain cost.
 */
public class FlowField {
    private final int width;
    private final int height;
    /**
     * Indexed [y][x]; Float.MAX_VALUE marks a cell no seed could reach.
     */
    private float[][] distanceField;
    /**
     * Together with flowFieldY, holds each cell's unit step direction; (0,0) means no neighbour is
     * closer.
     */
    private float[][] flowFieldX;
    private float[][] flowFieldY;
    private boolean valid;

    /**
     * The arrays are allocated once and overwritten by each update. Before the first update they
     * hold Java's zeros, so directions read as zero vectors.
     */
    public FlowField(int width, int height) {
        this.width = width;
        this.height = height;
        this.distanceField = new float[height][width];
        this.flowFieldX = new float[height][width];
        this.flowFieldY = new float[height][width];
        this.valid = false;
    }

    /**
     * Recompute the flow field from player positions.
     */
    public void update(Map<String, Integer> wallGrid,
                       Map<Integer, BlocksMovement> blocksMovements,
                       Map<Integer, MovementCost> movementCosts,
                       List<float[]> playerPositions) {
        // Reset distance field
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Every cell must start at MAX so cells left unreached by the search stay marked
                // unreachable rather than keeping last update's values.
                distanceField[y][x] = Float.MAX_VALUE;
            }
        }

        // Priority queue for Dijkstra
        PriorityQueue<Node> queue = new PriorityQueue<>(Comparator.comparingDouble(n -> n.dist));

        // Seed from player positions (distance = 0)
        for (float[] pos : playerPositions) {
            // Floor maps a world position to its cell, e.g. (3.7, 5.2) → (3, 5). Players on
            // blocked or off-grid cells are not seeded; with no seeds every distance stays MAX and
            // every direction becomes zero.
            int px = (int) Math.floor(pos[0]);
            int py = (int) Math.floor(pos[1]);
            if (px >= 0 && px < width && py >= 0 && py < height && !isBlocked(wallGrid, blocksMovements, px, py)) {
                distanceField[py][px] = 0;
                queue.add(new Node(px, py, 0));
            }
        }

        // 8-directional neighbors
        int[][] dirs = {{0,-1},{0,1},{-1,0},{1,0},{-1,-1},{1,-1},{-1,1},{1,1}};

        while (!queue.isEmpty()) {
            Node current = queue.poll();
            int cx = current.x, cy = current.y;
            float currentDist = current.dist;

            // PriorityQueue has no decrease-key, so a cell can be queued several times. Entries
            // whose distance was later improved are stale and skipped here.
            if (currentDist > distanceField[cy][cx]) continue;

            for (int[] dir : dirs) {
                int nx = cx + dir[0], ny = cy + dir[1];
                if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;

                // Diagonal corner-cutting check: both adjacent cardinal cells must be walkable
                if (dir[0] != 0 && dir[1] != 0) {
                    // A diagonal move needs both cardinal cells beside it open: moving (+1,+1)
                    // from (2,2) checks (3,2) and (2,3). Off-grid cells count as blocked.
                    if (isBlocked(wallGrid, blocksMovements, cx + dir[0], cy) ||
                        isBlocked(wallGrid, blocksMovements, cx, cy + dir[1])) {
                        continue;
                    }
                }

                // The cost is for entering the neighbour cell, so a wall's cost is paid on the way
                // into it.
                float moveCost = getMovementCost(wallGrid, blocksMovements, movementCosts, nx, ny, dir);
                if (moveCost == Float.MAX_VALUE) continue; // completely blocked

                // Example: entering diagonally a cell whose MovementCost is 20 gives currentDist +
                // 1.414 + 20.
                float newDist = currentDist + moveCost;
                // The comparison is strict, so when two paths tie, the first distance found is
                // kept.
                if (newDist < distanceField[ny][nx]) {
                    distanceField[ny][nx] = newDist;
                    queue.add(new Node(nx, ny, newDist));
                }
            }
        }

        // Build flow field: each cell points toward lowest-distance neighbor
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Blocking cells get a zero vector even when Dijkstra gave them a finite distance
                // through a MovementCost. The neighbour loop below also skips them, so no cell
                // points into a wall.
                if (isBlocked(wallGrid, blocksMovements, x, y) || distanceField[y][x] == Float.MAX_VALUE) {
                    flowFieldX[y][x] = 0;
                    flowFieldY[y][x] = 0;
                    continue;
                }

                // Starting from the cell's own distance means only a strictly closer neighbour is
                // chosen. Seed cells at 0 and any cell with no closer open neighbour keep (0,0).
                float bestDist = distanceField[y][x];
                float bestDirX = 0, bestDirY = 0;

                for (int[] dir : dirs) {
                    int nx = x + dir[0], ny = y + dir[1];
                    if (nx < 0 || nx >= width || ny < 0 || ny >= height) continue;
                    if (isBlocked(wallGrid, blocksMovements, nx, ny)) continue;

                    // Diagonal corner-cutting check
                    if (dir[0] != 0 && dir[1] != 0) {
                        if (isBlocked(wallGrid, blocksMovements, x + dir[0], y) ||
                            isBlocked(wallGrid, blocksMovements, x, y + dir[1])) {
                            continue;
                        }
                    }

                    if (distanceField[ny][nx] < bestDist) {
                        bestDist = distanceField[ny][nx];
                        // This normalises the step: a diagonal (1,1) becomes about (0.7071,
                        // 0.7071), and cardinal steps stay at length 1.
                        float len = (float) Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1]);
                        bestDirX = dir[0] / len;
                        bestDirY = dir[1] / len;
                    }
                }

                flowFieldX[y][x] = bestDirX;
                flowFieldY[y][x] = bestDirY;
            }
        }

        valid = true;
    }

    /** Get flow direction at a world position (nearest cell). */
    public float[] getDirection(float wx, float wy) {
        // A fresh array is returned on each call, and positions off the grid yield a zero vector.
        int gx = (int) Math.floor(wx);
        int gy = (int) Math.floor(wy);
        if (gx < 0 || gx >= width || gy < 0 || gy >= height) {
            return new float[]{0, 0};
        }
        return new float[]{flowFieldX[gy][gx], flowFieldY[gy][gx]};
    }

    /** Get distance to nearest player at a world position. */
    public float getDistance(float wx, float wy) {
        int gx = (int) Math.floor(wx);
        int gy = (int) Math.floor(wy);
        if (gx < 0 || gx >= width || gy < 0 || gy >= height) {
            // Off-grid positions read the same as unreachable cells.
            return Float.MAX_VALUE;
        }
        return distanceField[gy][gx];
    }

    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
    }

    private boolean isBlocked(Map<String, Integer> wallGrid,
                              Map<Integer, BlocksMovement> blocksMovements,
                              int gx, int gy) {
        // Treating off-grid as blocked also makes the corner check refuse diagonals that would
        // cross the grid edge.
        if (gx < 0 || gx >= width || gy < 0 || gy >= height) return true;
        // The key must match GameMap's "x,y" format or walls will be missed.
        Integer entityId = wallGrid.get(gx + "," + gy);
        if (entityId == null) return false;
        // A wall entity whose BlocksMovement entry is absent counts as open floor.
        return blocksMovements.containsKey(entityId);
    }

    private float getMovementCost(Map<String, Integer> wallGrid,
                                  Map<Integer, BlocksMovement> blocksMovements,
                                  Map<Integer, MovementCost> movementCosts,
                                  int gx, int gy, int[] dir) {
        // 1.414 approximates √2, the length of a diagonal step.
        float baseCost = (dir[0] != 0 && dir[1] != 0) ? 1.414f : 1.0f;

        Integer entityId = wallGrid.get(gx + "," + gy);
        if (entityId == null) return baseCost; // no wall → free

        // Hard-blocking with no cost = max
        if (blocksMovements.containsKey(entityId) && !movementCosts.containsKey(entityId)) {
            return Float.MAX_VALUE;
        }

        MovementCost mc = movementCosts.get(entityId);
        if (mc != null) {
            return baseCost + mc.getCost();
        }

        return baseCost;
    }

    /**
     * Holds a queued cell and its tentative distance at the moment it was queued; the distance is
     * compared against distanceField to detect stale entries.
     */
    private static class Node {
        int x, y;
        float dist;
        Node(int x, int y, float dist) {
            this.x = x;
            this.y = y;
            this.dist = dist;
        }
    }
}
