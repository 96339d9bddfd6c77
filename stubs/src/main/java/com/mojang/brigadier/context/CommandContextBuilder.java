// Stand-in for Brigadier's CommandContextBuilder: the context as it is filled while a line is parsed.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    /** A node matched by the text from start (inclusive) to end (exclusive). */
    public record ParsedNode<S>(CommandNode<S> node, int start, int end) {
    }

    private final S source;
    private final CommandNode<S> rootNode;
    private final int start;
    private final Map<String, Object> arguments = new LinkedHashMap<>();
    private final List<ParsedNode<S>> nodes = new ArrayList<>();
    private Command<S> command;

    public CommandContextBuilder(S source, CommandNode<S> rootNode, int start) {
        this.source = source;
        this.rootNode = rootNode;
        this.start = start;
    }

    public S getSource() {
        return source;
    }

    public CommandNode<S> getRootNode() {
        return rootNode;
    }

    public int getStart() {
        return start;
    }

    public List<ParsedNode<S>> getNodes() {
        return nodes;
    }

    public Command<S> getCommand() {
        return command;
    }

    /** True when no node has been matched yet. */
    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    public CommandContextBuilder<S> withArgument(String name, Object value) {
        arguments.put(name, value);
        return this;
    }

    /**
     * Only records the node and its span as plain offsets; Brigadier's withNode takes a
     * StringRange and also widens the context range and takes the node's redirect modifier and
     * fork flag.
     */
    public CommandContextBuilder<S> withNode(CommandNode<S> node, int from, int to) {
        nodes.add(new ParsedNode<>(node, from, to));
        return this;
    }

    public CommandContextBuilder<S> withCommand(Command<S> command) {
        this.command = command;
        return this;
    }

    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> c = new CommandContextBuilder<>(source, rootNode, start);
        c.arguments.putAll(arguments);
        c.nodes.addAll(nodes);
        c.command = command;
        return c;
    }

    public CommandContext<S> build(String input) {
        return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command);
    }
}
