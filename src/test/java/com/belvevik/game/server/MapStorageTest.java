/*
 * Round-trips a map through MapStorage. It builds MapData from a map file with no id and an empty
 * name, then saves it. It then loads, lists and deletes the map through a second instance, so the
 * data must come from disk. The finally block removes the saved file even when an assertion fails.
 */
package com.belvevik.game.server;

import com.belvevik.game.model.GameMap;
import com.belvevik.game.model.MapData;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.jupiter.api.Assertions.*;

class MapStorageTest {

    @Test
    void storedMapLoadsListsConvertsAndDeletes() throws Exception {
        MapData map = MapData.fromGameMap(null, "", new GameMap("maps/d540209a.json"));
        int[][] cells = map.toCells();
        MapData saved = new MapStorage().save(map);
        try {
            assertEquals("untitled", saved.getName());
            assertEquals(8, saved.getId().length());

            MapStorage fresh = new MapStorage();
            assertArrayEquals(cells, fresh.load(saved.getId()).toCells());
            assertTrue(fresh.listMaps().stream().anyMatch(m -> saved.getId().equals(m.getId())));
            assertTrue(fresh.delete(saved.getId()));
            assertNull(fresh.load(saved.getId()));
        } finally {
            Files.deleteIfExists(Paths.get("maps", saved.getId() + ".json"));
        }
    }
}
