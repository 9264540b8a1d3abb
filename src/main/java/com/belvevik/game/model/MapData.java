/*
 * Holds a map as plain data: id, name, size, walls as loose key-value maps, and player and zombie
 * spawn coordinates. The no-arg constructor and setters suit bean-style filling, and the lists
 * start empty. toCells turns the data into a [y][x] grid of codes. fromGameMap builds an instance
 * from a loaded GameMap's wall and player-spawn lists.
 */
package com.belvevik.game.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map data structure.
 */
public class MapData {
    private String id;
    private String name;
    private int width;
    private int height;
    private List<Map<String, Object>> walls;
    private List<Map<String, Integer>> playerSpawns;
    private List<Map<String, Integer>> zombieSpawns;

    /**
     * Lists start empty so toCells works on a fresh instance; with width and height 0 it returns
     * an empty array.
     */
    public MapData() {
        this.walls = new ArrayList<>();
        this.playerSpawns = new ArrayList<>();
        this.zombieSpawns = new ArrayList<>();
    }

    public MapData(String id, String name, int width, int height,
                   List<Map<String, Object>> walls,
                   List<Map<String, Integer>> playerSpawns,
                   List<Map<String, Integer>> zombieSpawns) {
        this.id = id;
        this.name = name;
        this.width = width;
        this.height = height;
        // The lists are stored as passed in, not copied.
        this.walls = walls;
        this.playerSpawns = playerSpawns;
        this.zombieSpawns = zombieSpawns;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }

    public List<Map<String, Object>> getWalls() { return walls; }
    public void setWalls(List<Map<String, Object>> walls) { this.walls = walls; }

    public List<Map<String, Integer>> getPlayerSpawns() { return playerSpawns; }
    public void setPlayerSpawns(List<Map<String, Integer>> playerSpawns) { this.playerSpawns = playerSpawns; }

    public List<Map<String, Integer>> getZombieSpawns() { return zombieSpawns; }
    public void setZombieSpawns(List<Map<String, Integer>> zombieSpawns) { this.zombieSpawns = zombieSpawns; }

    /**
     * Convert to cells array.
     * 0=floor, 1=wall, 2=player spawn, 3=zombie spawn
     */
    public int[][] toCells() {
        // Layers are written in order walls, player spawns, then zombie spawns, so a later layer
        // wins: a wall and a player spawn on the same cell yield 2.
        int[][] cells = new int[height][width];

        // Initialize floor (all zeros)
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                cells[y][x] = 0;
            }
        }

        // Add walls
        for (Map<String, Object> wall : walls) {
            // Any Number is accepted, so the Doubles Gson reads back from a stored map work too. A
            // missing key throws NullPointerException.
            int x = ((Number) wall.get("x")).intValue();
            int y = ((Number) wall.get("y")).intValue();
            // The wall's type is not read, so static and nut walls both become 1; out-of-grid
            // entries are skipped.
            if (x >= 0 && x < width && y >= 0 && y < height) {
                cells[y][x] = 1;
            }
        }

        // Add player spawns
        for (Map<String, Integer> spawn : playerSpawns) {
            // A spawn without an "x" or "y" key fails while unboxing the null value.
            int x = spawn.get("x");
            int y = spawn.get("y");
            if (x >= 0 && x < width && y >= 0 && y < height) {
                cells[y][x] = 2;
            }
        }

        // Add zombie spawns
        for (Map<String, Integer> spawn : zombieSpawns) {
            // Written last, so a zombie spawn overrides a wall or player spawn at the same cell.
            int x = spawn.get("x");
            int y = spawn.get("y");
            if (x >= 0 && x < width && y >= 0 && y < height) {
                cells[y][x] = 3;
            }
        }

        return cells;
    }

    /**
     * Convert GameMap to MapData.
     */
    public static MapData fromGameMap(String id, String name, GameMap map) {
        List<Map<String, Object>> walls = new ArrayList<>();
        List<Map<String, Integer>> playerSpawns = new ArrayList<>();
        List<Map<String, Integer>> zombieSpawns = new ArrayList<>();

        // 전체 벽 (기본 벽 + 너트 벽)
        for (int[] pos : map.getStaticWallData()) {
            // Static walls are listed before nut walls, each with a type tag matching the "static"
            // and "nut" values GameMap's loader accepts.
            Map<String, Object> wallData = new HashMap<>();
            wallData.put("x", pos[0]);
            wallData.put("y", pos[1]);
            wallData.put("type", "static");
            walls.add(wallData);
        }
        for (int[] pos : map.getNutWallData()) {
            Map<String, Object> wallData = new HashMap<>();
            wallData.put("x", pos[0]);
            wallData.put("y", pos[1]);
            wallData.put("type", "nut");
            walls.add(wallData);
        }

        // Player spawns
        for (int[] spawn : map.getSpawnPoints()) {
            // Player spawns keep the order of GameMap's spawn list.
            Map<String, Integer> sp = new HashMap<>();
            sp.put("x", spawn[0]);
            sp.put("y", spawn[1]);
            playerSpawns.add(sp);
        }

        // The grid size is copied from the GameMap so toCells produces an array of the same shape.
        return new MapData(id, name, map.getWidth(), map.getHeight(), walls, playerSpawns, zombieSpawns);
    }
}
