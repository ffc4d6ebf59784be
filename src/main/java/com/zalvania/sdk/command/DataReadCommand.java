/*
 * Sends a request that CommandFrames.buildDataFrames splits into frames, and collects the device's
 * multi-frame reply. start resets the frame position, and sendRequest writes the current frame.
 * handleResponse sends the next frame after each acknowledgement; once the last request frame is
 * answered, it appends each reply's payload until a payload shorter than 16 bytes ends the
 * transfer. notifyResult then gives the listener the request bytes together with the gathered
 * reply.
 */
package com.zalvania.sdk.command;

import android.text.TextUtils;

import com.zalvania.sdk.ble.BleGatt;
import com.zalvania.sdk.callback.ZalvaNiaCommandListener;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class DataReadCommand extends CharacteristicCommand {

    private int msgId;
    private byte[] data;
    private Object tag;
    /**
     * Position in packets of the frame to send next.
     */
    private int index = 0;
    private String name;
    private List<byte[]> packets;
    /**
     * Sequence number expected in bytes 2-3 of the next reply frame once every request frame has
     * gone out.
     */
    private int seq=0;
    private ZalvaNiaCommandListener listener;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream(4096);

    public DataReadCommand(int cmd,byte[] data,ZalvaNiaCommandListener listener,String name,Object tag){
        this.name=name;
        this.msgId=cmd;
        this.data=data;
        this.listener=listener;
        this.tag = tag;
        // Frames are built once here, so each start replays the same list.
        packets = CommandFrames.buildDataFrames(cmd,data);
    }

    @Override
    public void start(BleGatt bleGatt) {
        getBeacon();
        index=0;
        setTimeout(0);
        super.start(bleGatt);
    }

    @Override
    public void sendRequest() {
        // Does nothing once index has passed the last frame.
        if(index < packets.size()){
            byte[] codes  = packets.get(index);
            // Each frame gets its own 45-second window (45*1000 ms), started just before the
            // write.
            setTimeout(45*1000);
            startTimeout();
            send(codes);
        }
    }

    @Override
    public String getName() {
        return TextUtils.isEmpty(name) ? "" : name;
    }

    @Override
    public boolean handleResponse(byte[] data) {

        ByteBuffer responseData = ByteBuffer.wrap(data);
        int cmd = responseData.get(0) & 0xFF;
        // Byte 1 counts a 4-byte header as well, so a value of 20 means 16 payload bytes and a
        // value of 4 means none.
        int len = (responseData.get(1) & 0xFF)-4;//数据长度
        // This local holds the reply's sequence number and hides the index field, which is why the
        // field is written as this.index below.
        int index = responseData.getShort(2) & 0xFFFF;
        System.out.println(data[0] + " "  + data[1]);
        if(data[0]!=HEADER[0] || len < 0 || len > 16){
            cancelTimeout();
            callback.onFailure(this,0,"发送命令不存在 OR 返回数据存在错误!");
            return false;
        }

        // While request frames remain, a reply only acknowledges the previous frame and triggers
        // the next one.
        if(this.index<(packets.size()-1)){
            cancelTimeout();
            this.index++;
            sendRequest();
        }else {
            //检测接收到的数据包的序列号是否正确
            if(seq != index){
                cancelTimeout();
                callback.onFailure(this,0,"返回数据存在错误!");
                return false;
            }

            //判断实际返回数据长度是否大于0
            if(len > 0){
                System.out.println("resultDataLen: "+len);
                // The payload starts right after the 4-byte header.
                buffer.write(data,4,len);
            }

            //本包数据不足16字节，说明已接收完毕，回调返回值
            if(len < 16){
                System.out.println(buffer.toString());
                cancelTimeout();
                if(callback != null) callback.onSuccess(this);
                return true;
            }

            // A full 16-byte payload means more frames follow. A 40-byte result arrives as 16, 16
            // and 8 bytes, while a 32-byte result needs a trailing empty frame.
            seq++;
        }
        return true;
    }

    public void notifyResult(){
        if(listener != null){
            // The original request data and everything collected in buffer go to the listener
            // together.
            listener.onCommandResult(msgId,this.data,buffer.toByteArray(),name,tag);
        }
    }
}
