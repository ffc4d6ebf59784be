package com.zalvania.sdk.command;

import com.zalvania.sdk.utils.EddyStone;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 蓝牙指令封包
 * @hide
 */
public class CommandFrames {

    /**
     * 复位蓝牙固件
     * data format : 0x0, 0x2
     * @return
     */
    public static byte[] buildStatusQuery(){
        // Every frame is 20 bytes; the first byte is the command code and the second the frame
        // length counted from that code byte, so fixed queries carry 0x02.
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x00);
        buffer.put((byte)0x02);
        return buffer.array();
    }

    /**
     * 查询设备类型
     * data format : 0x01, 0x02
     * @return
     */
    public static byte[] buildQueryDeviceType(){
        byte[] values = new byte[20];
        values[0] = 0x01;
        values[1] = 0x02;
        return values;
    }

    /**
     * 查询电池和温度
     * data format : 0x02, 0x02
     * @return
     */
    public static byte[] buildQueryBatteryTemp(){
        byte[] values = new byte[20];
        values[0] = 0x02;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置AppKey
     * data format : 0x03, 0x12, 16-byte dt
     * @param skey
     * @return
     */
    public static byte[] buildAppKey(String skey) {
        // Length 0x12 is 2 header bytes plus 16 key bytes; a key that is not 32 hex digits leaves
        // those 16 bytes zero.
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x03);
        buffer.put((byte)0x12);

        try {
            byte [] byteKeys = Hex.decodeHex(skey.toCharArray());
            if(byteKeys.length == 16){
                buffer.put(byteKeys);
            }
        } catch (DecoderException e) {
            e.printStackTrace();
        }

        return buffer.array();
    }

    /**
     * 查询UUID
     * data format : 0x04, 0x02
     * @return
     */
    public static byte[] buildQueryUuid(){
        byte[] values = new byte[20];
        values[0] = 0x04;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置UUID
     * data format : 0x05, 0x12, 16byte uuid
     * @param uuid
     * @return
     */
    public static byte[] buildUuid(String uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x05);
        buffer.put((byte)0x12);
        try {
            // No dashes are stripped here, so the string must be 32 plain hex digits to be
            // written.
            byte [] byteKeys = Hex.decodeHex(uuid.toCharArray());
            if(byteKeys.length == 16){
                buffer.put(byteKeys);
            }
        } catch (DecoderException e) {
            e.printStackTrace();
        }
        return buffer.array();
    }

    /**
     * 查询MAJOR MINOR
     * data format : 0x06, 0x02
     * @return
     */
    public static byte[] buildQueryMajorMinor(){
        byte[] values = new byte[20];
        values[0] = 0x06;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置MAJOR MINOR
     * data format : 0x07, 0x06, 4 byte major minor
     * @param major
     * @param minor
     * @return
     */
    public static byte[] buildMajorMinor(int major, int minor) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x07);
        buffer.put((byte)0x06);
        // major and minor are cut to 16 bits each and written big-endian at bytes 2..5.
        buffer.putShort((short)major);
        buffer.putShort((short)minor);
        return buffer.array();
    }

    /**
     * 查询测量功率
     * data format : 0x08, 0x02
     * @return
     */
    public static byte[] buildQueryMeasuredPower(){
        byte[] values = new byte[20];
        values[0] = 0x08;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置测量功率
     * data format : 0x09, 0x06, 1byte data
     * @param value
     * @return
     */
    public static byte[] buildMeasuredPower(int value){
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x09);
        buffer.put((byte)0x06);
        // Only the low 8 bits of value are sent, so -12 goes out as 0xF4.
        buffer.put((byte) value);
        return buffer.array();
    }

    /**
     * 查询设置的信号值
     * data format : 0x0a, 0x02
     * @return
     */
    public static byte[] buildQueryTxPower(){
        byte[] values = new byte[20];
        values[0] = 0x0a;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置发射功率
     * data format : 0x0b, 0x06, 1byte data
     * @param value
     * @return
     */
    public static byte[] buildTxPower(int value){

        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x0b);
        buffer.put((byte)0x06);
        buffer.put((byte) value);
        return buffer.array();
    }

    /**
     * 查询工作模式
     * @return
     */
    public static byte[] buildQueryWorkMode(){
        byte[] values = new byte[20];
        values[0] = 0x0c;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置工作模式
     * data format : 0x0d,  0x04,  2byte data
     * @param mode
     * @return
     */
    public static byte[] buildWorkMode(int mode){
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x0d);
        buffer.put((byte)0x04);
        buffer.putShort((short)mode);
        return buffer.array();
    }

    /**
     * 查询name
     * data format : 0x0e, 0x02
     * @return
     */
    public static byte[] buildQueryName(){
        byte[] values = new byte[20];
        values[0] = 0x0e;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置name
     * data format : 0x0f,  1byte data length + 2, length bytes data
     * @param name
     * @return
     */
    public static byte[] buildName(String name) {
        // getBytes uses the platform default charset, and the name is cut to 16 bytes, which can
        // split a multi-byte character.
        byte[] bytes = name.getBytes();
        int bcount = bytes.length;
        bcount = bcount > 16 ? 16 : bcount;

        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x0f);
        // The length byte is payload plus 2; a 5-byte name gives 7.
        buffer.put((byte)(bcount + 2));
        buffer.put(bytes, 0, bcount);
        return buffer.array();
    }

    /**
     * 查询广播间隔
     * data format : 0x10, 0x02
     * @return
     */
    public static byte[] buildQueryIntervals() {
        byte[] values = new byte[20];
        values[0] = 0x10;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置广播间隔
     * data format : 0x11, 0x06, 2byte advInterval, 2byte aswInterval
     * @param advInterval
     * @param aswInterval
     * @return
     */
    public static byte[] buildIntervals(int advInterval, int aswInterval){
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x11);
        buffer.put((byte)0x06);
        buffer.putShort((short)advInterval);
        buffer.putShort((short)aswInterval);
        return buffer.array();
    }

    /**
     * 查询电池和温度的更新间隔
     * data format : 0x12, 0x02
     * @return
     */
    public static byte[] buildQueryBatteryTempIntervals(){
        byte[] values = new byte[20];
        values[0] = 0x12;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置电池和温度的更新间隔
     * data format : 0x13,  0x06
     *      ,2byte with battery, 2 byte with temperature
     * @param battery
     * @param temp
     * @return
     */
    public static byte[] buildBatteryTempIntervals(int battery, int temp) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x13);
        buffer.put((byte)0x06);
        buffer.putShort((short)battery);
        buffer.putShort((short)temp);
        return buffer.array();
    }

    /**
     * 查询用户自定义数据
     * @return
     */
    public static byte[] buildQueryUserData(){
        byte[] values = new byte[20];
        values[0] = 0x14;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置用户自定义广播数据
     * data format : 0x15 , 1 byte (user data length +2), user data length bytes
     * @param data
     * @return
     */
    public static byte[] buildUserData(byte[] data) {
        int bcount = data.length;
        // 18 bytes is all that fits after the 2-byte header.
        bcount = bcount > 18 ? 18 : bcount;

        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x15);
        buffer.put((byte)(bcount + 2));
        buffer.put(data, 0, bcount);
        return buffer.array();
    }

    /**
     * 查询配置的Eddystone URL
     * data format : 0x16, 0x02
     * @return
     */
    public static byte[] buildQueryUrl(){
        byte[] values = new byte[20];
        values[0] = 0x16;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置Eddystone URL
     * data format : 0x17, 1byte (urllength + 2), url length bytes
     * @param url
     * @return
     */
    public static byte[] buildEddystoneUrl(String url) {
        byte[] bytes = EddyStone.urlToBytesV2(url);
        int bcount = bytes.length;
        bcount = bcount > 18 ? 18 : bcount;

        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x17);
        buffer.put((byte)(bcount + 2));
        buffer.put(bytes, 0, bcount);
        // The 0xFF end marker is added only when the URL is shorter than 18 bytes, as an 18-byte
        // URL fills the frame.
        if(buffer.hasRemaining()){
            buffer.put((byte)0xff);//结尾
        }
        return buffer.array();
    }

    /**
     * 写入固件头或尾
     * data format: 0x18, 1 byte(length + 2), length bytes
     * @param data
     * @return
     */
    public static byte[] buildFirmwareHead(byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x018);
        // No length cap here: more than 18 bytes of data throws BufferOverflowException.
        buffer.put((byte)(data.length + 2));
        buffer.put(data);
        return buffer.array();
    }

    /**
     * 写入固件数据
     * data format: 0x19, 1 byte(length + 2), length bytes
     * @param data
     * @return
     */
    public static byte[] buildFirmwareData(byte[] data) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x19);
        buffer.put((byte)(data.length + 2));
        buffer.put(data);
        return buffer.array();
    }


    /**
     * 查询EddyStone UUID
     * data format : 0x20, 0x02
     * @return
     */
    public static byte[] buildQueryEddystoneUuid(){
        byte[] values = new byte[20];
        values[0] = 0x20;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置EddyStone UUID
     * data format : 0x21, 0x12, 16byte uuid
     * @param uuid
     * @return
     */
    public static byte[] buildEddystoneUuid(String uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x21);
        buffer.put((byte)0x12);
        try {
            byte [] byteKeys = Hex.decodeHex(uuid.toCharArray());
            if(byteKeys.length == 16){
                buffer.put(byteKeys);
            }
        } catch (DecoderException e) {
            e.printStackTrace();
        }
        return buffer.array();
    }

    /**
     * 查询Edd Major Minor
     * data format : 0x22, 0x02
     * @return
     */
    public static byte[] buildQueryEddyMajorMinor(){
        byte[] values = new byte[20];
        values[0] = 0x22;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置Eddy Major Minor
     * data format : 0x23, 0x06, 4 byte major minor
     * @param major
     * @param minor
     * @return
     */
    public static byte[] buildEddyMajorMinor(int major, int minor) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x23);
        buffer.put((byte)0x06);
        buffer.putShort((short)major);
        buffer.putShort((short)minor);
        return buffer.array();
    }

    /**
     * 查询iBeacon UUID
     * data format : 0x26, 0x02
     * @return
     */
    public static byte[] buildQueryIBeaconUuid(){
        byte[] values = new byte[20];
        values[0] = 0x26;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置iBeacon UUID
     * data format : 0x27, 0x12, 16byte uuid
     * @param uuid
     * @return
     */
    public static byte[] buildIBeaconUuid(String uuid) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x27);
        buffer.put((byte)0x12);
        try {
            byte [] byteKeys = Hex.decodeHex(uuid.toCharArray());
            if(byteKeys.length == 16){
                buffer.put(byteKeys);
            }
        } catch (DecoderException e) {
            e.printStackTrace();
        }
        return buffer.array();
    }

    /**
     * 查询IBeacon Major Minor
     * data format : 0x28, 0x02
     * @return
     */
    public static byte[] buildQueryIBeaconMajorMinor(){
        byte[] values = new byte[20];
        values[0] = 0x28;
        values[1] = 0x02;
        return values;
    }

    /**
     * 配置IBeacon Major Minor
     * data format : 0x29, 0x06, 4 byte major minor
     * @param major
     * @param minor
     * @return
     */
    public static byte[] buildIBeaconMajorMinor(int major, int minor) {
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.put((byte)0x29);
        buffer.put((byte)0x06);
        buffer.putShort((short)major);
        buffer.putShort((short)minor);
        return buffer.array();
    }

    /**
     * 封装WiFi SSID和密码为蓝牙数据帧列表(简单版本)
     * @param ssid
     * @param key
     * @return
     */
    public static List<byte[]> buildWifiSsidKeyFrames(String ssid, String key) {
        Charset charset = Charset.forName("UTF-8");
        // A NUL byte ends each of SSID and key so the receiver can split them.
        String szSsid = ssid + '\0';
        String szKey = key + '\0';

        byte[] dataHeads = new byte[]{0x01,0x00,0x03,0x03};
        byte[] ssidData = szSsid.getBytes(charset);
        byte[] keyData = szKey.getBytes(charset);

        //如果是16的倍数, 末尾补0
        int dataLen = dataHeads.length + ssidData.length + keyData.length;
        // When the total is a multiple of 16 one zero byte is appended, so the last frame always
        // carries fewer than 16 data bytes; 4 + 6 + 6 = 16 becomes 17, sent as 16 + 1.
        if(dataLen % 16 == 0){
            dataLen += 1;
        }

        ByteBuffer dataBufer = ByteBuffer.allocate(dataLen);
        dataBufer.put(dataHeads);
        dataBufer.put(ssidData);
        dataBufer.put(keyData);

        byte [] data = dataBufer.array();

        List<byte[]> codeList = new ArrayList<byte[]>();//待发送命令数据列表
        int offset = 0;//数据偏移位置
        int seqId = 0;//数据包id

        //每个数据帧4字节头,最多16字节数据
        //第一位：Code
        //第二位：Length
        //第三位开始：2byte packetId, 最多16 byte data
        final int packetHeadSize = 4;
        final int packetContentSize = 20 - packetHeadSize;

        // Each frame gets code 0x40, length readCount + 4, and a sequence id in byte 3; above 255
        // frames the id wraps.
        while(offset < dataLen){
            byte[] values = new byte[20];
            values[0] = 0x40;
            values[2] = 0x00;
            values[3] = (byte)seqId;

            final int readCount = dataLen - offset > packetContentSize
                    ? packetContentSize : dataLen - offset;

            // A full frame holds 16 data bytes, so its length byte is 20.
            System.arraycopy(data, offset, values, packetHeadSize, readCount);
            values[1] = (byte)(readCount + packetHeadSize);

            offset += readCount;
            codeList.add(values);
            seqId += 1;
        }
        return codeList;
    }

    /**
     * Wifi 连接指令成功
     * @param seqId
     * @return
     */
    public static byte[] buildWifiEndFrame(int seqId){
        byte[] values = new byte[20];
        values[0] = 0x41;
        values[1] = 0x04;
        values[2] = 0x00;
        values[3] = (byte)seqId;
        return values;
    }

    /**
     * 封装WiFi 配置为蓝牙数据帧列表(完整版本)
     * @param enable
     * @param channel
     * @param secMode
     * @param encrypType
     * @param ssid
     * @param key
     * @return
     */
    public static List<byte[]> buildWifiConfigFrames(int enable, int channel, int secMode, int encrypType,
                                                     String ssid, String key) {
        Charset charset = Charset.forName("UTF-8");
        String szSsid = ssid + '\0';
        String szKey = key + '\0';

        byte[] dataHeads = new byte[]{0x01,0x00,0x03,0x03};
        // The four header bytes are taken from the arguments, so the literal starting values are
        // always overwritten.
        dataHeads[0] = (byte)enable;
        dataHeads[1] = (byte)channel;
        dataHeads[2] = (byte)secMode;
        dataHeads[3] = (byte)encrypType;

        byte[] ssidData = szSsid.getBytes(charset);
        byte[] keyData = szKey.getBytes(charset);

        //如果是16的倍数, 末尾补0
        int dataLen = dataHeads.length + ssidData.length + keyData.length;
        if(dataLen % 16 == 0){
            dataLen += 1;
        }

        ByteBuffer dataBufer = ByteBuffer.allocate(dataLen);
        dataBufer.put(dataHeads);
        dataBufer.put(ssidData);
        dataBufer.put(keyData);

        byte [] data = dataBufer.array();

        List<byte[]> codeList = new ArrayList<byte[]>();//待发送命令数据列表
        int offset = 0;//数据偏移位置
        int seqId = 0;//数据包id

        //每个数据帧4字节头,最多16字节数据
        //第一位：Code
        //第二位：Length
        //第三位开始：2byte packetId, 最多16 byte data
        final int packetHeadSize = 4;
        final int packetContentSize = 20 - packetHeadSize;

        // Same 16-byte chunking as buildWifiSsidKeyFrames but with code 0x42.
        while(offset < dataLen){
            byte[] values = new byte[20];
            values[0] = 0x42;
            values[2] = 0x00;
            values[3] = (byte)seqId;

            final int readCount = dataLen - offset > packetContentSize
                    ? packetContentSize : dataLen - offset;

            System.arraycopy(data, offset, values, packetHeadSize, readCount);
            values[1] = (byte)(readCount + packetHeadSize);

            offset += readCount;
            codeList.add(values);
            seqId += 1;
        }


        return codeList;
    }

    /**
     * Wifi 配置指令成功
     * @param seqId
     * @return
     */
    public static byte[] buildWifiFinishFrame(int seqId){
        byte[] values = new byte[20];
        values[0] = 0x43;
        values[1] = 0x04;
        values[2] = 0x00;
        values[3] = (byte)seqId;
        return values;
    }

    /**
     * 封装下发WiFi标志为蓝牙数据帧
     * @param flag
     * @return
     */
    public static byte[] buildFlag(int flag){
        byte[] values = new byte[20];
        values[0] = 0x44;
        values[1] = 0x05;
        values[2] = 0x00;
        values[3] = 0x00;
        values[4] = (byte)flag;
        return values;
    }

    /**
     * 封装查询Wifi标志为蓝牙数据帧
     * @return
     */
    public static byte[] buildQueryFlag(){
        byte[] values = new byte[20];
        values[0] = 0x45;
        values[1] = 0x04;
        values[2] = 0x00;
        values[3] = 0x00;
        return values;
    }

    /**
     * 封装下发WiFi类型为蓝牙数据帧
     * @param type
     * @return
     */
    public static byte[] buildType(int type){
        byte[] values = new byte[20];
        values[0] = 0x46;
        values[1] = 0x05;
        values[2] = 0x00;
        values[3] = 0x00;
        values[4] = (byte)type;
        return values;
    }

    /**
     * 封装查询Wifi类型为蓝牙数据帧
     * @return
     */
    public static byte[] buildQueryType(){
        byte[] values = new byte[20];
        values[0] = 0x47;
        values[1] = 0x04;
        values[2] = 0x00;
        values[3] = 0x00;
        return values;
    }

    /**
     * 封装配置字符串为蓝牙数据帧列表
     * @param content
     * @return
     */
    public static List<byte[]> buildConfigFrames(String content){
        return buildMessageFrames(0x49, content);
    }


    /**
     * 封装字符串为蓝牙数据帧列表<br/>
     * @param requestCode
     * @param content
     * @return
     */
    public static List<byte[]> buildMessageFrames(int requestCode, String content){
        // Null is treated as empty, which still yields one frame with length 4 and packet id 0.
        if(content == null){
            content = "";
        }

        Charset charset = Charset.forName("UTF-8");
        ByteArrayOutputStream contentStream = new ByteArrayOutputStream(1024);

        try {
            contentStream.write(content.getBytes(charset));
            // The extra zero byte is added so a content length that is a multiple of 16 never ends
            // on a full frame; 32 bytes are sent as 16, 16, 1.
            if(contentStream.size() > 0 && contentStream.size() % 16 == 0){
                //内容字节数是16的整数倍, 需要补充一个多余字节
                contentStream.write(0);
            }
        } catch (Exception e) {

        }


        final ByteBuffer contentBuffer = ByteBuffer.wrap(contentStream.toByteArray());

        List<byte[]> codeList = new ArrayList<byte[]>();
        int packetId = 0;

        while(true){
            ByteBuffer seqBuffer = ByteBuffer.allocate(20);
            seqBuffer.put((byte) requestCode);

            byte[] seqBytes = null;
            int contentRemaning = contentBuffer.remaining();
            // Remaining content over 16 bytes fills a full frame with length 0x14, which is 20.
            if(contentRemaning > 16){
                seqBuffer.put((byte)0x14);//包长
                seqBytes = new byte[16];
            }else{
                seqBuffer.put((byte)(contentRemaning + 4));//包长
                if(contentRemaning > 0){
                    seqBytes = new byte[contentRemaning];
                }
            }

            // The packet id is a big-endian short in bytes 2..3.
            seqBuffer.putShort((short) packetId);//包序号

            //填充内容字节
            if(seqBytes != null) {
                contentBuffer.get(seqBytes);
                seqBuffer.put(seqBytes);
            }
            codeList.add(seqBuffer.array());

            //已处理完全部字节
            if(!contentBuffer.hasRemaining()){
                break;
            }else{
                packetId++;
            }
        }
        return codeList;
    }


    /**
     * 封装数据包为蓝牙数据帧列表
     * @param requestCode
     * @param data
     * @return  byte[], byte[] ...
     */
    public static List<byte[]> buildDataFrames(int requestCode, byte[] data){
        List<byte[]> codeList = new ArrayList<byte[]>();
        // Empty or null data still produces a single header-only frame so the receiver gets a
        // terminating packet.
        if(data == null || data.length == 0){
            ByteBuffer seqBuffer = ByteBuffer.allocate(20);
            seqBuffer.put((byte) requestCode);
            seqBuffer.put((byte)(4));//包长
            seqBuffer.putShort((short) 0);//包序号，此处表示0的位置
            codeList.add(seqBuffer.array());
            return codeList;
        }

        int dataBufferLen = data.length;
        // As in buildMessageFrames, one padding zero keeps the last frame short; 16 bytes go out
        // as 16 then 1.
        if(dataBufferLen % 16 == 0){
            dataBufferLen += 1;
        }
        final ByteBuffer dataBuffer = ByteBuffer.allocate(dataBufferLen);
        dataBuffer.put(data);
        // clear() rewinds position to 0 and sets limit to capacity, so the padding byte is
        // included in remaining().
        dataBuffer.clear();

        int packetId = 0;

        while(true){
            ByteBuffer seqBuffer = ByteBuffer.allocate(20);
            seqBuffer.put((byte) requestCode);

            int dataRemaning = dataBuffer.remaining();
            int dataPosition = dataBuffer.position();

            if(dataRemaning > 16){
                seqBuffer.put((byte)0x14);//包长
                seqBuffer.putShort((short) packetId);//包序号
                seqBuffer.put(dataBuffer.array(), dataPosition, 16);
                dataBuffer.position(dataPosition + 16);
            }else{
                seqBuffer.put((byte)(dataRemaning + 4));//包长
                seqBuffer.putShort((short) packetId);//包序号
                seqBuffer.put(dataBuffer.array(), dataPosition, dataRemaning);
                dataBuffer.position(dataPosition + dataRemaning);
            }
            codeList.add(seqBuffer.array());

            //已处理完全部字节
            if(!dataBuffer.hasRemaining()){
                break;
            }else{
                packetId++;
            }
        }
        return codeList;
    }

}
