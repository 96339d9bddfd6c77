// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses typed lines and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.BuiltInExceptions;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Adds a top-level command. Registering a literal that already exists merges into the existing
     * node (its children recursively; a new command replaces the old). Returns the node in the tree.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    /**
     * Tries the children of {@code node} that the source may use on the text at the reader's cursor,
     * going down the tree through every child that reads cleanly, and returns the attempt that got
     * furthest (a fully read line first, then one without errors).
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> soFar) {
        S source = soFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> attempts = new ArrayList<>();

        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = soFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw BuiltInExceptions.DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR.createWithContext(reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }

            context.withCommand(child.getCommand());
            // Goes on past the space only when something follows it.
            if (reader.canRead(2)) {
                reader.skip();
                attempts.add(parseNodes(child, reader, context));
            } else {
                attempts.add(new ParseResults<>(context, reader, Map.of()));
            }
        }

        ParseResults<S> best = null;
        for (ParseResults<S> a : attempts) {
            if (best == null || rank(a) < rank(best)) best = a;
        }
        return best != null ? best : new ParseResults<>(soFar, original, errors);
    }

    private static int rank(ParseResults<?> r) {
        return (r.getReader().canRead() ? 2 : 0) + (r.getExceptions().isEmpty() ? 0 : 1);
    }

    /** Parses and runs a typed line (without the leading '/'). */
    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    /**
     * Runs a parsed line. Fails when text is left over (the one parse error if there was exactly one,
     * otherwise unknown command / incorrect argument) or when the last node has no command.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().isEmpty()) throw BuiltInExceptions.DISPATCHER_UNKNOWN_COMMAND.createWithContext(reader);
            throw BuiltInExceptions.DISPATCHER_UNKNOWN_ARGUMENT.createWithContext(reader);
        }
        CommandContext<S> context = parse.getContext().build(reader.getString());
        Command<S> command = context.getCommand();
        if (command == null) throw BuiltInExceptions.DISPATCHER_UNKNOWN_COMMAND.createWithContext(reader);
        return command.run(context);
    }

    /**
     * Tab completions for the end of a parsed line: the children of the last node that was followed
     * by a space, each offering what matches the word being typed.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        CommandContextBuilder<S> context = parse.getContext();
        String input = parse.getReader().getString();
        CommandNode<S> parent = context.getRootNode();
        int start = context.getStart();
        for (CommandContextBuilder.ParsedNode<S> p : context.getNodes()) {
            if (p.end() < input.length()) {
                parent = p.node();
                start = Math.min(input.length(), p.end() + 1);
            } else {
                start = p.start();
                break;
            }
        }
        CommandContext<S> built = context.build(input);
        List<CompletableFuture<Suggestions>> futures = new ArrayList<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) continue;
            try {
                futures.add(child.listSuggestions(built, new SuggestionsBuilder(input, start)));
            } catch (CommandSyntaxException ignored) {
                // an argument that cannot suggest here offers nothing
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
            .thenApply(v -> Suggestions.merge(futures.stream().map(CompletableFuture::join).toList()));
    }
}
