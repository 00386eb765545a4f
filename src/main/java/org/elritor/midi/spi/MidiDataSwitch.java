/*
 * Contract a device uses: set the acceptor, call switchOn to start handing on received messages
 * and switchOff to stop, and write raw bytes out with sendSysex.
 */
package org.elritor.midi.spi;

/**
 * Joins a device file to its MidiDataAcceptor: what arrives is handed to the acceptor, and
 * sendSysex writes to the device.
 */
public interface MidiDataSwitch
{
   public void switchOn();

   public void switchOff();

   public void setMidiDataAcceptor(MidiDataAcceptor acceptor);

   public void sendSysex(int length, byte[] data);
}
