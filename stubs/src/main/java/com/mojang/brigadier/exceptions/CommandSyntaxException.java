// Stand-in for Brigadier's command syntax exception.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
}
