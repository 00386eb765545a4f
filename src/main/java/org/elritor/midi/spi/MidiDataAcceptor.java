/*
 * Receiving side of a MidiDataSwitch: a short message comes as a length and up to three bytes, and
 * a sysex as a length and a buffer.
 */
package org.elritor.midi.spi;

/**
 * Takes the complete messages that a MidiDataSwitch parses from a device file.
 */
public interface MidiDataAcceptor
{
   public void depositShort(int length, byte one, byte two, byte three);

   public void depositSysex(int length, byte[] midichunk);
}
