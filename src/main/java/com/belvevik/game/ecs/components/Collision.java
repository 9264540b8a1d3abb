/*
 * Holds an entity's collision size, measured in grid cells.
 */
package com.belvevik.game.ecs.components;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 碰撞组件
 * 实体的碰撞尺寸（以格为单位）
 */
@Data
@AllArgsConstructor
public class Collision {
    private float size;
}
