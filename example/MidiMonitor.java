/*
 * Lists every Java Sound device, opens the one whose name equals the first argument and prints
 * each message it transmits with its time stamp. It then sends the device one message built from
 * the remaining arguments, read as hex bytes. The receiver is set on the transmitter before open,
 * and the program waits on standard input before closing the device.
 */
import java.util.HexFormat;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

/**
 * A Java Sound host: lists the devices, prints what DEVICE receives and sends it the message
 * given as hex bytes, until Enter or the end of standard input.
 */
public class MidiMonitor
{
   public static void main(String[] args)
      throws Exception
   {
      MidiDevice.Info found = null;
      for ( MidiDevice.Info info : MidiSystem.getMidiDeviceInfo() )
      {
         System.out.println(info.getName() + " (" + info.getDescription() + ")");
         // Names are compared exactly; if several devices share the name, the last one listed is
         // used.
         if ( args.length > 0 && info.getName().equals(args[0]) )
            found = info;
      }
      if ( found == null )
      {
         System.out.println("No such device: " + ( args.length > 0 ? args[0] : "none given" ));
         System.exit(1);
      }
      MidiDevice device = MidiSystem.getMidiDevice(found);
      device.getTransmitter().setReceiver(new Receiver()
      {
         public void send(MidiMessage message, long timeStamp)
         {
            System.out.println("received " + HexFormat.of().formatHex(message.getMessage())
               + " at " + timeStamp + " us");
         }

         public void close() { }
      });
      device.open();
      // For example "DEV 90 3c 64" gives the bytes 90 3c 64 and a NOTE_ON. A first byte F0 makes a
      // sysex from all the bytes; otherwise missing data bytes are 0 and bytes past the third are
      // ignored.
      if ( args.length > 1 )
      {
         byte[] bytes = new byte[args.length - 1];
         for ( int q = 1; q < args.length; q++ )
            bytes[q - 1] = (byte) Integer.parseInt(args[q], 16);
         MidiMessage message;
         if ( ( bytes[0] & 0xFF ) == 0xF0 )
            message = new SysexMessage(bytes, bytes.length);
         else
            message = new ShortMessage(bytes[0] & 0xFF, bytes.length > 1 ? bytes[1] : 0,
               bytes.length > 2 ? bytes[2] : 0);
         // A time stamp of -1 asks for no time-stamping.
         device.getReceiver().send(message, -1);
         System.out.println("sent " + HexFormat.of().formatHex(bytes));
      }
      // Blocks until a byte or the end of input arrives, so incoming messages keep printing
      // meanwhile.
      System.in.read();
      device.close();
   }
}
