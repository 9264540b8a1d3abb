/*
 * Loads a grid map from a JSON file and tracks which cells hold wall entities. The constructor
 * reads width and height, then loadFromJson marks player and zombie spawn cells and lists static
 * and nut wall positions for outside code to turn into entities. Those entities are registered per
 * cell in wallGrid. setComponentMaps supplies the BlocksMovement and MovementCost maps that decide
 * whether a registered wall blocks. Collision checks, the FlowField rebuild and the getCells
 * snapshot all read wallGrid together with those maps. FlowField dereferences the maps without a
 * null check, so they must be set before updateFlowField runs on a map with registered walls.
 */
package com.belvevik.game.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belvevik.game.ecs.components.BlocksMovement;
import com.belvevik.game.ecs.components.MovementCost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Game map loaded from a JSON map file.
 * Collects wall and nut data for registration as ECS entities.
 */
public class GameMap {
    /**
     * Holds only the layout from the file; walls are never written here, and getCells overlays
     * them on a copy.
     */
    private final int[][] cells;  // 0=floor, 2=player spawn, 3=zombie spawn
    private final int width;
    private final int height;
    /**
     * One entity per cell: registering a cell again replaces the earlier id.
     */
    private final Map<String, Integer> wallGrid = new HashMap<>(); // "x,y" -> entityId
    /**
     * Player spawns as [x, y] in file order; cells holding code 2 for the same positions.
     */
    private final List<int[]> spawnPoints;
    /**
     * Each list holds [x, y] pairs already checked to lie inside the grid.
     */
    private final List<int[]> staticWallData = new ArrayList<>();
    private final List<int[]> nutWallData = new ArrayList<>();
    private final FlowField flowField;

    // Component maps for flow field (set after world is ready)
    private Map<Integer, BlocksMovement> blocksMovements;
    /**
     * Both maps stay null until setComponentMaps; isWall and getCells treat null as "nothing
     * blocks".
     */
    private Map<Integer, MovementCost> movementCosts;

    /**
     * A missing width or height key makes root.get return null and the constructor fail before any
     * field is filled.
     */
    public GameMap(String mapFilePath) {
        JsonNode root = loadMapFile(mapFilePath);
        this.width = root.get("width").asInt();
        this.height = root.get("height").asInt();
        // Sized height rows by width columns, so every access is cells[y][x].
        this.cells = new int[height][width];
        this.spawnPoints = new ArrayList<>();
        this.flowField = new FlowField(width, height);
        loadFromJson(root);
    }

    /**
     * Set ECS component maps for pathfinding and wall management.
     */
    public void setComponentMaps(Map<Integer, BlocksMovement> blocksMovements,
                                 Map<Integer, MovementCost> movementCosts) {
        this.blocksMovements = blocksMovements;
        this.movementCosts = movementCosts;
    }

    // ========== Wall Grid (entity-ID based) ==========

    public void registerWall(int gridX, int gridY, int entityId) {
        // Unlike unregisterWall, this leaves the flow field marked valid.
        wallGrid.put(key(gridX, gridY), entityId);
    }

    public void unregisterWall(int gridX, int gridY) {
        wallGrid.remove(key(gridX, gridY));
        // Removing a wall changes paths, so the field is flagged for rebuilding.
        flowField.invalidate();
    }

    public boolean isWall(int gridX, int gridY) {
        // Cells outside the grid count as walls, which keeps movement inside the map.
        if (gridX < 0 || gridX >= width || gridY < 0 || gridY >= height) return true;
        Integer entityId = wallGrid.get(key(gridX, gridY));
        if (entityId == null) return false;
        // If BlocksMovement is removed, treat as walkable
        return blocksMovements != null && blocksMovements.containsKey(entityId);
    }

    /**
     * Check collision for a position with given size.
     */
    public boolean isWalkable(float worldX, float worldY, float size) {
        // Tests the four corners of a square of the given size centred on the point. Size 0.8 at
        // (5.5, 5.5) puts every corner in cell (5,5). At (5.5, 5.95) the lower corners reach y =
        // 6.35, so row 6 is checked too.
        float half = size / 2f;
        float[][] corners = {
            {worldX - half, worldY - half}, {worldX + half, worldY - half},
            {worldX - half, worldY + half}, {worldX + half, worldY + half}
        };
        for (float[] c : corners) {
            int gx = (int) Math.floor(c[0]);
            int gy = (int) Math.floor(c[1]);
            if (isWall(gx, gy)) return false;
        }
        return true;
    }

    // ========== Flow Field ==========

    public void updateFlowField(List<float[]> playerPositions) {
        // Passes the live wall map and component maps, so the field reflects walls as they stand
        // at this call.
        flowField.update(wallGrid, blocksMovements, movementCosts, playerPositions);
    }

    public float[] getFlowDirection(float worldX, float worldY) {
        // Reads the result of the last updateFlowField, which may predate walls registered since.
        return flowField.getDirection(worldX, worldY);
    }

    public boolean isFlowFieldValid() {
        return flowField.isValid();
    }

    // ========== Queries ==========

    public int[][] getCells() {
        // Refresh cells from wall entity map
        int[][] result = new int[height][width];
        // Copying first keeps the stored layout unchanged by callers and by the overlay below.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                result[y][x] = cells[y][x];
            }
        }
        // Override with actual wall positions
        for (Map.Entry<String, Integer> entry : wallGrid.entrySet()) {
            // Recovers coordinates from the "x,y" key written by key().
            String[] parts = entry.getKey().split(",");
            int x = Integer.parseInt(parts[0]);
            int y = Integer.parseInt(parts[1]);
            if (x >= 0 && x < width && y >= 0 && y < height) {
                Integer entityId = entry.getValue();
                // A registered wall without BlocksMovement leaves the underlying code (floor or
                // spawn) visible.
                if (blocksMovements != null && blocksMovements.containsKey(entityId)) {
                    if (movementCosts != null && movementCosts.containsKey(entityId)) {
                        // Blocking with a cost maps to 4 and blocking without one maps to 1, the
                        // same split FlowField uses for passable and impassable walls.
                        result[y][x] = 4; // nut
                    } else {
                        result[y][x] = 1; // static wall
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns the live list, so changes by callers alter this map's spawns.
     */
    public List<int[]> getSpawnPoints() {
        return spawnPoints;
    }

    /**
     * Rescans cells on every call, so points come in row-major order (y, then x) rather than file
     * order.
     */
    public List<int[]> getZombieSpawnPoints() {
        List<int[]> points = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (cells[y][x] == 3) points.add(new int[]{x, y});
            }
        }
        return points;
    }

    private static String key(int x, int y) {
        return x + "," + y;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * Returns the live map that FlowField also reads, so edits here affect pathfinding.
     */
    public Map<String, Integer> getWallGrid() { return wallGrid; }
    public List<int[]> getStaticWallData() { return staticWallData; }
    public List<int[]> getNutWallData() { return nutWallData; }
    public FlowField getFlowField() { return flowField; }
    public Map<Integer, BlocksMovement> getBlocksMovements() { return blocksMovements; }
    public Map<Integer, MovementCost> getMovementCosts() { return movementCosts; }

    // ========== JSON Map Loading ==========

    private JsonNode loadMapFile(String mapFilePath) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Any failure, whether the file is missing or the JSON is malformed, is rethrown as a
            // RuntimeException naming the path.
            return mapper.readTree(new File(mapFilePath));
        } catch (Exception e) {
            throw new RuntimeException("Failed to load map file: " + mapFilePath, e);
        }
    }

    private void loadFromJson(JsonNode root) {
        // Load wall data for registration into ECS
        JsonNode wallsNode = root.get("walls");
        if (wallsNode != null && wallsNode.isArray()) {
            for (JsonNode wallNode : wallsNode) {
                // Reading as double and casting truncates toward zero: 3.9 → 3, and -0.5 → 0,
                // which then passes the bounds check.
                int x = (int) wallNode.get("x").asDouble();
                int y = (int) wallNode.get("y").asDouble();
                // A wall without a "type" key throws here, and types other than static and nut are
                // dropped silently.
                String type = wallNode.get("type").asText();

                if (x >= 0 && x < width && y >= 0 && y < height) {
                    if ("static".equals(type)) {
                        staticWallData.add(new int[]{x, y});
                    } else if ("nut".equals(type)) {
                        nutWallData.add(new int[]{x, y});
                    }
                }
            }
        }

        // Load player spawn points
        JsonNode playerSpawns = root.get("playerSpawns");
        if (playerSpawns != null && playerSpawns.isArray()) {
            for (JsonNode spawn : playerSpawns) {
                int x = spawn.get("x").asInt();
                int y = spawn.get("y").asInt();
                if (x >= 0 && x < width && y >= 0 && y < height) {
                    // Zombie spawns are applied after this, so a cell listed in both ends up as 3
                    // in cells while staying in spawnPoints.
                    cells[y][x] = 2;
                    spawnPoints.add(new int[]{x, y});
                }
            }
        }

        // Load zombie spawn points
        JsonNode zombieSpawns = root.get("zombieSpawns");
        if (zombieSpawns != null && zombieSpawns.isArray()) {
            for (JsonNode spawn : zombieSpawns) {
                int x = spawn.get("x").asInt();
                int y = spawn.get("y").asInt();
                if (x >= 0 && x < width && y >= 0 && y < height) {
                    // Zombie spawns exist only as cell codes; getZombieSpawnPoints rebuilds them
                    // from cells.
                    cells[y][x] = 3;
                }
            }
        }
    }
}
