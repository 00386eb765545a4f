/*
 * Checks EnvironmentDetector on a Linux machine: the operating system checks, the name lists,
 * where the device lists are looked up, and how getLongBufLen reads its size file from user.dir.
 */
package org.elritor.midi.spi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class EnvironmentDetectorTest
{
   @Test
   void describesThisMachine()
   {
      // Only holds when the tests run on Linux.
      assertTrue(EnvironmentDetector.isLinux());
      assertFalse(EnvironmentDetector.isMacOS() || EnvironmentDetector.isQdos());
      assertTrue(EnvironmentDetector.isValidVM());
      assertEquals(9, EnvironmentDetector.getLinuxNames().length);
      assertArrayEquals(new String[] { "mac os", "macos" }, EnvironmentDetector.getMacNames());
      assertArrayEquals(new String[] { "netware", "os/2", "windows" }, EnvironmentDetector.getQdosNames());
      assertEquals("org/elritor/midi/spi/linuxdevices", EnvironmentDetector.getStandardDeviceFile());
      assertEquals(new File(System.getProperty("user.dir"), "linuxdevices").getPath(),
         EnvironmentDetector.getUserDeviceFile());
   }

   @Test
   void getLongBufLenReadsTheSizeFileInUserDir() throws Exception
   {
      Path sizeFile = Path.of(System.getProperty("user.dir"), "kfuenfspi.siz");
      try
      {
         // A size file of 3000000, an empty file and a non-numeric file all give 3000000, while
         // 1000 gives 2048000.
         Files.writeString(sizeFile, "3000000\n");
         assertEquals(3000000, EnvironmentDetector.getLongBufLen());
         Files.writeString(sizeFile, "");
         assertEquals(3000000, EnvironmentDetector.getLongBufLen());
         Files.writeString(sizeFile, "many\n");
         assertEquals(3000000, EnvironmentDetector.getLongBufLen());
         Files.writeString(sizeFile, "1000\n");
         assertEquals(2048000, EnvironmentDetector.getLongBufLen());
      }
      finally
      {
         // Removed even on failure, so later getLongBufLen calls, such as the one that sizes the
         // reader's sysex buffer, do not see it.
         Files.delete(sizeFile);
      }
   }
}
