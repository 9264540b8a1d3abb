package com.belvevik.game.ecs.components;

import lombok.Data;

/**
 * 僵尸AI组件
 * 存储僵尸的追踪目标和格子预留信息
 */
@Data
public class ZombieAI {
    private float targetX;      // 目标X坐标
    private float targetY;      // 目标Y坐标
    private boolean hasTarget;  // 是否有明确目标
    /**
     * -1 means no cell is reserved. The reservation flag starts false.
     */
    private int reservedGridX = -1; // 预留的格子X坐标
    private int reservedGridY = -1; // 预留的格子Y坐标
    private boolean hasReservation; // 是否有预留
    
    /**
     * 构造函数 - 初始化AI组件
     * 设置默认值，初始时没有目标
     */
    public ZombieAI() {
        // With hasTarget false, the zero coordinates are not a real target.
        targetX = 0;
        targetY = 0;
        hasTarget = false;
    }
}
