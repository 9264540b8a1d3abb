/*
 * Keeps the game's entity state as integer ids plus one map per component type keyed by id, with
 * ordered sets tagging players and zombies. The constructor loads the map, hands it the blocking
 * and movement-cost maps, then turns the map's wall data into wall entities. Factory methods
 * allocate an id and attach a fixed component bundle for each kind of entity. update advances the
 * clock and runs registered systems in order, and those systems read and change state through
 * getters that return the live collections rather than copies.
 */
package com.belvevik.game.ecs;

import com.belvevik.game.ecs.components.BlocksMovement;
import com.belvevik.game.ecs.components.Collision;
import com.belvevik.game.ecs.components.Health;
import com.belvevik.game.ecs.components.MovementCost;
import com.belvevik.game.ecs.components.PlayerInput;
import com.belvevik.game.ecs.components.Position;
import com.belvevik.game.ecs.components.RenderInfo;
import com.belvevik.game.ecs.components.ZombieAI;
import com.belvevik.game.model.Constants;
import com.belvevik.game.model.GameMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ECSWorld {
    /**
     * No method in this class synchronizes on this object; it is only exposed through getLock for
     * callers that coordinate access themselves.
     */
    private final Object lock = new Object();
    
    // 游戏地图
    private final GameMap map;
    
    // 实体管理
    private int nextEntityId;
    /**
     * Insertion-ordered sets, so iteration follows creation order, which is also ascending id
     * order.
     */
    private final Set<Integer> entities = new LinkedHashSet<>();
    private final Set<Integer> players = new LinkedHashSet<>();
    private final Set<Integer> zombies = new LinkedHashSet<>();
    
    // 组件存储
    private final Map<Integer, Position> positions = new HashMap<>();
    private final Map<Integer, Health> healths = new HashMap<>();
    private final Map<Integer, Collision> collisions = new HashMap<>();
    private final Map<Integer, RenderInfo> renderInfos = new HashMap<>();
    private final Map<Integer, PlayerInput> playerInputs = new HashMap<>();
    private final Map<Integer, BlocksMovement> blocksMovements = new HashMap<>();
    private final Map<Integer, MovementCost> movementCosts = new HashMap<>();
    private final Map<Integer, ZombieAI> zombieAIs = new HashMap<>();
    
    // 系统列表
    private final List<System> systems = new ArrayList<>();
    
    // 游戏时间
    private float gameTime;
    
    // 玩家映射
    private final Map<String, Integer> playerIdToEntity = new HashMap<>();
    
    public ECSWorld(String mapFilePath) {
        // The map is loaded before anything else, because the wall factories below call
        // registerWall on it.
        this.map = new GameMap(mapFilePath);
        this.nextEntityId = 0;
        this.gameTime = 0;
        
        // 传递组件映射到地图
        map.setComponentMaps(blocksMovements, movementCosts);
        
        // 创建墙体实体
        createWallsFromMapData();
    }
    
    /**
     * Static walls are created before nut walls, so every static wall gets a lower id than any nut
     * wall.
     */
    private void createWallsFromMapData() {
        // 创建静态墙
        for (int[] pos : map.getStaticWallData()) {
            // Each entry holds grid x at index 0 and grid y at index 1.
            createStaticWallEntity(pos[0], pos[1]);
        }
        
        // 创建带生命值的墙
        for (int[] pos : map.getNutWallData()) {
            createNutWallEntity(pos[0], pos[1]);
        }
    }
    
    /**
     * A static wall carries only a position and the blocking marker; it has no health, so nothing
     * here can make it destructible.
     */
    public int createStaticWallEntity(int gx, int gy) {
        int entityId = createEntity();
        
        // 添加位置组件
        positions.put(entityId, new Position(gx + 0.5f, gy + 0.5f));
        
        // 标记为阻挡移动
        blocksMovements.put(entityId, new BlocksMovement());
        
        // 注册到地图中
        map.registerWall(gx, gy, entityId);
        
        return entityId;
    }
    
    /**
     * Unlike a static wall, a nut wall also gets health and a movement cost. Neither wall kind
     * gets collision or render components or joins a tag set.
     */
    public int createNutWallEntity(int gx, int gy) {
        int entityId = createEntity();
        
        // 添加位置组件
        positions.put(entityId, new Position(gx + 0.5f, gy + 0.5f));
        
        // 添加生命值
        healths.put(entityId, new Health(Constants.NUT_WALL_MAX_HEALTH));
        
        // 标记为阻挡移动
        blocksMovements.put(entityId, new BlocksMovement());
        
        // 添加移动消耗
        movementCosts.put(entityId, new MovementCost(Constants.NUT_WALL_MOVEMENT_COST));
        
        // 注册到地图中
        map.registerWall(gx, gy, entityId);
        
        return entityId;
    }
    
    public int createZombieEntity(float x, float y) {
        // Zombie health is fixed at 100 here rather than taken from Constants.
        int entityId = createEntity();
        
        // 添加位置组件
        positions.put(entityId, new Position(x, y));
        
        // 添加生命值
        healths.put(entityId, new Health(100));
        
        // 添加碰撞组件
        collisions.put(entityId, new Collision(Constants.ZOMBIE_SIZE));
        
        // 添加渲染信息
        renderInfos.put(entityId, new RenderInfo(RenderInfo.EntityType.ZOMBIE));
        
        // 添加AI组件
        zombieAIs.put(entityId, new ZombieAI());
        
        // 标记为僵尸
        zombies.add(entityId);
        
        return entityId;
    }
    
    public int createEntity() {
        // Ids start at 0, rise by one and are never reused after destroyEntity; past
        // Integer.MAX_VALUE creations the counter wraps to negative.
        int id = nextEntityId++;
        entities.add(id);
        return id;
    }
    
    /**
     * Removes the id from every tag set and component map. Removing an unknown id leaves
     * everything unchanged.
     */
    public void destroyEntity(int id) {
        entities.remove(id);
        players.remove(id);
        zombies.remove(id);
        positions.remove(id);
        healths.remove(id);
        collisions.remove(id);
        renderInfos.remove(id);
        playerInputs.remove(id);
        blocksMovements.remove(id);
        movementCosts.remove(id);
        zombieAIs.remove(id);
    }
    
    public int createPlayerEntity(String playerId, String name, float x, float y) {
        int entityId = createEntity();
        
        // 添加位置组件
        positions.put(entityId, new Position(x, y));
        
        // 添加生命值
        healths.put(entityId, new Health(100));
        
        // 添加碰撞组件
        collisions.put(entityId, new Collision(Constants.PLAYER_SIZE));
        
        // 添加渲染信息
        renderInfos.put(entityId, new RenderInfo(RenderInfo.EntityType.PLAYER));
        
        // 添加玩家输入组件
        playerInputs.put(entityId, new PlayerInput());
        
        // 标记为玩家
        players.add(entityId);
        
        // 映射玩家ID到实体ID
        playerIdToEntity.put(playerId, entityId);
        
        return entityId;
    }
    
    public Integer getPlayerEntity(String playerId) {
        // Returns null when the playerId was never registered, hence the boxed return type.
        return playerIdToEntity.get(playerId);
    }
    
    public int[][] getMapData() {
        return map.getCells();
    }
    
    public void update(float dt) {
        // The clock is advanced before the systems run, so they already see the new time.
        gameTime += dt;
        
        // 更新所有系统
        for (System system : systems) {
            // Systems run in the order addSystem received them, and each one gets this same world.
            system.update(dt, this);
        }
    }
    
    public void addSystem(System system) {
        systems.add(system);
    }
    
    // Getters
    public Object getLock() {
        return lock;
    }
    
    public GameMap getMap() {
        return map;
    }
    
    /**
     * Equals the number of entities ever created, including destroyed ones.
     */
    public int getNextEntityId() {
        return nextEntityId;
    }
    
    public Set<Integer> getEntities() {
        return entities;
    }
    
    public Set<Integer> getPlayers() {
        return players;
    }
    
    public Set<Integer> getZombies() {
        return zombies;
    }
    
    public Map<Integer, Position> getPositions() {
        return positions;
    }
    
    public Map<Integer, Health> getHealths() {
        return healths;
    }
    
    public Map<Integer, Collision> getCollisions() {
        return collisions;
    }
    
    public Map<Integer, RenderInfo> getRenderInfos() {
        return renderInfos;
    }
    
    public Map<Integer, PlayerInput> getPlayerInputs() {
        return playerInputs;
    }
    
    public Map<Integer, BlocksMovement> getBlocksMovements() {
        return blocksMovements;
    }
    
    public Map<Integer, MovementCost> getMovementCosts() {
        return movementCosts;
    }
    
    public Map<Integer, ZombieAI> getZombieAIs() {
        return zombieAIs;
    }
    
    public List<System> getSystems() {
        return systems;
    }
    
    public float getGameTime() {
        return gameTime;
    }
    
    public Map<String, Integer> getPlayerIdToEntity() {
        return playerIdToEntity;
    }
}
