/*
 * Stores map definitions as one JSON file each, named by map id, in a maps directory relative to
 * the working directory, and keeps an in-memory cache by id. save fills in a missing id and name,
 * writes the file and caches the object; load answers from the cache first and reads disk only on
 * a miss; delete removes the file and then the cache entry. listMaps reads every file from disk on
 * each call and neither reads nor fills the cache.
 */
package com.belvevik.game.server;

import com.google.gson.Gson;
import com.belvevik.game.model.MapData;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON 文件存储地图数据
 *
 * 地图文件存放在 maps/ 目录下，每个地图一个 JSON 文件，
 * 已读写的地图缓存在内存中。
 */
public class MapStorage {

    private static final Logger logger = LoggerFactory.getLogger(MapStorage.class);
    private static final String MAPS_DIR = "maps";

    private final Gson gson;
    /**
     * Holds the very objects passed to save or returned by load, so a caller's later changes to
     * such an object show up in later loads without touching the file.
     */
    private final Map<String, MapData> cache;

    public MapStorage() {
        this.gson = new Gson();
        this.cache = new HashMap<>();
        // A failure to create the directory is only logged; later saves then fail when opening the
        // file, and save rethrows that as a RuntimeException.
        ensureMapsDir();
    }

    private void ensureMapsDir() {
        Path mapsPath = Paths.get(MAPS_DIR);
        if (!Files.exists(mapsPath)) {
            try {
                Files.createDirectories(mapsPath);
            } catch (IOException e) {
                logger.error("Failed to create maps directory", e);
            }
        }
    }

    /**
     * 保存地图数据到 JSON 文件
     * @param mapData 地图数据（id 为空时自动生成）
     * @return 保存后的 MapData（含 id）
     */
    public MapData save(MapData mapData) {
        if (mapData.getId() == null || mapData.getId().isEmpty()) {
            // A generated id is the first 8 characters of a random UUID, and it is set on the
            // caller's own object.
            mapData.setId(UUID.randomUUID().toString().substring(0, 8));
        }
        if (mapData.getName() == null || mapData.getName().isEmpty()) {
            mapData.setName("untitled");
        }

        // The id is the file name, so saving again with the same id overwrites the earlier file
        // and cache entry.
        String filename = mapData.getId() + ".json";
        Path filePath = Paths.get(MAPS_DIR, filename);

        try (Writer writer = Files.newBufferedWriter(filePath)) {
            gson.toJson(mapData, writer);
            cache.put(mapData.getId(), mapData);
            logger.info("Map saved: {} ({})", mapData.getName(), mapData.getId());
            return mapData;
        } catch (IOException e) {
            logger.error("Failed to save map: {}", mapData.getId(), e);
            // An IOException becomes an unchecked exception, so callers of save get no checked
            // error to handle.
            throw new RuntimeException("Failed to save map", e);
        }
    }

    /**
     * 从 JSON 文件加载地图数据
     * @param id 地图 ID
     * @return 地图数据，不存在返回 null
     */
    public MapData load(String id) {
        // 优先检查缓存
        MapData cached = cache.get(id);
        // A cache hit never touches disk, so a cached map whose file is later edited or removed by
        // other means is still returned unchanged.
        if (cached != null) {
            return cached;
        }

        String filename = id + ".json";
        Path filePath = Paths.get(MAPS_DIR, filename);

        // A missing file returns null rather than throwing; an IOException while reading is logged
        // and also returns null.
        if (!Files.exists(filePath)) {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(filePath)) {
            MapData mapData = gson.fromJson(reader, MapData.class);
            cache.put(id, mapData);
            return mapData;
        } catch (IOException e) {
            logger.error("Failed to load map: {}", id, e);
            return null;
        }
    }

    /**
     * 列出所有保存的地图（读取 maps/ 目录下的全部 JSON 文件）
     * @return 地图数据列表
     */
    public List<MapData> listMaps() {
        List<MapData> maps = new ArrayList<>();
        Path mapsPath = Paths.get(MAPS_DIR);

        if (!Files.exists(mapsPath)) {
            return maps;
        }

        // The glob matches only names ending in .json directly inside the directory, and each
        // match is parsed afresh.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(mapsPath, "*.json")) {
            for (Path file : stream) {
                try (Reader reader = Files.newBufferedReader(file)) {
                    MapData mapData = gson.fromJson(reader, MapData.class);
                    maps.add(mapData);
                } catch (IOException e) {
                    // A file that cannot be read is skipped with a warning, so the list can be
                    // shorter than the number of files.
                    logger.warn("Failed to read map file: {}", file);
                }
            }
        } catch (IOException e) {
            logger.error("Failed to list maps", e);
        }

        return maps;
    }

    /**
     * 删除指定地图
     * @param id 地图 ID
     * @return 是否删除成功
     */
    public boolean delete(String id) {
        String filename = id + ".json";
        Path filePath = Paths.get(MAPS_DIR, filename);

        try {
            // deleteIfExists returns false instead of throwing when the file is absent, and in
            // that case any cache entry for the id is kept.
            boolean deleted = Files.deleteIfExists(filePath);
            if (deleted) {
                cache.remove(id);
                logger.info("Map deleted: {}", id);
            }
            return deleted;
        } catch (IOException e) {
            logger.error("Failed to delete map: {}", id, e);
            return false;
        }
    }
}
