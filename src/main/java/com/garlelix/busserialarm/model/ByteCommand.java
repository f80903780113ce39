/*
 * Pairs a byte frame with the milliseconds BLEManager's send thread sleeps after writing it;
 * Builder collects them in call order.
 */
package com.garlelix.busserialarm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条要发送的命令：数据及发送后等待的时间(ms)
 */
public class ByteCommand {

    private byte[] data;
    private long delay;

    private ByteCommand(byte[] data, long delay) {
        this.data = data;
        this.delay = delay;
    }

    public byte[] getData() {
        return data;
    }

    public long getDelay() {
        return delay;
    }

    public static class Builder {

        private List<ByteCommand> commands = new ArrayList<ByteCommand>();

        public Builder addCommand(byte[] data, long delay) {
            commands.add(new ByteCommand(data, delay));
            return this;
        }

        public List<ByteCommand> createCommands() {
            // Returns the builder's own list rather than a copy, so later addCommand calls also
            // change it.
            return commands;
        }
    }
}
