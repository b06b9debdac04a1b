/*
 * Flashes a firmware image to a printer over the PrintPP port. start2 loads the byte array into a
 * FirmwareImage at a fixed load address and, if loading returns 0, runs performUpdate on a new
 * thread. transferFirmware then walks a fixed command sequence: a raw start command, 0x02
 * handshakes, the address and size with 0x03, each packet with 0x04, a checksum query with 0x06, a
 * final 0x02, and 0x07. After each reply it checks that FrameCodec.getLastCommand matches the
 * command sent. Progress and status reach the caller as Handler messages, and each stage has its
 * own nonzero return code on failure.
 */
package com.example.sdk.update;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.example.sdk.PrintPP;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirmwareUpdater {
    private PrintPP printer;
    private byte[] firmware;
    /**
     * Address passed to image.load in start2; through getAddress it is sent again with commands
     * 0x03 and 0x06.
     */
    private final int loadAddress = 0x08008000;
    private FirmwareImage image;
    /**
     * Percent of packets acknowledged so far, sent as the object of message 241 during the packet
     * loop.
     */
    private int progress;
    private Handler handler;
    private static final String TAG = "UpdatePrinter";
    private boolean updating;

    public FirmwareUpdater(PrintPP printer, byte[] firmware,
                           Handler handler) {
        this.updating = false;
        this.progress = 0;

        this.image = new FirmwareImage();
        this.firmware = firmware;
        this.handler = handler;
        this.printer = printer;
    }

    /**
     * Does nothing when firmware is null or image.load returns nonzero. Otherwise the transfer
     * runs off the calling thread, so results reach the caller only through the handler.
     */
    public void start2() {
        if (firmware != null) {
            image.setType("APP ");
            image.setVersion("未知");
            image.setTarget((byte) 0x00);
            int ans = image.load(loadAddress, firmware);

            if (ans == 0) {
                Thread thread = new Thread(new UpdateRunnable(this));
                thread.start();
            }
        }
    }

    /**
     * Called on UpdateRunnable's thread. It disconnects the printer whether the transfer succeeded
     * or not and passes the transfer's code through, with 0 meaning success.
     */
    final int performUpdate() {
        int result = transferFirmware(image);
        if (result == 0) {
            printer.disconnect();
            return 0;
        } else {
            printer.disconnect();
            updating = false;
            return result;
        }
    }

    private int transferFirmware(FirmwareImage image) {

        byte[] revdata;
        byte[] dataAnalyze;

        // Sent raw through portSendCmd rather than framed by FrameCodec.pack, and followed by a
        // one-second pause before the first framed command.
        byte[] firmwarecmd = {0x10, (byte) 0xff, (byte) 0xe0, (byte) 0xAA, (byte) 0xAA};
        if (firmwarecmd != null) {
            this.printer.portSendCmd(firmwarecmd);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            return 1;
        }

        // wait up to 10 answers for a reply to command 0x02
        int isSuccess = -1;
        int count = 0;
        // count rises only when a reply decodes but names another command; a null or undecodable
        // reply returns 6 at once. So up to ten wrong-command replies are tolerated before the
        // method gives up with code 100.
        while (count < 10) {
            revdata = this.sendCommand((byte) 0x02);
            if (revdata == null) {
                this.updating = false;
                handler.sendEmptyMessage(242);
                return 6;
            }

            if ((dataAnalyze = FrameCodec.unpack(revdata)) != null) {
                if (FrameCodec.getLastCommand() != 2) {
                    ++count;
                } else {
                    isSuccess = 0;
                    if(PrintPP.isDebug)
                        Log.e(TAG, "the length of  0x02  the revdata is:" + String.valueOf(dataAnalyze.length)
                                + "，the revdata is:" + bytesToHex(dataAnalyze));

                    // 243 is sent once the device has answered 0x02 with 0x02.
                    handler.sendEmptyMessage(243);
                    break;
                }
            } else {
                this.updating = false;
                handler.sendEmptyMessage(242);
                return 6;
            }
        }

        if (isSuccess != 0) {
            handler.sendEmptyMessage(242);
            return 100;
        }
        // A second 0x02 must also be answered by 0x02, and here a wrong command is fatal rather
        // than retried.
        revdata = this.sendCommand((byte) 0x02);
        if (revdata == null) {
            this.updating = false;
            return 6;
        }

        if ((dataAnalyze = FrameCodec.unpack(revdata)) != null) {

            if (FrameCodec.getLastCommand() != 2) {
                handler.sendEmptyMessage(242);
                updating = false;
                return 6;
            } else {
                if(PrintPP.isDebug)
                    Log.e(TAG, "the length of  0x02  the revdata is:" + String.valueOf(dataAnalyze.length)
                            + "，the revdata is:" + bytesToHex(dataAnalyze));
            }
        } else {
            updating = false;
            return 6;
        }
        // command 0x03 carries the image address and size
        byte[] addressParams = new byte[9];
        // Byte 0 is the target, then the address at offset 1 and the size at offset 5, which
        // leaves four bytes for each in the nine-byte array.
        addressParams[0] = image.getTarget();
        FrameCodec.putInt(addressParams, 1, image.getAddress());
        FrameCodec.putInt(addressParams, 5, image.getSize());
        // sendCommand waits an extra two seconds after 0x03 before reading the reply.
        revdata = sendCommand((byte) 0x03, addressParams);
        if (revdata == null) {
            if (PrintPP.isDebug)
                Log.e(TAG, "revdata = sendComm isSuccess = false;");
            this.updating = false;
            return 7;
        }

        if ((dataAnalyze = FrameCodec.unpack(revdata)) != null) {
            if(PrintPP.isDebug)
                Log.e(TAG, "the length of  0x03  the revdata is:" + String.valueOf(dataAnalyze.length)
                        + "，the revdata is:" + bytesToHex(dataAnalyze));

            if (FrameCodec.getLastCommand() != 3) {
                handler.sendEmptyMessage(242);
                updating = false;
                return 7;
            }

            byte[] checksumParams;
            byte[] packet;
            byte[] sendData;
            // command 0x04 sends the image packet by packet
            int i = 0;
            while (i < image.getPacketCount()) {
                // Seven-byte header: target, packet index at offset 1, then the packet length
                // big-endian in bytes 5 and 6. For a 1030-byte packet these are 4 and 6, so the
                // field holds lengths up to 65535.
                sendData = new byte[7];
                sendData[0] = image.getTarget();
                FrameCodec.putInt(sendData, 1, i);
                packet = image.getPacket(i);
                sendData[5] = (byte) (packet.length/256);
                sendData[6] = (byte) (packet.length % 256);
                // dst is the header followed directly by the packet bytes; the two loops share ki,
                // so the second copy starts at index 7.
                byte[] dst = new byte[sendData.length + packet.length];
                int k = 0;
                int ki = 0;
                // 复制第一个数组
                for (k = 0, ki = 0; k < sendData.length; k++, ki++) {
                    dst[ki] = sendData[k];
                }
                // 复制第二个数组
                for (k = 0; k < packet.length; k++, ki++) {
                    dst[ki] = packet[k];
                }

                revdata = this.sendCommand((byte) 0x04, dst);
                if (revdata == null) {
                    this.updating = false;
                    return 8;
                }
                if ((dataAnalyze = FrameCodec.unpack(revdata)) != null) {
                    if(PrintPP.isDebug)
                        Log.e(TAG, "the length of  0x04  the revdata is:" + String.valueOf(dataAnalyze.length)
                                + "，the revdata is:" + bytesToHex(dataAnalyze));
                    if (FrameCodec.getLastCommand() != 4) {
                        handler.sendEmptyMessage(242);
                        updating = false;
                        return 8;
                    } else {
                        Message message = new Message();
                        // Computed before i is incremented, so with 20 packets the first reports 0
                        // and the last 95; this path never reports 100.
                        this.progress = (100 * i / image.getPacketCount());
                        message.what = 241;// progress message
                        message.obj = this.progress;
                        this.handler.sendMessage(message);
                    }
                } else {
                    this.updating = false;
                    return 8;
                }
                ++i;
            }

            // command 0x06 answers with the checksum computed by the printer
            checksumParams = new byte[9];
            // Same nine-byte layout as the 0x03 parameters, asking the printer for a checksum over
            // that address and size.
            checksumParams[0] = image.getTarget();
            FrameCodec.putInt(checksumParams, 1, image.getAddress());
            FrameCodec.putInt(checksumParams, 5, image.getSize());
            revdata = sendCommand((byte) 0x06, checksumParams);
            if (revdata == null) {
                this.updating = false;
                return 9;
            }

            if ((dataAnalyze = FrameCodec.unpack(revdata)) != null) {
                if(PrintPP.isDebug)
                    Log.e(TAG, "the length of  0x06  the revdata is:" + String.valueOf(dataAnalyze.length)
                            + "，the revdata is:" + bytesToHex(dataAnalyze));
            } else {
                this.updating = false;
                return 9;
            }

            if (FrameCodec.getLastCommand() == 6) {
               // Byte 0 of the reply must be 0, and bytes 1 to 4 hold the checksum most
               // significant first.
               if (dataAnalyze[0] == 0x00) {
               int checksum = 0;
                // Each negative byte is lifted into 0 to 255 by adding 256 before scaling. For
                // bytes 0x12, 0x34, 0xFE, 0x01 the third is -2 and becomes 254, so the sum is 0x12
                // times 2^24 plus 0x34 times 2^16 plus 254 times 256 plus 1, which is 0x1234FE01.
                if(dataAnalyze[1] < 0)
                {
                    checksum += (256+dataAnalyze[1])*(long) Math.pow(2, 24);
                }else
                    checksum += dataAnalyze[1]*(long) Math.pow(2, 24);

                if(dataAnalyze[2] < 0)
                {
                    checksum += (256+dataAnalyze[2])*(long) Math.pow(2, 16);
                }else
                    checksum += dataAnalyze[2]*(long) Math.pow(2, 16);

                if(dataAnalyze[3] < 0)
                {
                    checksum += (256+dataAnalyze[3])*(long) Math.pow(2, 8);
                }else
                    checksum += dataAnalyze[3]*(long) Math.pow(2, 8);

                if(dataAnalyze[4] < 0)
                {
                    checksum += (256+dataAnalyze[4]);
                }else
                    checksum += dataAnalyze[4];

                // Compared as int: each compound assignment narrows its long term back to int, so
                // the 32 bits are kept even when the top byte is 0x80 or more. A mismatch returns
                // 9 without sending 242.
                if(image.getChecksum() != checksum)
                {
                    return 9;
                }

                   // After the checksums agree, one more 0x02 exchange must succeed; any failure
                   // here returns 10.
                   if ((revdata = this.sendCommand((byte) 0x02)) != null) {
                       if ((dataAnalyze = FrameCodec.unpack(revdata)) != null) {
                           if (PrintPP.isDebug)
                               Log.e(TAG, "the length of  0x02  the revdata is:" + String.valueOf(dataAnalyze.length)
                                       + "，the revdata is:" + bytesToHex(dataAnalyze));
                       } else {
                           updating = false;
                           return 10;
                       }
                       if (FrameCodec.getLastCommand() != 2) {
                           handler.sendEmptyMessage(242);
                           updating = false;
                           return 10;
                       }
                   }else
                   {
                       updating = false;
                       return  10;
                   }
                } else {
                    handler.sendEmptyMessage(242);
                    updating = false;
                    return 9;
                }
            } else {
                handler.sendEmptyMessage(242);
                updating = false;
                return 9;
            }
            // The reply to 0x07 is read but not checked, and 244 is sent before returning 0.
            this.sendCommand((byte) 0x07);
            handler.sendEmptyMessage(244);
            this.progress = ((int) (this.progress + 0.01));
            return 0;

        } else {
            // Reached when the reply to 0x03 cannot be decoded.
            if (PrintPP.isDebug)
                Log.e(TAG, "para = DataAnalyze isSuccess = false;");
            this.updating = false;
            return 7;
        }

    }

    /**
     * Only this parameterless form flushes the printer before sending. So 0x02 and 0x07 start from
     * a flushed port, while 0x03, 0x04 and 0x06 do not.
     */
    private byte[] sendCommand(byte cmd) {
        byte[] para = new byte[0];
        this.printer.flush();
        return this.sendCommand(cmd, para);
    }

    private byte[] sendCommand(byte cmd, byte[] para) {
        // Frames cmd and para with FrameCodec.pack, sends the frame, then returns whatever
        // printer.read(2000) gives; callers treat null as no reply.
        byte[] command = FrameCodec.pack(cmd, para, para.length);
        this.printer.portSendCmd(command);

        if (cmd == 0x03) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return printer.read(2000);
    }

    /**
     * Reads the whole file into an array sized from File.length, copying each chunk from buf into
     * tempbuf at offset. It returns null if opening, reading or closing throws, and an empty array
     * for an empty file.
     */
    public static byte[] readFile(String fileName) {
        File file = new File(fileName);
        InputStream in = null;
        byte[] buf = new byte[(int) file.length()];
        byte[] tempbuf = new byte[(int) file.length()];
        int offset = 0;
        int numRead = 0;
        try {
            in = new FileInputStream(fileName);
            //读取文件中的内容到tempbuf中
            while (offset < tempbuf.length && (numRead = in.read(buf)) != -1) {
                System.arraycopy(buf, 0, tempbuf, offset, numRead);
                offset += numRead;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return tempbuf;

    }

    /**
     * Writes each byte as two uppercase hex digits with a 0x prefix and a trailing comma; masking
     * with 0xFF turns -1 into FF. {10, -1} gives 0x0A,0xFF, and an empty array gives an empty
     * string.
     */
    public static String bytesToHex(byte[] bytes) {
        String strRet = "";
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            hex = hex.toUpperCase();
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            strRet += "0x" + hex + ",";
        }
        return strRet;
    }
}
