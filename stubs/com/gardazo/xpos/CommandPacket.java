// Stand-in for the card reader SDK's command packet (com.gardazo.xpos.CommandPacket): a command to the reader, its
// kind and sub-kind, its serial number and its data.
package com.gardazo.xpos;

public class CommandPacket {
    final int command, subCommand, serialNumber;
    final byte[] data;

    public CommandPacket(int command, int subCommand, int serialNumber, byte[] data) {
        this.command = command;
        this.subCommand = subCommand;
        this.serialNumber = serialNumber;
        this.data = data.clone();
    }
}
