// Stand-in for Brigadier's string argument type.
package com.mojang.brigadier.arguments;

public class StringArgumentType {
}
