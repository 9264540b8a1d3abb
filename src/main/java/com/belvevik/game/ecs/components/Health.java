package com.belvevik.game.ecs.components;

import lombok.Data;

/**
 * 生命值组件
 * 表示实体的当前生命值和最大生命值
 */
@Data
public class Health {
    private float health;     // 当前生命值
    private float maxHealth;  // 最大生命值
    
    /**
     * 构造函数 - 设置最大生命值并将当前生命值设为最大值
     * 
     * @param maxHealth 最大生命值
     */
    public Health(float maxHealth) { 
        // Health starts full.
        this.health = maxHealth; 
        this.maxHealth = maxHealth;
    }
    
    /**
     * 判断实体是否存活
     * 当生命值大于0时，实体视为存活
     * 
     * @return 若生命值大于0则返回true，否则返回false
     */
    public boolean isAlive() { 
        // Zero or negative health counts as dead.
        return health > 0; 
    }
    
    /**
     * 重置生命值为最大值
     */
    public void reset() { 
        health = maxHealth; 
    }
}
