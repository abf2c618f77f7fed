/*
 * Each non-blank input line is echoed, run as a command, and followed by one server tick and one
 * client tick before any output is printed. Output is then drained in a fixed order: the command's
 * own replies, then the player's chat and action-bar lists, then the strings drawn into a newly
 * rendered client frame. The message lists are cleared after printing, so each message appears
 * once across iterations.
 */
package com.briletra.otherstages.example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.StandInLoader;

// The host's part of a single-player game: loads the mod, starts the integrated server, lets one operator join,
// then runs each line typed on standard input as that player's command and prints what came back.
public final class Example {
    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // The game directory is the first argument, or the relative path "run" when none is given,
        // and the world lives under its saves/world folder.
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run");
        StandInLoader.load(gameDir, Dist.CLIENT);
        MinecraftServer server = new MinecraftServer();
        server.startServer(gameDir.resolve("saves/world"));
        ServerPlayer player = server.joinPlayer("Dev", 4);
        System.out.println("Dev joined the game");
        // Messages produced while joining are printed before the first command is read.
        printReceived(player);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reading stops when readLine returns null at end of input, and the server is then
        // stopped; blank lines are skipped and cause no tick.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            CommandSourceStack source = server.runCommand(player, line);
            // One server tick and then one client tick run after each command, so output queued by
            // the command can be processed before anything is printed.
            server.tick();
            Minecraft.m_91087_().tick();
            // Command replies are printed without a prefix, ahead of chat, action-bar and screen
            // lines.
            print("", source.messages);
            printReceived(player);
        }
        server.stopServer();
    }

    private static void printReceived(ServerPlayer player) {
        print("[chat] ", player.chatMessages);
        print("[action bar] ", player.actionBarMessages);
        GuiGraphics frame = Minecraft.m_91087_().renderFrame();
        frame.strings.forEach(drawn -> System.out.println("[screen] " + drawn.text()));
    }

    /**
     * Prints each message's plain string after the prefix, then empties the list so the next call
     * does not print it again; an empty list prints nothing.
     */
    private static void print(String prefix, List<Component> messages) {
        messages.forEach(message -> System.out.println(prefix + message.getString()));
        messages.clear();
    }
}
