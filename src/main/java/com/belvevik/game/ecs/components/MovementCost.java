/*
 * Holds the extra flow-field path cost for crossing this entity's cell.
 */
package com.belvevik.game.ecs.components;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 移动消耗组件
 * 流场寻路穿过该实体所在格子时额外增加的代价
 */
@Data
@AllArgsConstructor
public class MovementCost {
    private float cost;
}
