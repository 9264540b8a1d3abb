/*
 * Starts the game WebSocket server on the port given as the first argument, or on 8080 when there
 * is none.
 */
package com.belvevik.game.server;

public class Main {
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new GameWebSocketServer(port).start();
    }
}
