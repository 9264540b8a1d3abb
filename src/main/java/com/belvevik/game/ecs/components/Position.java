/*
 * Holds an entity's position in grid cells and its facing angle in radians; the constructor leaves
 * the angle at zero.
 */
package com.belvevik.game.ecs.components;

import lombok.Data;

/**
 * 位置组件
 * 实体在网格坐标中的位置（以格为单位）和朝向角度
 */
@Data
public class Position {
    private float x;
    private float y;
    private float angle;  // 朝向角度（弧度）

    public Position(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
