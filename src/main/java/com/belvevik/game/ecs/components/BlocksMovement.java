package com.belvevik.game.ecs.components;

/**
 * 阻挡移动组件
 * 标记实体是否阻挡其他实体的移动
 */
public class BlocksMovement {
    // 这个组件不需要字段，它只是一个标记
    // 标记组件除了通过存在与否来表达信息外，不包含额外数据
}
