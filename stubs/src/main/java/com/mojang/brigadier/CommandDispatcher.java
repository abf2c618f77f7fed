// Stand-in for Brigadier's command dispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // This returns the node held under the root after any merge, whereas Brigadier returns the
        // freshly built node even when it was merged into an existing one.
        return root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.error() != null) throw parse.error();
        CommandContext<S> context = parse.context();
        if (context.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command", context.getInput(), context.getInput().length());
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        try {
            return parseNodes(root, new StringReader(input), source, new LinkedHashMap<>());
        } catch (CommandSyntaxException e) {
            // Any failure gives a result at the root with no arguments and a single error, while
            // Brigadier keeps the context parsed so far and an error for each node it tried.
            return new ParseResults<>(new CommandContext<>(source, input, Map.of(), null), root, e);
        }
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        if (!reader.canRead()) return new ParseResults<>(new CommandContext<>(source, reader.getString(), arguments, node.getCommand()), node, null);
        int start = reader.getCursor();
        String token = reader.readToken();
        boolean literalMatched = node.getChildren().stream().anyMatch(child -> child.isLiteral() && child.getName().equals(token) && child.canUse(source));
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source) || (child.isLiteral() ? !child.getName().equals(token) : literalMatched)) continue;
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                child.parse(reader, childArguments);
                if (reader.canRead()) {
                    if (reader.peek() != ' ') throw reader.error("Expected whitespace to end one argument, but found trailing data");
                    reader.skip();
                }
                return parseNodes(child, reader, source, childArguments);
            } catch (CommandSyntaxException e) {
                if (error == null) error = e;
            }
        }
        reader.setCursor(start);
        throw error != null ? error : reader.error(node == root ? "Unknown or incomplete command" : "Incorrect argument for command");
    }

    // Completions for the last (partial) word of the input.
    public List<String> getCompletionSuggestions(String input, S source) {
        int split = input.lastIndexOf(' ') + 1;
        ParseResults<S> parent = parse(input.substring(0, split), source);
        List<String> result = new ArrayList<>();
        if (parent.error() != null) return result;
        for (CommandNode<S> child : parent.node().getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                result.addAll(child.listSuggestions(parent.context(), new SuggestionsBuilder(input.substring(split))).join().getList());
            } catch (CommandSyntaxException ignored) {
            }
        }
        return result;
    }
}
