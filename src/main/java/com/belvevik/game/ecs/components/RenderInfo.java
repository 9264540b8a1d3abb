/*
 * Tags an entity as a player or a zombie so the client can choose how it looks.
 */
package com.belvevik.game.ecs.components;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 渲染信息组件
 * 标记实体的类型，供客户端选择外观
 */
@Data
@AllArgsConstructor
public class RenderInfo {
    private EntityType type;

    public enum EntityType { PLAYER, ZOMBIE }
}
