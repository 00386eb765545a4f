/*
 * Publishes Linux MIDI device files to javax.sound.midi. The first provider constructed on a valid
 * platform reads a list of device paths, from a file in the working directory or else a classpath
 * resource. It keeps each path that exists and is readable or writable, as an Info with a type
 * code. It builds one device per Info in parallel static arrays. getDevice matches an Info by
 * position, so every caller gets the same shared device object.
 */
package org.elritor.midi.spi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Vector;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

public class ElritorLinuxMidiDeviceProvider extends MidiDeviceProvider
{
   private static String   osname         = "linux";
   /**
    * Starts empty, so getDeviceInfo returns a zero-length array until devices are found.
    */
   private static MidiDevice.Info[]   infoarr        = new MidiDevice.Info[0];
   private static MidiDevice[]   devicesArr;

   private static int      devCount       = 0;
   private static boolean  initialized    = false;
   private static boolean  valid          = false;

   static
   {
      valid = EnvironmentDetector.isLinux() && EnvironmentDetector.isValidVM();
   }

   public ElritorLinuxMidiDeviceProvider()
   {
      super();
      // The static flag makes the scan happen once; later providers share the arrays built by the
      // first one.
      if ( !initialized && valid )
      {
         initialized = true;
         createDeviceInfos();
      }
   }

   private static synchronized void createDeviceInfos()
   {
      InputStream devstream = null;
      String default_linuxdevices = EnvironmentDetector.getStandardDeviceFile();
      String user_linuxdevices = EnvironmentDetector.getUserDeviceFile();
      File f = new File(user_linuxdevices);

      // The user's file in the working directory wins over the bundled resource. If neither is
      // available, reading fails inside the try below and no devices are listed.
      if ( f.exists() && f.canRead() )
         try { devstream = new FileInputStream(f); }
         catch ( Throwable thr ) { System.err.println("Failed trying to load linuxdevices from: " + user_linuxdevices); }

      if ( devstream == null )
         devstream = ClassLoader.getSystemClassLoader().getResourceAsStream(default_linuxdevices);

      Vector<Info> infoVec = new Vector<Info>();
      try
      {
         try
         {
            LineNumberReader lnr = new LineNumberReader( new InputStreamReader( devstream ) );
            String line = lnr.readLine();
            while ( line != null )
            {
               line = line.trim();
               if ( line.length() > 0 )
               {
                  // Readable adds 1 and writable adds 2, matching MIDIIN, MIDIOUT and MIDIBOTH: a
                  // read-write node gives 3, and a path that is neither, or missing, gives 0 and
                  // is skipped.
                  int type = 0;
                  if ( deviceInFileExists(line) ) { type++; }
                  if ( deviceOutFileExists(line) ) { type += 2; }
                  if ( type > 0 )
                  {
                     infoVec.add(new Info(line, type));
                     devCount++;
                  }
               }
               line = lnr.readLine();
            }
         }
         catch ( IOException ioe ) { System.err.println(ioe.toString()); }
         catch ( Throwable th ) { System.err.println(th.toString()); }
      }
      finally 
      {
         try { devstream.close(); } catch ( Throwable th ) { System.err.println(th.toString()); }
      }
      // With no devices, devicesArr stays null and infoarr stays empty, so the loop in getDevice
      // never runs.
      if ( devCount > 0 )
      {
         infoarr = new MidiDevice.Info[devCount];
         devicesArr = new MidiDevice[devCount];
         for ( int qq=0; qq < infoVec.size(); qq++ )
         {
            Info info = infoVec.get(qq);
            infoarr[qq] = info;
            devicesArr[qq] = new ElritorLinuxMidiDevice(info, info.getType()); 
         }
      }
   }

   private static boolean deviceInFileExists( String linuxdevice )
   {
      File f = new File(linuxdevice);
      if ( f.exists() && f.canRead() )
         return true;
      return false;
   }

   private static boolean deviceOutFileExists( String linuxdevice )
   {
      File f = new File(linuxdevice);
      if ( f.exists() && f.canWrite() )
         return true;
      return false;
   }

   public MidiDevice getDevice(MidiDevice.Info info)
   {
      // Returns null for an unknown info or an invalid platform.
      if ( valid )
         for ( int q = 0; q < infoarr.length; q++ )
            if ( info.equals(infoarr[q]) )
               return devicesArr[q];
      return null;
   }

   public MidiDevice.Info[] getDeviceInfo()
   {
      return !valid ? new MidiDevice.Info[0] : infoarr;
   }

   /**
    * Adds the type code that the device constructor uses to decide which directions it opens.
    */
   static class Info extends MidiDevice.Info
   {
      private int type = 0;

      protected Info(String device, int type)
      {
         super(device,
            "www.midi-vendor.example",
            "Elritor Linux Midi Device",
            "Ver.1.0");
         setType(type);
      }

      public int getType() { return type; }
      public void setType(int type) { this.type = type; }
   }
}
