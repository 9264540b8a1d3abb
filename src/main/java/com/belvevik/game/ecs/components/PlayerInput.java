package com.belvevik.game.ecs.components;

import lombok.Data;

/**
 * 玩家输入组件
 * 存储玩家的移动和瞄准输入，以及输入序列号
 */
@Data
public class PlayerInput {
    private float dx = 0.0f;  // X轴移动方向
    private float dy = 0.0f;  // Y轴移动方向
    private float aimX = 0.0f;  // 瞄准方向X轴分量
    private float aimY = 0.0f;  // 瞄准方向Y轴分量
    /**
     * All fields start at zero until they are set.
     */
    private int seq = 0;      // 输入序列号
}
