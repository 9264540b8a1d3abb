/*
 * Drives one room's simulation on its own daemon thread. start schedules tick at a fixed rate, and
 * each tick advances the world under the world's lock, then hands the world to the broadcast
 * callback after that lock is released. The volatile running flag is shared between the scheduler
 * thread and whoever calls stop, so a tick already queued returns at once once stop has run.
 */
package com.belvevik.game.server;

import com.belvevik.game.ecs.ECSWorld;
import com.belvevik.game.model.Constants;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 游戏循环 — 封装固定时间步 tick 逻辑，定时调用 ECSWorld.update()，
 * 每次 tick 后通过回调广播状态。
 *
 * 线程安全：整个 update 过程同步在 ECSWorld 锁上，
 * 防止与玩家输入处理的并发访问。
 */
public class GameLoop {
    private String roomId;
    private ECSWorld world;
    private GameService.GameStateBroadcast broadcaster;
    private volatile boolean running;

    /**
     * Integer division in milliseconds: a rate of 30 gives 33 ms rather than 33.3, so rates that
     * do not divide 1000 tick slightly faster than asked.
     */
    private static final long TICK_INTERVAL_MS = 1000L / Constants.TICK_RATE;

    private ScheduledExecutorService scheduler;

    public GameLoop(String roomId, ECSWorld world, GameService.GameStateBroadcast broadcaster) {
        this.roomId = roomId;
        this.world = world;
        this.broadcaster = broadcaster;
        this.running = true;
        // Each room gets its own single daemon thread named after the room, so a loop that is
        // never stopped does not keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "GameLoop-" + roomId);
            t.setDaemon(true);
            return t;
        });
    }

    public void start() {
        scheduler.scheduleAtFixedRate(this::tick, 0, TICK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void tick() {
        // Volatile read, because stop may have run on another thread while this tick was waiting
        // to execute.
        if (!running) return;
        synchronized (world.getLock()) {
            world.update(Constants.TICK_INTERVAL);
        }
        // Runs outside the update lock, so the callback decides for itself whether to lock while
        // reading the world.
        broadcaster.broadcast(roomId, world);
    }

    public void stop() {
        running = false;
        if (scheduler != null && !scheduler.isShutdown()) {
            scheduler.shutdown();
            try {
                // A tick in progress gets up to one second to finish before shutdownNow interrupts
                // the thread.
                if (!scheduler.awaitTermination(1, TimeUnit.SECONDS)) {
                    scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                scheduler.shutdownNow();
            }
        }
    }
}
